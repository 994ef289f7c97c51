package com.ibm.lf.cadk.ui;

import com.ibm.lf.cadk.unibus.ParamList;
import com.ibm.lf.cadk.unibus.StructField;

import java.io.Serializable;
import java.util.List;

/**
 * Class that represents the container to send all the parameters needed to register a link to 
 * a CADK UI configuration node, given its title in all the supported languages.
 */
@ParamList
public final class RegisterLinkParams implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    @StructField(position = 1)
    private String addon;
    @StructField(position = 2)
    private Integer position;
    @StructField(position = 3)
    private String title;
    @StructField(position = 4)
    private String url;
    /**
     * The only field not shared with RegisterLinkNoTransParams. UIManagerImpl sends it only when
     * it is non-null and non-empty.
     */
    @StructField(position = 5)
    private List<TranslatedString> languages;

    /**
     * Default Constructor
     */
    public RegisterLinkParams() {
    }

    /**
     * Constructor.
     * Creates an object with the parameters to register a new link from a CADK UI configuration node.
     * 
     * @param addon                 Name of the CADK Add-On as specified in the AIES.
     * @param position              The number corresponding to the Position of the new link
     * @param title                 The title of the new link
     * @param url                   The URL of the new link
     * @param languages             A list of {@link TranslatedString} objects
     */
    public RegisterLinkParams( String addon, int position, String title, String url, List<TranslatedString> languages ) {
        // All values are stored as given. The languages list is kept by reference, so later
        // changes by the caller show through getLanguages.
        this.addon     = addon;
        this.position  = position;
        this.title     = title;
        this.url       = url;
        this.languages = languages;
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
        // Throws NullPointerException if position was never set, as after the no-arg constructor.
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
    public String getUrl() {
        return this.url;
    }

    /**
     * Get a list of {@link TranslatedString} of the Add-On 
     * 
     * @return A list with the translated titles of the link
     */
    public List<TranslatedString> getLanguages() {
        // Returns the stored list itself, not a copy; it is null after the no-arg constructor.
        return this.languages;
    }
}
