// Stand-in for the IDE's Domino application of a solution component (com.ibm.jsdt plug-in): the final title of
// the database, whether a mail-in document is made for it, and that document. Only the members 001_core calls.
package com.ibm.jsdt.eclipse.dominoapp;

public class DominoApplication {

	private String finalName;
	private boolean finalCreateMailInDoc;
	private MailInDatabaseDocument mailInDatabaseDocument;

	public DominoApplication(String finalName, boolean finalCreateMailInDoc, MailInDatabaseDocument mailInDatabaseDocument) {
		this.finalName = finalName;
		this.finalCreateMailInDoc = finalCreateMailInDoc;
		this.mailInDatabaseDocument = mailInDatabaseDocument;
	}

	public String getFinalName() {
		return finalName;
	}

	public boolean getFinalCreateMailInDoc() {
		return finalCreateMailInDoc;
	}

	public MailInDatabaseDocument getMailInDatabaseDocument() {
		return mailInDatabaseDocument;
	}
}
