// Stand-in for the IDE's file access to a target machine (com.ibm.jsdt plug-in). Only the member 001_core
// calls; the IDE hands in an implementation for a remote machine.
package com.ibm.jsdt.fileaccess;

import java.util.List;

public interface FileAccessor {

	/** The names in the directory, or null when it can't be listed. */
	public List listFiles(String directory) throws Exception;
}
