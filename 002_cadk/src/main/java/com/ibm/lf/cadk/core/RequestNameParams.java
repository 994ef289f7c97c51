/*
 * Carries a name and a 32-bit unsigned flags value as a serializable parameter list, with name
 * first and flags second as set by the StructField positions. Flags are stored as UInt32 and read
 * back as a long.
 */
package com.ibm.lf.cadk.core;

import com.ibm.lf.cadk.unibus.ParamList;
import com.ibm.lf.cadk.unibus.StructField;
import com.ibm.lf.cadk.unibus.UInt32;

import java.io.Serializable;

/**
 * used internally by the CADK to handle registering resources
 * 
 * @exclude
 */
@ParamList
public final class RequestNameParams implements Serializable {

	private static final long serialVersionUID = 1L;

	@StructField(position = 1)
	private String name;
	@StructField(position = 2)
	private UInt32 flags;

	/**
	 * Leaves both fields null, so getFlags throws a NullPointerException until flags is set.
	 */
	public RequestNameParams() {

	}

	public RequestNameParams(String name, long flags) {
		this.name = name;
		this.flags = new UInt32(Long.valueOf(flags));
	}

	public final String getName() {
		return this.name;
	}

	public final long getFlags() {
		return this.flags.longValue();
	}

}
