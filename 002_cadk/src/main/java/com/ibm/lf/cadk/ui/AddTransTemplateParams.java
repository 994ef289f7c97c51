package com.ibm.lf.cadk.ui;

import com.ibm.lf.cadk.unibus.ParamList;
import com.ibm.lf.cadk.unibus.StructField;

import java.io.Serializable;

/**
 * This class represents the container to send all the parameters needed to add a translated template
 * to a CADK UI configuration node.
 */
@ParamList
public final class AddTransTemplateParams implements Serializable {
    
    /**
     * Part of the serialized form; changing it makes instances written earlier fail to
     * deserialize.
     */
    private static final long serialVersionUID = 1L;
    
    @StructField(position = 1)
    private String addon;
    @StructField(position = 2)
    private String widget;
    @StructField(position = 3)
    private String language;
    @StructField(position = 4)
    private String template;

    /**
     * Default Constructor
     */
    public AddTransTemplateParams() {
    }

    /**
     * Constructor.
     * Creates an object with the parameters to add a translated template to a CADK UI configuration
     * node
     * 
     * @param addon     Name of the CADK Add-On as specified in the AIES.
     * @param widget    Name of the widget this template is associated to.
     * @param language  localized language.
     * @param template  JSON structure with the template
     */
    public AddTransTemplateParams(String addon, String widget, String language, String template) {
        // Values are stored as given, with no null or format check.
        // UIManagerImpl.addTranslatedTemplate fills addon from getAddonName() and passes language
        // as a plain string, not a Language value.
        this.addon = addon;
        this.widget = widget;
        this.language = language;
        this.template = template;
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
     * Get the name of the widget this template is associated with 
     * 
     * @return The name of the widget this template is associated with 
     */
    public String getWidgetName() {
        return this.widget;
    }

    /**
     * Get the localized language
     * 
     * @return The localized language string
     */
    public String getLanguage() {
        return this.language;
    }

    /**
     * Get the template
     * 
     * @return The JSON structure with the template
     */
    public String getTemplate() {
        return this.template;
    }

}
