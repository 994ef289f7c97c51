// Stand-in for the IDE's notes.ini reader (com.ibm.jsdt plug-in): the value of a notes.ini entry, the entry name
// matched without regard to case. Only the members 001_core calls.
package com.ibm.jsdt.eclipse.dominoapp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class DominoServerNotesIniProcessor {

	private File iniFile;

	public DominoServerNotesIniProcessor(File iniFile) {
		this.iniFile = iniFile;
	}

	/** Null when the file can't be read or has no such entry. */
	public String getValue(String name) {
		try {
			for (String line : Files.readAllLines(iniFile.toPath(), StandardCharsets.UTF_8)) {
				int eq = line.indexOf('=');
				if (eq > 0 && line.substring(0, eq).trim().equalsIgnoreCase(name)) {
					return line.substring(eq + 1);
				}
			}
		} catch (Exception e) {
		}
		return null;
	}
}
