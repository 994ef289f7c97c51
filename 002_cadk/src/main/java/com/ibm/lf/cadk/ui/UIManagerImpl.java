package com.ibm.lf.cadk.ui;

import com.ibm.lf.cadk.core.CadkException;
import com.ibm.lf.cadk.core.CadkInstantiationException;
import com.ibm.lf.cadk.core.CoreDataFactory;
import com.ibm.lf.cadk.core.EmptyArrayException;
import com.ibm.lf.cadk.core.Manager;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

/**
 * This class represents the interface to the SDML User Interface manager
 *
 */
public final class UIManagerImpl extends Manager implements UIManager {

    /** Dispatcher for widget generated page requests */
    private WidgetDispatcher widgetDispatcher;
    
    /** The UI Destination */
    private static final String uidestination   = "com.ibm.lfcore.webconfig";
    /** The UI Object Path */
    private static final String uipath          = "/com/ibm/lfcore/webconfig";
    /** Handler function name of each registered widget, by widget name */
    private static final Hashtable<String, String> widgetFunctions = new Hashtable<String, String>();
    
    /**
     * Creates an object.
     * 
     * @param widgetDispatcher  Dispatcher that routes widget requests to their handlers
     * @throws CadkInstantiationException if could not initialize the class 
     */
    public UIManagerImpl( WidgetDispatcher widgetDispatcher ) throws CadkInstantiationException {
        // getAddonName() and callVoidFunction, used by every method below, come from Manager,
        // whose constructor runs first.
        super();
        // registerWidget adds the handler only after its remote call returns, and unregisterWidget
        // removes it only after its remote call returns. A failed remote call therefore leaves the
        // dispatcher unchanged. A null dispatcher fails only when one of those two methods runs.
        this.widgetDispatcher = widgetDispatcher;
    }

    /**
     * Registers a set of widgets as a page.
     * 
     * @param page      Name of the page to install
     * @param widgets   List containing widgets and positions for each one of the widgets
     * 
     * @throws CadkException if SDML system exception or communications issues
     */
    protected void registerPageWithWidgets(String page, List<WidgetPosition> widgets) throws CadkException {
        // Every remote call goes to the same destination and object path; only the function name
        // and the parameter object change.
        callVoidFunction(uidestination, uipath, "RegisterPage", 
                new RegisterPageParams(getAddonName(), page, widgets) );
    }
    
    /**
     * Registers a set of widgets as a page.
     * 
     * @param page      Name of the page to install
     * @param widgets   List containing widgets
     * 
     * @throws CadkException if SDML system exception or communications issues
     */
    public void registerPage(String page, List<String> widgets) throws CadkException {
        // Turns plain widget names into WidgetPosition entries, keeping their order. A null
        // widgets list throws NullPointerException; an empty one registers a page with no widgets.
        LinkedList<WidgetPosition> widgetPosList = new LinkedList<WidgetPosition>();
        
        for ( int i=0; i<widgets.size(); i++ ) {
            widgetPosList.addLast( new WidgetPosition( widgets.get(i) ) );
        }
        
        registerPageWithWidgets( page, widgetPosList );
    }

    /**
     * Unregisters a page from the SDML main page deployment.
     * 
     * @param page      Page to unregister
     * 
     * @throws CadkException if SDML system exception or communications issues
     */
    public void unregisterPage(String page) throws CadkException {
        // Uses the same UnRegisterParams shape as unregisterWidget: the add-on name plus the item
        // name.
        callVoidFunction(uidestination, uipath, "UnregisterPage", 
                new UnRegisterParams(getAddonName(), page));
    }

    /**
     * Registers a widget.
     *
     * @param widget   Widget to register
     * @param handler  Object that creates the JSON message for the widget.
     * @param template JSON structure with the template to use.
     * 
     * @throws CadkException if SDML system exception or communications issues
     */
    public void registerWidget(String widget, WidgetRequestHandler handler, String template) throws CadkException {
        //Register with the UI manager
        callVoidFunction(uidestination, 
                         uipath, 
                         "RegisterWidget", 
                         new RegisterWidgetParams( getAddonName(),
                                                   widget,
                                                   "addon."+getAddonName(),
                                                   "/addon/"+getAddonName(),
                                                   "addon."+getAddonName(),
                                                   handler.getFunctionName(),
                                                   template ) );

        //Register with the local dispatcher so that when a request for the widget comes
        //through the dispatcher can route it to the handler
        widgetDispatcher.addFunction(handler);
        widgetFunctions.put(widget, handler.getFunctionName());
    }

    /**
     * Unregisters a widget.
     * 
     * @param widget   Widget to unregister
     * 
     * @throws CadkException if SDML system exception or communications issues
     */
    public void unregisterWidget(String widget) throws CadkException {
        //Unregister with the UI manager
        callVoidFunction(uidestination, uipath, "UnregisterWidget", 
                new UnRegisterParams(getAddonName(), widget));

        //Let the local dispatcher drop the widget's request handler if it is no longer needed
        if (widgetFunctions.containsKey(widget))
            widgetDispatcher.checkAndRemoveFunction(widgetFunctions.remove(widget));
    }

    /**
     * Registers a navigation link into the SDML configurations from a CADK UI configuration node.
     * 
     * @param position  Position of the link to insert or replace
     *                  The position must be greater than 0.
     * @param url       The target URL of the link created.
     * @param title     The text to show to represent the link in the page.
     * 
     * @throws CadkException if SDML system exception or communications issues
     * 
     * @see UIManager#registerLink(int, String, String, List)
     */
    public void registerLink(int position, String url, String title) throws CadkException {
        // Checked locally, so 0 and negative positions throw InvalidLinkPosition without any
        // remote call. Both registerLink forms and unregisterLink apply the same rule.
        if (position < 1)
            throw new InvalidLinkPosition("The position of the link must be 1 or greater");
        
        // Without translations the RegisterLinkNoTransParams form is sent; both forms call the
        // same RegisterLink function.
        callVoidFunction(uidestination, 
                         uipath, 
                         "RegisterLink", 
                         new RegisterLinkNoTransParams( getAddonName(),
                                                        position,
                                                        title,
                                                        url ) );                
    }
    
    /**
     * Registers a navigation link into the SDML configurations from a CADK UI configuration node.
     * The title of the link is given in the languages specified in the languages parameter.
     * 
     * @param position  Position of the link to insert or replace
     *                  The position must be greater than 0.
     * @param url       The target URL of the link created.
     * @param title     The text to show to represent the link in the page.
     * @param languages The translated titles of the link
     * 
     * @throws CadkException if SDML system exception or communications issues
     */
    public void registerLink(int position, String url, String title,
            List<TranslatedString> languages) throws CadkException {
        
        // Position is checked first, so a bad position is reported even when the list is also
        // empty. A null or empty languages list throws EmptyArrayException; callers without
        // translations use the three-argument form.
        if (position < 1)
            throw new InvalidLinkPosition("The position of the link must be 1 or greater.");
        else if(languages == null || languages.size() < 1)
            throw new EmptyArrayException("The translated titles array is empty.");
        
        // title and url are not checked and are passed as given.
        callVoidFunction(uidestination, 
                         uipath, 
                         "RegisterLink", 
                         new RegisterLinkParams( getAddonName(),
                                                 position,
                                                 title,
                                                 url,
                                                 languages ) );                
    }
    
    /**
     * Unregisters a link given its position id 
     * 
     * @param position   Position of the link to unregister
     *                   The <code>position</code> must be greater than 0
     * 
     * @throws CadkException if SDML system exception or communications issues
     */    
    public void unregisterLink(int position) throws CadkException {
        // Same lower bound as registerLink; no upper bound is checked locally.
        if (position < 1)
            throw new InvalidLinkPosition("The position of the link must be 1 or greater.");
        
        callVoidFunction(uidestination, uipath, "UnregisterLink", 
                new UnRegisterLinkParams( getAddonName(), position ) );                
    }

    /**
     * Adds a localized template to a CADK UI configuration node.
     * This interface allows Add-Ons to register their widget templates in the selected language.
     * 
     * @param widget    Widget this template is associated to.
     * @param language  localized language.
     * @param template  JSON structure with the template
     * 
     * @throws CadkException if SDML system exception or communications issues
     */
    public void addTranslatedTemplate(String widget, String language, String template) 
                throws CadkException {
        // language is passed through as a string, e.g. a Language value's toString() such as
        // "de_DE". It is not validated here.
        callVoidFunction(uidestination, 
                         uipath, 
                         "AddTranslatedTemplate", 
                         new AddTransTemplateParams( getAddonName(),
                                                     widget,
                                                     language,
                                                     template) );
    }
    
    /**
     * Sets which page names are enabled and able to be navigated to by the left hand navigation panel.
     * 
     * @param pages     Comma seperated string containing the names of the enabled pages. The names should map to 
     *                  existing UI pages.
     * 
     * @throws CadkException if setEnabledLinks fails for any reason 
     */
    public void setEnabledLinks(String pages) throws CadkException {
        // Sends the comma-separated string itself rather than a params object, and calls the
        // remote function SetEnabledPages even though this method is named setEnabledLinks.
        callVoidFunction(uidestination, 
                         uipath, 
                         "SetEnabledPages", 
                         pages );        
    }
    
    /**
     * Registers an input validator to a CADK object or widget.
     * 
     * @param validator the new validator
     * 
     * @throws CadkException if registerInputValidator fails for any reason 
     */
    public void registerInputValidator(Validator validator) throws CadkException {
        // Register the validator with the function dispatcher
        CoreDataFactory.getFunctionDispatcher().registerFunction(validator);

        //Register with the UI manager
        
        callVoidFunction(uidestination, 
                         uipath, 
                         "RegisterValidator", 
                         new RegisterValidatorParams(
                                    getAddonName(), validator.getFunctionName(), 
                                    "addon." + getAddonName(), 
                                    "/addon/" + getAddonName() + "/crosscomm", 
                                    "addon." + getAddonName(), 
                                    validator.getFunctionName()
                        ));
    }

    /**
     * Unregisters an input validator from a CADK object or widget.
     * 
     * @param validator validator object to unregister
     * 
     * @throws CadkException if unRegisterInputValidator fails for any reason 
     */
    public void unregisterInputValidator(Validator validator) throws CadkException {
        // Removes the local function before the remote unregistration; registerInputValidator
        // likewise registers locally first. If the remote call throws, the local function is
        // already gone.
        CoreDataFactory.getFunctionDispatcher().unregisterFunction(validator);
        // Identifies the validator only by add-on name and function name, the same function name
        // sent as the validator field at registration.
        callVoidFunction(uidestination, 
                         uipath, 
                         "UnregisterValidator", 
                         new UnRegisterValidatorParams(getAddonName(), validator.getFunctionName()));
    }
}
