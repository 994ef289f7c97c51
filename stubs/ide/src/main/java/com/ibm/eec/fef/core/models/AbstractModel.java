// Stand-in for the IDE's model framework node (com.ibm.eec plug-in): a named node with a text value and named
// children, as ModelRegistry reads it from a model file. Only the members 001_core calls.
package com.ibm.eec.fef.core.models;

import java.util.Vector;

public class AbstractModel {

	private String name;
	private Object value;
	private Vector<AbstractModel> children = new Vector<AbstractModel>();

	public AbstractModel(String name) {
		this.name = name;
	}

	/** The model class for a child element of this node; subclasses name their own. */
	protected AbstractModel createChild(String childName) {
		return new AbstractModel(childName);
	}

	void addChild(AbstractModel child) {
		children.add(child);
	}

	void setValue(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	public AbstractModel getChild(String childName) {
		for (AbstractModel child : children) {
			if (child.name.equals(childName)) {
				return child;
			}
		}
		return null;
	}

	public Vector getChildren(String childName) {
		Vector<AbstractModel> found = new Vector<AbstractModel>();
		for (AbstractModel child : children) {
			if (child.name.equals(childName)) {
				found.add(child);
			}
		}
		return found;
	}
}
