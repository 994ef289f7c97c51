/*
 * Bundles a name, an integer log level and a message as a serializable parameter list in
 * StructField order 1 to 3. Its getters are protected, so only this package and subclasses can
 * read the values.
 */
package com.ibm.lf.cadk.core;

import com.ibm.lf.cadk.unibus.ParamList;
import com.ibm.lf.cadk.unibus.StructField;

import java.io.Serializable;

@ParamList
public class SyslogParams implements Serializable {

	private static final long serialVersionUID = 1L;

	@StructField(position = 1)
	private String name;
	@StructField(position = 2)
	private Integer loglevel;
	@StructField(position = 3)
	private String message;

	/**
	 * Uses empty strings and level 0 so that no field is null.
	 */
	public SyslogParams() {
		this.name = "";
		this.loglevel = 0;
		this.message = "";
	}

	public SyslogParams(String name, int logLevel, String message) {
		this.name = name;
		this.loglevel = logLevel;
		this.message = message;
	}

	protected String getName() {
		return this.name;
	}

	protected int getLogLevel() {
		return loglevel;
	}

	protected String getMessage() {
		return this.message;
	}
}
