// Stand-in for the IDE's Domino application registry (com.ibm.bbp plug-in): the Domino configuration of each
// solution component's project, kept by project name. Only the members 001_core calls, plus the host's setter.
package com.ibm.bbp.appregistries;

import java.util.Hashtable;

public class DominoConfigurationRegistry {

	private static DominoConfigurationRegistry instance;

	private Hashtable<String, Object> configurations = new Hashtable<String, Object>();

	public static synchronized DominoConfigurationRegistry getInstance() {
		if (instance == null) {
			instance = new DominoConfigurationRegistry();
		}
		return instance;
	}

	public Object getComponentConfiguration(String projectName) {
		return configurations.get(projectName);
	}

	public void setComponentConfiguration(String projectName, Object configuration) {
		configurations.put(projectName, configuration);
	}
}
