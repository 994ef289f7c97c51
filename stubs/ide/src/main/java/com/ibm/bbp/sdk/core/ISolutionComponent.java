// Stand-in for the IDE's solution component type (com.ibm.bbp plug-in): a component names the workspace
// project that holds it. Only the member 001_core calls.
package com.ibm.bbp.sdk.core;

public interface ISolutionComponent {

	public String getProject();
}
