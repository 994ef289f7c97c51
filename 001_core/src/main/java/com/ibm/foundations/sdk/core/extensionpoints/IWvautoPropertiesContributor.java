package com.ibm.foundations.sdk.core.extensionpoints;

import com.ibm.eec.fef.core.models.AbstractModel;

import java.util.List;
import java.util.Map;

/**
 * Interface that represents the functionality provided by a class involved in the 
 * Foundations wvauto properties contributor.
 */
public interface IWvautoPropertiesContributor {
	
	/**
	 * The NVS processor creates implementations from the wvautoPropertiesContributorClass
	 * attribute through createExecutableExtension. An implementation therefore needs a public
	 * no-argument constructor. Each method receives the model built so far, and its result is
	 * contributed to the named section.
	 */
	public static final String copyright = "(C) Copyright Example Software 2010."; //$NON-NLS-1$
	
	/**
	 * Provide the properties that should appear in the WVAUTO_INSTALL section
	 * @param currentModel
	 * 			holds all data input so far
	 * @return
	 * 			contributed properties
	 */
	public Map<String, String> getWvautoInstallSectionProperties(AbstractModel currentModel);
	
	/**
	 * Provide the content that should be contributed to the Clickthroughs section
	 * @param currentModel
	 * 			holds all data input so far
	 * @return
	 * 			contributed properties
	 */
	public List<String> getClickthroughsSectionProperties(AbstractModel currentModel);
	
	/**
	 * Provide the properties that should appear in the install instructions section
	 * @param currentModel
	 * 			holds all data input so far
	 * @return
	 * 			contributed properties
	 */
	public Map<String, String> getInstallInstructionsSectionProperties(AbstractModel currentModel);
	
	/**
	 * Provide the properties that should appear in the WVAUTO_ADDONPROPERTIES section
	 * @param currentModel
	 * 			holds all data input so far
	 * @return
	 * 			contributed properties
	 */
	public Map<String, String> getAddonPropertiesSectionProperties(AbstractModel currentModel);
	
	/**	
	 * Provide a list of team names to create for the contributed content.
	 * @param currentModel
	 * 			holds all data input so far
	 * @return
	 * 			contributed properties
	 */
	public List<String> getTeamsToCreate(AbstractModel currentModel);
}
