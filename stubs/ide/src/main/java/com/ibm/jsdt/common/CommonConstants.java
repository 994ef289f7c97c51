// Stand-in for the IDE's common constants (com.ibm.jsdt plug-in). Only the member 001_core uses.
package com.ibm.jsdt.common;

public class CommonConstants {

	public static final String SLASH = "/";
}
