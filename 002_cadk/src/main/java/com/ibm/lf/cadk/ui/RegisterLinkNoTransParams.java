package com.ibm.lf.cadk.ui;

import com.ibm.lf.cadk.unibus.ParamList;
import com.ibm.lf.cadk.unibus.StructField;

import java.io.Serializable;

/**
 * Class that represents the container to send all the parameters needed to register a link to 
 * a CADK UI configuration node, no translated strings are provided.
 */
@ParamList
public final class RegisterLinkNoTransParams implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Same field numbers 1 to 4 as RegisterLinkParams, which adds the translated titles as field
     * 5.
     */
    @StructField(position = 1)
    private String addon;
    /**
     * Boxed, so the no-arg constructor leaves it null; the int constructor always sets it.
     */
    @StructField(position = 2)
    private Integer position;
    @StructField(position = 3)
    private String title;
    @StructField(position = 4)
    private String url;

    /**
     * Default Constructor
     */
    public RegisterLinkNoTransParams() {
    }

    /**
     * Constructor.
     * Creates an object with the parameters to register a new link from a CADK UI configuration node.
     * 
     * @param addon                     Name of the CADK Add-On as specified in the AIES
     * @param position                  The number corresponding to the Position of the new link
     * @param title                     The title of the new link
     * @param url                       The URL of the new link
     */
    public RegisterLinkNoTransParams(String addon, int position, String title, String url) {
        // No range check here; UIManagerImpl rejects positions below 1 before building this
        // object.
        this.addon    = addon;
        this.position = position;
        this.title    = title;
        this.url      = url;
    }

    /**
     * Get the Name of the CADK Add-On as specified in the AIES
     * 
     * @return Name of the CADK Add-On as specified in the AIES
     */
    public String getAddonName() {
        return this.addon;
    }

    /**
     * Get the position id
     * 
     * @return The internal position id to store the new link
     */
    public int getPosition() {
        // Unboxing throws NullPointerException while position is still null, as after the no-arg
        // constructor.
        return this.position.intValue();
    }

    /**
     * Get the link title.
     * 
     * @return The text representing the link.
     */
    public String getTitle() {
        return this.title;
    }

    /**
     * Get the target URL.
     * 
     * @return The URL of the link created.
     */
    public String getURL() {
        // Named getURL here but getUrl in RegisterLinkParams.
        return this.url;
    }

}
