// Stand-in for the IDE's mail-in database document of a Domino application (com.ibm.jsdt plug-in). Only the
// member 001_core calls.
package com.ibm.jsdt.eclipse.dominoapp;

public class MailInDatabaseDocument {

	private String descriptionToConfigure;

	public MailInDatabaseDocument(String descriptionToConfigure) {
		this.descriptionToConfigure = descriptionToConfigure;
	}

	public String getDescriptionToConfigure() {
		return descriptionToConfigure;
	}
}
