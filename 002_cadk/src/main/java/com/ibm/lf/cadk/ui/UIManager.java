package com.ibm.lf.cadk.ui;

import com.ibm.lf.cadk.core.CadkException;

import java.util.List;

/**
 * Interface that represents the User Interface manager
 * 
 * <p>This interface allows the configuration of the User Interface elements
 * in the SDML Framework.</p>
 * <p>Examples of User Interface elements are
 * <ul>
 * <li>Pages</li>
 * <li>Widgets</li>
 * <li>Links</li>
 * <li>Templates</li>
 * </ul>
 * </p>
 * 
 */
public interface UIManager {
    /** Registers a page with a set of widgets
     *
     * @param page      page to register
     * @param widgets   widgets to place in the page
     * @throws CadkException if SDML exception or communications issues
     * 
     */
    public abstract void registerPage(String page, List<String> widgets) throws CadkException;

    /**
     * Unregisters a page of widgets
     *
     * @param page      page to unregister
     * @throws CadkException if SDML system exception or communications issues
     * 
     */
    public abstract void unregisterPage(String page) throws CadkException;
    
    /**
     * Registers a widget
     *
     * @param widget    Widget to register
     * @param handler   Object that creates the JSON message 
     * @param template  JSON structure with the template to use.
     * 
     * @throws CadkException if SDML system exception or communications issues
     */
    public abstract void registerWidget(String widget, WidgetRequestHandler handler, String template) throws CadkException;

    /**
     * Unregisters the widget from the SDML UI configuration circle
     * 
     * @param widget    Widget to unregister
     *
     * @throws CadkException if SDML system exception or communications issues
     * 
     */
    public abstract void unregisterWidget(String widget) throws CadkException;

    /**
     * Registers a navigation link into the SDML configurations.
     * 
     * @param position  Position of the link to insert or replace
     *                  The position must be greater than 0.
     * @param url       The target URL of the link created.
     * @param title     The text to show to represent the link in the page.
     * @param languages The list of translated titles of the link
     * @throws CadkException if SDML system exception or communications issues
     * 
     */
    public abstract void registerLink(int position, String url, String title,
            List<TranslatedString> languages) throws CadkException;

    /**
     * Registers a navigation link into the SDML configurations.
     * 
     * @param position  Position of the link to insert or replace
     *                  The position must be greater than 0.
     * @param url       The target URL of the link created.
     * @param title     The text to show to represent the link in the page.
     * @throws CadkException if SDML system exception or communications issues
     * 
     */
    public abstract void registerLink(int position, String url, String title) throws CadkException;
    
    /**
     * @param position   Position of the link to unregister
     *                   The <code>position</code> must be greater than 0.
     * @throws CadkException if SDML system exception or communications issues
     */

    public abstract void unregisterLink(int position) throws CadkException;

    /**
     * Adds a translated template to a CADK UI configuration node.
     * 
     * @param widget    Name of the widget this template is associated to.
     * @param language  localized language.
     * @param template  JSON structure with the template
     * 
     * @throws CadkException if SDML system exception or communications issues
     * 
     */
    public abstract void addTranslatedTemplate(String widget, String language, String template) 
            throws CadkException;
    
    /**
     * Sets which page names are enabled and able to be navigated to by the left hand navigation panel.
     * 
     * @param pages     Comma seperated string containing the names of the enabled pages. The names should map to 
     *                  existing UI pages.
     * 
     * @throws CadkException if setEnabledLinks fails for any reason 
     */
    public abstract void setEnabledLinks(String pages) throws CadkException;
    
    /**
     * Registers an input validator to a CADK object or widget.
     * 
     * @param validator the new validator
     * 
     * @throws CadkException if registerInputValidator fails for any reason  
     */
    public abstract void registerInputValidator(Validator validator) throws CadkException;
    
    /**
     * Unregisters an input validator from a CADK object or widget.
     * 
     * @param validator validator object to unregister
     * 
     * @throws CadkException if unRegisterInputValidator fails for any reason 
     * 
     */
    public abstract void unregisterInputValidator(Validator validator) throws CadkException;
    
}
