// Stand-in for the IDE's core utilities (com.ibm.bbp plug-in): the solution contexts of the Foundations Start
// platform. Only the member 001_core calls.
package com.ibm.bbp.sdk.core.utils;

public class BBPCoreUtilities {

	public static final String FOUNDATIONS_START_CONTEXT = "foundationsStart";

	public static String[] getFoundationsStartContexts() {
		return new String[] {FOUNDATIONS_START_CONTEXT};
	}
}
