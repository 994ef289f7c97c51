// Stand-in for the IDE's configurable notes.ini entry (com.ibm.jsdt plug-in): an entry such as ServerTasks and
// the tasks a user can switch on or off in it. The constructor and setTasks are what 001_core calls; the
// getters are the IDE's reading of the result.
package com.ibm.jsdt.eclipse.dominoapp;

import java.util.Map;

public class NotesIniConfigurableEntry {

	private String name;
	private Map<String, NotesIniTask> tasks;

	public NotesIniConfigurableEntry(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Map<String, NotesIniTask> getTasks() {
		return tasks;
	}

	public void setTasks(Map<String, NotesIniTask> tasks) {
		this.tasks = tasks;
	}
}
