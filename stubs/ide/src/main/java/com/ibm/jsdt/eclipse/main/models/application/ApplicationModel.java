// Stand-in for the IDE's application model (com.ibm.jsdt plug-in): the root of an application.axml file, whose
// "programs" child is a ProgramsModel.
package com.ibm.jsdt.eclipse.main.models.application;

import com.ibm.eec.fef.core.models.AbstractModel;

public class ApplicationModel extends AbstractModel {

	public ApplicationModel() {
		super("application");
	}

	protected AbstractModel createChild(String childName) {
		return "programs".equals(childName) ? new ProgramsModel() : super.createChild(childName);
	}
}
