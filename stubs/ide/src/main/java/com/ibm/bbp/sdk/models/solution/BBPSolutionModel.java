// Stand-in for the IDE's solution model (com.ibm.bbp plug-in): the components of a solution, each made by a
// component factory for one solution context. Only the member 001_core calls, plus the host's addComponent.
package com.ibm.bbp.sdk.models.solution;

import com.ibm.bbp.sdk.core.ISolutionComponent;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public class BBPSolutionModel {

	private Vector<Object[]> components = new Vector<Object[]>();

	public void addComponent(String factoryId, String context, ISolutionComponent component) {
		components.add(new Object[] {factoryId, context, component});
	}

	public List<ISolutionComponent> getComponentsOfType(String factoryId, String[] contexts) {
		List<ISolutionComponent> found = new Vector<ISolutionComponent>();
		for (Object[] entry : components) {
			if (entry[0].equals(factoryId) && Arrays.asList(contexts).contains(entry[1])) {
				found.add((ISolutionComponent) entry[2]);
			}
		}
		return found;
	}
}
