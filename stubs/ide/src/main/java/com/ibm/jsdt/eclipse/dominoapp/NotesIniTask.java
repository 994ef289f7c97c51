// Stand-in for the IDE's notes.ini task choice (com.ibm.jsdt plug-in): one task of a configurable entry, its
// label, whether it is selected, and the entries set or appended to when it is. The constructor is what
// 001_core calls; the getters are the IDE's reading of the result.
package com.ibm.jsdt.eclipse.dominoapp;

import java.util.List;
import java.util.Map;

public class NotesIniTask {

	private String name;
	private NotesIniConfigurableEntry entry;
	private String label;
	private boolean selected;
	private Map<String, String> associatedEntriesToSet;
	private Map<String, List<String>> associatedEntriesToAppend;

	public NotesIniTask(String name, NotesIniConfigurableEntry entry, String label, boolean selected,
			Map<String, String> associatedEntriesToSet, Map<String, List<String>> associatedEntriesToAppend) {
		this.name = name;
		this.entry = entry;
		this.label = label;
		this.selected = selected;
		this.associatedEntriesToSet = associatedEntriesToSet;
		this.associatedEntriesToAppend = associatedEntriesToAppend;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public boolean isSelected() {
		return selected;
	}

	public Map<String, String> getAssociatedEntriesToSet() {
		return associatedEntriesToSet;
	}

	public Map<String, List<String>> getAssociatedEntriesToAppend() {
		return associatedEntriesToAppend;
	}
}
