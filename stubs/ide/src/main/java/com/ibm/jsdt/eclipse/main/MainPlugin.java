// Stand-in for the IDE's main plug-in (com.ibm.jsdt plug-in): where the IDE is installed, and properties kept
// on workspace projects (as persistent properties of the real Eclipse workspace). Only the members 001_core
// calls, plus the host's setter for the install directory.
package com.ibm.jsdt.eclipse.main;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;

public class MainPlugin {

	public static final String PLUGIN_ID = "com.ibm.jsdt.eclipse.main";

	private static MainPlugin plugin;

	private String solutionEnablerInstallDir;

	public static synchronized MainPlugin getDefault() {
		if (plugin == null) {
			plugin = new MainPlugin();
		}
		return plugin;
	}

	public String getSolutionEnablerInstallDir() {
		return solutionEnablerInstallDir;
	}

	public void setSolutionEnablerInstallDir(String solutionEnablerInstallDir) {
		this.solutionEnablerInstallDir = solutionEnablerInstallDir;
	}

	public void setProjectProperty(IProject project, String key, String value) throws CoreException {
		project.setPersistentProperty(new QualifiedName(PLUGIN_ID, key), value);
	}
}
