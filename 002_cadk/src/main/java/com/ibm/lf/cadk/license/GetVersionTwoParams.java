package com.ibm.lf.cadk.license;

import com.ibm.lf.cadk.unibus.ParamList;
import com.ibm.lf.cadk.unibus.StructField;

import java.io.Serializable;

/**
 * used internally by the CADK to pass the two keys of a licence value query
 * 
 * @exclude
 */
@ParamList
public final class GetVersionTwoParams implements Serializable {

	private static final long serialVersionUID = 1L;

	@StructField(position = 1)
	private String addonId;
	@StructField(position = 2)
	private String key2;

	public GetVersionTwoParams() {

	}

	public GetVersionTwoParams(String addonId, String key2) {
		this.addonId = addonId;
		this.key2 = key2;
	}
}
