// Stand-in for the IDE's model registry (com.ibm.eec plug-in): reads a model file of the workspace (XML, one
// element per model node, text as the node's value) into a model tree. Only the member 001_core calls.
package com.ibm.eec.fef.core.models;

import com.ibm.jsdt.eclipse.main.models.application.ApplicationModel;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.resources.IFile;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ModelRegistry {

	public static AbstractModel getPopulatedModel(IFile file) {
		try (InputStream in = file.getContents()) {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			AbstractModel model = "application".equals(root.getTagName()) ? new ApplicationModel() : new AbstractModel(root.getTagName());
			populate(model, root);
			return model;
		} catch (Exception e) {
			return null;
		}
	}

	private static void populate(AbstractModel model, Element element) {
		boolean hasElements = false;
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				hasElements = true;
				AbstractModel child = model.createChild(((Element) node).getTagName());
				populate(child, (Element) node);
				model.addChild(child);
			}
		}
		if (!hasElements) {
			model.setValue(element.getTextContent().trim());
		}
	}
}
