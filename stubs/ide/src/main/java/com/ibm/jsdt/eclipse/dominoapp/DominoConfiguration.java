// Stand-in for the IDE's Domino configuration of a solution component (com.ibm.jsdt plug-in): the Domino
// applications selected for the solution. Only the member 001_core calls.
package com.ibm.jsdt.eclipse.dominoapp;

import java.util.List;

public class DominoConfiguration {

	private List<DominoApplication> selectedApps;

	public DominoConfiguration(List<DominoApplication> selectedApps) {
		this.selectedApps = selectedApps;
	}

	public List<DominoApplication> getSelectedApps() {
		return selectedApps;
	}
}
