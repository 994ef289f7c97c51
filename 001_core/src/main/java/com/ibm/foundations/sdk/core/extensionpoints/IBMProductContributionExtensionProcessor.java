package com.ibm.foundations.sdk.core.extensionpoints;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

/**
 * Processor responsible for collecting data about different types of products
 * 
 */
public class IBMProductContributionExtensionProcessor {

    private static final String copyright = "(C) Copyright Example Software 2010."; //$NON-NLS-1$

    /** String constant for the product contributions extension point ID */
    private static final String EXTENSION_POINT_ID = "com.ibm.foundations.sdk.core.ibmProductContributions"; //$NON-NLS-1$
    /** String constant for the product contributions extension point element name */
    private static final String IBM_PRODUCT_CONTRIBUTIONS = "ibmProductContributions"; //$NON-NLS-1$
    /** String constant for the product element name */
    private static final String IBM_PRODUCT_CONTRIBUTION = "ibmProductContribution"; //$NON-NLS-1$
    /** String constant for the id in the ras located in contributions in the product contributions setction of the product contribution extension point */
    private static final String ID = "id"; //$NON-NLS-1$
    /** String constant for the code name in the ras located in contributions in the product contributions setction of the product contribution extension point */
    private static final String CODE_NAME = "code_name"; //$NON-NLS-1$
    /** String constant for the display name in the ras located in contributions in the product contributions setction of the product contribution extension point */
    private static final String DISPLAY_NAME = "display_name"; //$NON-NLS-1$
    /** String constant for the code version in the ras located in contributions in the product contributions setction of the product contribution extension point */
    private static final String CODE_VERSION = "code_version"; //$NON-NLS-1$
    /** String constant for the display version in the ras located in contributions in the product contributions setction of the product contribution extension point */
    private static final String DISPLAY_VERSION = "display_version"; //$NON-NLS-1$
    /** String constant for the product name in the ras located in contributions in the product contributions setction of the product contribution extension point */
    private static final String PRODUCT_NAME = "product_name"; //$NON-NLS-1$

    /** Extension registry for this extension processor */
    private IExtensionRegistry extensionRegistry;

    /** Product contributions extension point */
    private IExtensionPoint point;

    /** List containing all the products loaded from this extension point */
    private List<IIBMProductContribution> contributions;

    /** Instance of this processor */
    private static IBMProductContributionExtensionProcessor processor;

    private IBMProductContributionExtensionProcessor() {
        this.extensionRegistry = Platform.getExtensionRegistry();
        this.point = this.extensionRegistry.getExtensionPoint(EXTENSION_POINT_ID);
    }

    /**
     * Returns an instance of this processor
     * 
     * @return
     */
    public static IBMProductContributionExtensionProcessor getInstance() {
        // Lazily created singleton. load runs only here, so the list reflects the registry as it
        // was on the first call.
        if (processor == null) {
            processor = new IBMProductContributionExtensionProcessor();
            processor.load();
        }
        return processor;
    }

    /**
     * Expects ibmProductContributions elements containing ibmProductContribution children, and
     * elements with other names are ignored. Ids are not checked for duplicates, so the same id
     * can be stored twice, and lookups then return the first one in load order.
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
                if (elementName.equals(IBM_PRODUCT_CONTRIBUTIONS)) {
                    IConfigurationElement[] productContributions = conf.getChildren();
                    for (IConfigurationElement productContribution : productContributions) {
                        if (productContribution.getName().equals(IBM_PRODUCT_CONTRIBUTION)) {

                            // id may not be null or blank for the product
                            String productID = productContribution.getAttribute(ID);
                            // Null, empty or whitespace-only ids are skipped. Every stored
                            // contribution therefore has a non-null id, so getContributionById
                            // never calls equals on a null id. All other attributes may be null.
                            if (productID == null || productID.trim().equals("")) {
                                continue;
                            }

                            String displayName = productContribution.getAttribute(DISPLAY_NAME);
                            String codeName = productContribution.getAttribute(CODE_NAME);
                            String displayVersion = productContribution.getAttribute(DISPLAY_VERSION);
                            String codeVersion = productContribution.getAttribute(CODE_VERSION);
                            String productName = productContribution.getAttribute(PRODUCT_NAME);

                            IBMProductContributionImpl contribution = new IBMProductContributionImpl();
                            contribution.setID(productID);
                            contribution.setCodeName(codeName);
                            contribution.setDisplayVersion(displayVersion);
                            contribution.setDisplayName(displayName);
                            contribution.setCodeVersion(codeVersion);
                            contribution.setProductName(productName);

                            // List order follows the order in which the registry returns
                            // extensions and their elements.
                            this.getContributions().add(contribution);
                        }
                    }

                }
            }
        }
    }

    /**
     * Return a list of all product contributions loaded from this extension point
     * 
     * @return
     */
    public List<IIBMProductContribution> getContributions() {
        // Returns the live backing list, not a copy. Anything a caller adds or removes affects
        // every later lookup.
        if (this.contributions == null) {
            this.contributions = new ArrayList<IIBMProductContribution>();
        }
        return this.contributions;
    }

    /**
     * Returns a list of the display names for the product contributions that were contributed to the product contributions extension point
     * 
     * @return
     */
    public List<String> getDisplayNamesOfContributions() {
        // A new list is built on each call, in the same order as the contributions. Entries are
        // null for products declared without a display_name.
        List<String> contributionDisplayNames = new ArrayList<String>();
        for (IIBMProductContribution ibmProductContribution : this.getContributions()) {
            contributionDisplayNames.add(ibmProductContribution.getDisplayName());
        }
        return contributionDisplayNames;
    }

    /**
     * Returns the RAS object associated with the provide display name
     * 
     * @param displayName
     *            name used to match up with the RAS object
     * @return product contribution object; null is returned if no match was found
     */
    public IIBMProductContribution getContributionByDisplayName(String displayName) {
        // Linear search in load order, so the first match wins. Returns null if nothing matches.
        IIBMProductContribution returnContribution = null;
        for (IIBMProductContribution contribution : this.getContributions()) {
            if (contribution.getDisplayName() != null && contribution.getDisplayName().equals(displayName)) {
                returnContribution = contribution;
                break;
            }
        }
        return returnContribution;
    }

    /**
     * Returns a product contribution with a specific id that matches the parameter
     * 
     * @param productId
     * @return product contribution with matching id, otherwise null
     */
    public IIBMProductContribution getContributionById(String productId) {
        // First match in load order wins, which matters because ids may repeat. Returns null for
        // an unknown or null productId.
        IIBMProductContribution returnContribution = null;
        for (IIBMProductContribution contribution : this.getContributions()) {
            if (contribution.getID().equals(productId)) {
                returnContribution = contribution;
                break;
            }
        }
        return returnContribution;
    }

}
