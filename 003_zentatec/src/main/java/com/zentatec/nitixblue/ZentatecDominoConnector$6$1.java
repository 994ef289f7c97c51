package com.zentatec.nitixblue;

import com.zentatec.domino.GroupValidator;

// validates proposed group members through the license manager
class ZentatecDominoConnector$6$1 implements GroupValidator {
	final ZentatecDominoConnector$6 outer;

	ZentatecDominoConnector$6$1(ZentatecDominoConnector$6 outer) {
		this.outer = outer;
	}


	public String validateGroupMembership(String groupname, String proposedMembers) {
		// Both conditions must hold; without a license manager or app start support, every
		// proposed membership passes.
		if ( (outer.connector.licenseManager != null) && ZentatecDominoConnector.appStartSupport) {
			return outer.connector.licenseManager.validateGroupMembership(groupname, proposedMembers);
		}
		// no restrictions if licensing or appstart is not supported
		return null;
	}
}
