/*
 * Holds the vendor, product, model and serial strings that describe the hardware, ordered by
 * StructField positions 1 to 4 and readable only through getters.
 */
package com.ibm.lf.cadk.sysinfo;

import com.ibm.lf.cadk.unibus.ParamList;
import com.ibm.lf.cadk.unibus.StructField;

import java.io.Serializable;

@ParamList
public final class HardwareModelInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	@StructField(position=1)
	private String vendor;
    @StructField(position=2)
    private String product;
    @StructField(position=3)
    private String model;
    @StructField(position=4)
    private String serial;

    /**
     * All four strings start empty, so a default instance returns no nulls.
     */
    public HardwareModelInfo()
    {
        this.vendor = "";
        this.product = "";
        this.model = "";
        this.serial = "";
    }
    /**
     * Values are stored as given, so null arguments stay null.
     */
    protected HardwareModelInfo(String vendor,String product,String model,String serial)
    {
        this.vendor = vendor;
        this.product = product;
        this.model = model;
        this.serial = serial;
    }

    public String getVendor(){
        return vendor;
    }
    public String getProduct(){
        return product;
    }
    public String getModel(){
        return model;
    }
    public String getSerial(){
        return serial;
    }
}
