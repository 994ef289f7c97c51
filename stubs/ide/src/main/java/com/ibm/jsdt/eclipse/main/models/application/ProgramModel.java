// Stand-in for the IDE's program model (com.ibm.jsdt plug-in): one program of an application; it is attached
// when its "attached" child is true. Only the member 001_core calls.
package com.ibm.jsdt.eclipse.main.models.application;

import com.ibm.eec.fef.core.models.AbstractModel;

public class ProgramModel extends AbstractModel {

	public ProgramModel() {
		super("list");
	}

	public boolean isAttached() {
		AbstractModel attached = getChild("attached");
		return attached != null && Boolean.parseBoolean((String) attached.getValue());
	}
}
