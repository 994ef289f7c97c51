package com.zentatec.nitixblue;

import com.zentatec.uniconf.UniConfAccountQuery;
import com.zentatec.uniconf.UniConfClient;

class ZentatecDominoConnector$6$3$1 extends UniConfAccountQuery {
	final ZentatecDominoConnector$6$3 owner;

	ZentatecDominoConnector$6$3$1(ZentatecDominoConnector$6$3 owner, UniConfClient client) {
		super(client);
		this.owner = owner;
	}

	protected void queryComplete() {
		// "*" rescans all users with the extra flag and no message; otherwise the count of
		// installations is reported with the installer name.
		if (!"*".equals(owner.latestInstaller)) {
			int numInstallationsPerformed = owner.outer.connector.checkClientSetups(getExistingUsers());
			Object[] o = new Object[2];
			o[0] = owner.latestInstaller;
			o[1] = new Double(numInstallationsPerformed);
			owner.outer.connector.mtlp("ts_msg40", o, true);
		} else {
			owner.outer.connector.checkClientSetups(getExistingUsers(), true);
		}
	}
}
