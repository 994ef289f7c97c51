// Stand-in for the IDE's programs model (com.ibm.jsdt plug-in): the programs of an application, each a "list"
// child that is a ProgramModel.
package com.ibm.jsdt.eclipse.main.models.application;

import com.ibm.eec.fef.core.models.AbstractModel;

public class ProgramsModel extends AbstractModel {

	public ProgramsModel() {
		super("programs");
	}

	protected AbstractModel createChild(String childName) {
		return "list".equals(childName) ? new ProgramModel() : super.createChild(childName);
	}
}
