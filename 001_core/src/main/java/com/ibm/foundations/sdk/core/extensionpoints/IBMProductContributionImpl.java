package com.ibm.foundations.sdk.core.extensionpoints;

/**
 * Implementation of the contribution object returned by the product contributions extension point
 *
 */
public class IBMProductContributionImpl implements IIBMProductContribution {

	/** Id of the product */
	private String id;
	/** Human readable name of the product */
	private String displayName;
	/** Name connecting the product with its own code */
	private String codeName;
	/** Version code of the product */
	private String codeVersion;
	/** Human readable version of the product */
	private String displayVersion;
	/** Defined product name */
	private String productName;

	public IBMProductContributionImpl(){
		
	}

	/** 
	 * {@inheritDoc}
	 */
	public String getID() {
		return id;
	}

	public void setID(String id) {
		this.id = id;
	}

	/** 
	 * {@inheritDoc}
	 */
	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/** 
	 * {@inheritDoc}
	 */
	public String getCodeName() {
		return codeName;
	}

	public void setCodeName(String codeName) {
		this.codeName = codeName;
	}

	/** 
	 * {@inheritDoc}
	 */
	public String getCodeVersion() {
		return codeVersion;
	}

	public void setCodeVersion(String codeVersion) {
		this.codeVersion = codeVersion;
	}

	/** 
	 * {@inheritDoc}
	 */
	public String getDisplayVersion() {
		return displayVersion;
	}

	public void setDisplayVersion(String displayVersion) {
		this.displayVersion = displayVersion;
	}

	/** 
	 * {@inheritDoc}
	 */
	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}
}
