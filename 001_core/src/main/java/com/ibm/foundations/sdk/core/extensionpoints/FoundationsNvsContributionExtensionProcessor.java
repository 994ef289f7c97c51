package com.ibm.foundations.sdk.core.extensionpoints;

import com.ibm.foundations.sdk.core.FoundationsCorePlugin;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

/**
 * Is the processor for Foundations NVS contributions
 *
 */
public class FoundationsNvsContributionExtensionProcessor {
	
	public static final String copyright = "(C) Copyright Example Software 2010."; //$NON-NLS-1$

	/** String constant for the Foundations NVS Contributions extension point ID */
    private static final String EXTENSION_POINT_ID = "com.ibm.foundations.sdk.core.nvsContribution"; //$NON-NLS-1$
    /** String constant for the Foundations NVS Contributions extension point element name */
    private static final String NVS_CONTRIBUTION = "nvsContribution"; //$NON-NLS-1$
    /** String constant for foundations NVS contribution NVS ID RAS attribute name */
    private static final String NVS_ID = "nvsId"; //$NON-NLS-1$
    /** String constant for foundations NVS contribution NVS title RAS attribute name */
    private static final String NVS_TITLE = "nvsTitle"; //$NON-NLS-1$
	/** String constant for foundations NVS contribution NVS configuration script RAS attribute name */
    private static final String NVS_CONFIGURATION_SCRIPT = "nvsConfigurationScript"; //$NON-NLS-1$
    /** String constant for foundations NVS contribution NVS image RAS attribute name */
    private static final String NVS_IMAGE = "nvsImage"; //$NON-NLS-1$
    /** String constant for foundations NVS contribution wvauto properties contributor class RAS attribute name */
    private static final String WVAUTO_PROPERTIES_CONTRIBUTOR_CLASS = "wvautoPropertiesContributorClass"; //$NON-NLS-1$
	
    /** Extension registry for this extension processor */
	private IExtensionRegistry extensionRegistry;
	
	/** foundations NVS extension point */
	private IExtensionPoint point;
	
    /**
     * Keyed by nvsId. When several contributions share an id, the first one read from the registry
     * is kept and the later ones are logged and dropped. Created lazily by getContributionMap.
     */
    private Map<String,INvsContribution> contributionMap;
	
	/**
	 * One shared instance, created on the first call to getInstance. The registry is read only
	 * once, so contributions that appear later are not picked up.
	 */
	private static FoundationsNvsContributionExtensionProcessor processor;
	
	/** 
	 * Private constructor, sets up the extension registry and extension point
	 */
	private FoundationsNvsContributionExtensionProcessor(){
		this.extensionRegistry =  Platform.getExtensionRegistry();
		// Null when no plugin declares this extension point; load then leaves the map empty.
		this.point = this.extensionRegistry.getExtensionPoint(EXTENSION_POINT_ID);
	}
	
	/**
	 * Returns an instance of the NVS contribution processor
	 * @return
	 */
	public static FoundationsNvsContributionExtensionProcessor getInstance(){
		if(processor == null){
			processor = new FoundationsNvsContributionExtensionProcessor();
			processor.load();
		}
		return processor;
	}
	
    /**
     * Only nvsContribution elements with an nvsId are used, and elements without one are skipped
     * without logging. Registry iteration order decides which duplicate wins.
     */
    private void load() {
        if (point == null) {
            return;
        }
        
        IExtension[] extensions = point.getExtensions();
        for (IExtension extension : extensions) {
            
            IConfigurationElement[] confs = extension.getConfigurationElements();

            for (IConfigurationElement conf : confs) {
                String elementName = conf.getName();
                if (elementName.equals(NVS_CONTRIBUTION)) {
                    String nvsId = conf.getAttribute(NVS_ID);
                    if(nvsId != null){
                    	//make sure the id isn't a duplicate 
                    	if(!this.getContributionMap().containsKey(nvsId)){
                    		//load up the nvs
                    		NvsContributionImpl nvsContrib = new NvsContributionImpl();
                    		nvsContrib.setNvsId(nvsId);
                    		nvsContrib.setNvsTitle(conf.getAttribute(NVS_TITLE));
                    		nvsContrib.setConfigurationScriptLocation(conf.getAttribute(NVS_CONFIGURATION_SCRIPT));
                    		nvsContrib.setNvsImageLocation(conf.getAttribute(NVS_IMAGE));
                    		// Image and script paths are resolved inside the contributing plugin's
                    		// bundle. Platform.getBundle returns null if that bundle is not
                    		// installed, and later stream lookups then log the failure and return
                    		// null.
                    		nvsContrib.setBundle(Platform.getBundle(extension.getContributor().getName()));
                    		try {
								// If the class attribute is missing or the class cannot be
								// created, the exception is logged and the contribution is still
								// registered with a null contributor. Callers of
								// getWvautoPropertiesContributorClass must handle null.
								IWvautoPropertiesContributor wvautoPropertiesContributor = (IWvautoPropertiesContributor)conf.createExecutableExtension(WVAUTO_PROPERTIES_CONTRIBUTOR_CLASS);
								nvsContrib.setWvautoPropertiesContributorClass(wvautoPropertiesContributor);
							} catch (CoreException e) {
								FoundationsCorePlugin.getDefault().logException(e);
							}
                    		
                    		this.getContributionMap().put(nvsId, nvsContrib);
                    	}else{
                    		FoundationsCorePlugin.getDefault().logInfoMessage("A contribution to the extension point " + EXTENSION_POINT_ID  +  " with the id " + nvsId + " has already been loaded."); //$NON-NLS-1$
                    	}
                    }
                }
            }
        }
    }
    
    private Map<String,INvsContribution> getContributionMap(){
    	if(this.contributionMap == null){
    		this.contributionMap = new HashMap<String,INvsContribution>();
    	}
    	return this.contributionMap;
    }
    
    /**
     * Returns a collection of all the foundations NVS contribution extensions
     * @return
     */
    public Collection<INvsContribution> getNvsContributions(){
    	//force only view on the map. The NVS contributions shouldn't be able to be added/removed unless by way of the extension point
    	return Collections.unmodifiableCollection(this.getContributionMap().values());
    }
    
    /**
     * Returns the NVS contribution with the passed in id, or null if the NVS contribution doesn't exist.
     * @param id
     * @return
     */
    public INvsContribution getNvsContributionById(String id){
    	// Returns null for an unknown id. A null id also returns null, because load never stores a
    	// null key.
    	return this.getContributionMap().get(id);
    }
}
