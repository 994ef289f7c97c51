/*
 * Describes one add-on's id, name and heartbeat status as a serializable struct ordered by
 * StructField positions 1 to 3, readable only through getters.
 */
package com.ibm.lf.cadk.sysinfo;

import com.ibm.lf.cadk.core.HeartbeatStatus;
import com.ibm.lf.cadk.unibus.StructField;

import java.io.Serializable;

public class AddonStatusEntry implements Serializable {

	private static final long serialVersionUID = 1L;
	@StructField(position=1)
	private String addon_id;
	@StructField(position=2)
	private String addon_name;
	@StructField(position=3)
	private HeartbeatStatus hbs;
	
	/**
	 * Fills the fields with empty strings and a new HeartbeatStatus instead of nulls.
	 */
	public AddonStatusEntry()
	{
		this.addon_id = "";
		this.addon_name = "";
		this.hbs = new HeartbeatStatus();
	}

	public String getAddonId() 
	{
		return this.addon_id;
	}
	
	public String getAddonName() 
	{
		return this.addon_name;
	}

	public HeartbeatStatus getHeartbeatStatus()
	{
		return this.hbs;
	}
	

}
