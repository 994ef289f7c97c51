package com.zentatec.utils;

import java.util.Vector;
import java.util.logging.Logger;

/**
 ** Class that allows a program to wait for a set of newly-created user accounts to be fully
 ** propagated prior to trying to use them.
 ** <p>
 ** The users can be given as a string array, a java.util.Vector or a single string.
 ** 
 **/
public class UserAccountWaiter extends PolledUserAccountWaiter {

	private static Logger	logger	= Logger.getLogger("com.zentatec.utils.UserAccountWaiter");


	/**
	 * All three settings are passed unchanged to PolledUserAccountWaiter.
	 */
	public UserAccountWaiter( int secondsToWait, boolean waitForHomeDir, boolean waitForEtcPasswdEntry) {
		super(secondsToWait, waitForHomeDir, waitForEtcPasswdEntry);
	}


	/**
	 ** Attempts to wait for a given set of users to complete synchronization.
	 ** <p>
	 ** This is a synchronous call.
	 **
	 ** @return Returns the result of waiting until done.
	 **
	 **/
	public boolean waitFor( String [] usernames ) {
		// Starts the wait for the given names, then blocks in waitUntilDone and returns its
		// result.
		beginWait(usernames );
		return waitUntilDone();
	}

	public boolean waitFor( Vector usernames ) {
		beginWait(usernames );
		return waitUntilDone();
	}

	public boolean waitFor( String usernames ) {
		beginWait(usernames );
		return waitUntilDone();
	}

}
