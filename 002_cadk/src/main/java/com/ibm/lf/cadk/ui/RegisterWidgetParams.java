package com.ibm.lf.cadk.ui;

import com.ibm.lf.cadk.unibus.ParamList;
import com.ibm.lf.cadk.unibus.StructField;

import java.io.Serializable;

/**
 * Class that represents the container to send all the parameters needed to register a widget to 
 * a CADK UI configuration node.
 */
@ParamList
public final class RegisterWidgetParams implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    @StructField(position = 1)
    private String addon;
    @StructField(position = 2)
    private String widget;
    @StructField(position = 3)
    private String connName;
    @StructField(position = 4)
    private String objectPath;
    @StructField(position = 5)
    private String interfaceStr;
    @StructField(position = 6)
    private String function;
    /**
     * Kept separate from any per-language template, which is sent later with
     * AddTransTemplateParams.
     */
    @StructField(position = 7)
    private String template;

    /**
     * Default Constructor
     */
    public RegisterWidgetParams() {
    }

    /**
     * Constructor.
     * Creates an object with the parameters to register a new widget from a CADK UI configuration node.
     * 
     * @param addon         Name of the CADK Add-On as specified in the AIES
     * @param widget        Name of the widget to install in the CADK applications UI.
     * @param connName      Connection Name to read and write the widget data to the local node
     * @param objectPath    Object path to read and write the widget data to the local node
     * @param interfaceStr  Interface of the function to call to get the widget data
     * @param function      Name of the function to get the widget data
     * @param template      JSON structure with the template to use for the visual representation of the 
     *                      widget.
     */
    public RegisterWidgetParams(String addon, String widget, String connName, String objectPath, String interfaceStr, 
         String function, String template) {
        // No checks; values are stored as given. UIManagerImpl.registerWidget derives three of
        // them from the add-on name. For "foo": connName "addon.foo", objectPath "/addon/foo" and
        // interfaceStr "addon.foo". The function name comes from the handler.
        this.addon = addon;
        this.widget = widget;
        this.function = function;
        this.template = template;
        this.interfaceStr = interfaceStr;
        this.connName = connName;
        this.objectPath = objectPath;
    }

    /**
     * Get the Name of the CADK Add-On as specified in the AIES.
     * 
     * @return The Name of the CADK Add-On as specified in the AIES.
     */
    public String getAddon() {
        return this.addon;
    }

    /**
     * Get the function name
     * 
     * @return The name of the function that provides the widget data.
     */
    public String getFunctionName() {
        // Getter names differ from the constructor parameter names: getFunctionName,
        // getConnectionName and getInterface.
        return this.function;
    }

    /**
     * Get the template
     * 
     * @return The JSON structure with the template of the widget 
     */
    public String getTemplate() {
        return this.template;
    }

    /**
     * Get the widget name to install in the CADK applications' UI widgets.
     * 
     * @return Widget name
     */
    public String getWidgetName() {
        return this.widget;
    }

    /**
     * Get the Object path to get data from the local node
     * 
     * @return Object path name
     */
    public String getObjectPath() {
        return this.objectPath;
    }

    /**
     * Get the Connection name to get data from the local node
     * 
     * @return Connection name
     */
    public String getConnectionName() {
        return this.connName;
    }

    /**
     * Get interface to get data from the local node
     * 
     * @return Interface name
     */
    public String getInterface() {
        return this.interfaceStr;
    }

}
