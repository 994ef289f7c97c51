package com.zentatec.nitixblue;

import com.zentatec.uniconf.UniConfAccountQuery;
import com.zentatec.uniconf.UniConfNoticeListener;

class ZentatecDominoConnector$6$3 extends UniConfNoticeListener {
	String latestInstaller;
	private UniConfAccountQuery q;
	final ZentatecDominoConnector$6 outer;

	ZentatecDominoConnector$6$3(ZentatecDominoConnector$6 outer) {
		this.outer = outer;
		// One query is built here and reused for every scan.
		q = new ZentatecDominoConnector$6$3$1(this, outer.connector.client);
	}


	@Override
	public void gotNOTICE(String key, String newval) {
		// rescan for software to install when the watched installer key changes
		if (outer.initializationComplete && (newval != null) && key.equals(outer.connector.csiKeyToWatch)) {
			scanInstaller(newval);
		}
	}

	public void scanInstaller(String newval) {
		// Set before the query starts, since queryComplete reads it.
		latestInstaller = newval;
		if (!"*".equals(newval)) outer.connector.mtlp("ts_msg41", latestInstaller, false);
		// scan for users in UniConf into our queue, but don't run the rest of the starting synch tasks;
		// we don't need any data per se, just the 'existing user' entries
		q.initiateQuery("NDC: ");

		outer.connector.dominoCSI.rescanInstallerSearchDir();
	}

}
