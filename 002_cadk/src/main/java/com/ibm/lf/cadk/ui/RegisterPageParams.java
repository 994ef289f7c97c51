package com.ibm.lf.cadk.ui;

import com.ibm.lf.cadk.unibus.ParamList;
import com.ibm.lf.cadk.unibus.StructField;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * Class that represents the container to send all the parameters needed to register a page to 
 * a CADK configuration node.
 */
@ParamList
public final class RegisterPageParams implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    @StructField(position = 1)
    private String addon;
    @StructField(position = 2)
    private String page;
    /**
     * Each entry wraps one widget name; registerPage builds them in the order the names were
     * given.
     */
    @StructField(position = 3)
    private List<WidgetPosition> widgets;
    

    /**
     * Default Constructor
     */
    public RegisterPageParams() {
        // Starts empty rather than null, so getWidgets never returns null for an object built this
        // way.
        widgets = new LinkedList<WidgetPosition>();
    }

    /**
     * Creates an object to support the registration of pages in CADK. 
     * 
     * @param addon     Add-On that requests to register a page.
     * @param page      Page that is being registered.
     * @param widgets   Set of widgets that are required to deploy into the <code>page</code>.
     * @see WidgetPosition
     */
    public RegisterPageParams(String addon, String page, List<WidgetPosition> widgets) {
        this.addon   = addon;
        this.page    = page;
        // Keeps the caller's list by reference and may store null. UIManagerImpl.registerPage
        // always passes a fresh list that it built.
        this.widgets = widgets;
    }

    /**
     * Get the add-on name
     * 
     * @return The add-on name
     */
    public String getAddon() {
        return this.addon;
    }

    /**
     * Get the page to deploy
     * 
     * @return The page to deploy
     */
    public String getPage() {
        return this.page;
    }

    /**
     * Get the list widgets to deploy
     * 
     * @return The list widgets to deploy
     */
    public List<WidgetPosition> getWidgets() {
        return this.widgets;
    }

}
