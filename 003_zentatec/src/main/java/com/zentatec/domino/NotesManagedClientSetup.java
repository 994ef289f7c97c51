/*
 * Sets up a Domino Widget Catalog and a desktop policy so that managed Notes clients install the
 * features listed in an update site's site.xml. main parses and validates the command-line
 * options, builds an instance and exits with the code from doSetup. doSetup connects a
 * DominoSession, finds or creates the catalog database from a template, and on the first run only
 * edits the desktop policy settings document and appends every recorded item change as DXL to a
 * file. It then parses site.xml, stores a widget document with an attached extension XML, and
 * drops connected users through server console commands. The instance fields _widgetT,
 * _widgetName, _widgetDb and _policyChanges carry state between these steps, so
 * _setupWidgetCatalog must run before _setupWidgetPolicy and _createWidget.
 */
package com.zentatec.domino;

import com.zentatec.args.ArgDesc;
import com.zentatec.args.ProgramArgs;
import com.zentatec.uniconf.UniConfPasswordDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import lotus.domino.Database;
import lotus.domino.EmbeddedObject;
import lotus.domino.NotesException;
import lotus.domino.RichTextItem;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Each instance owns one DominoSession. doSetup terminates that session in its finally block, so
 * the session is only live during a single doSetup call.
 */
public class NotesManagedClientSetup {

    /**
     * Process exit codes: doSetup returns them and main passes them to System.exit. Each one is
     * RC_OK plus an offset, so they run from 0 to 8 in declaration order.
     */
    public static final int RC_OK = 0;
    public static final int RC_INVALID_USAGE = RC_OK + 1;
    public static final int RC_INVALID_SITE_XML_FILE_ERROR = RC_OK + 2;
    public static final int RC_INVALID_DOMINO_SESSION = RC_OK + 3;
    public static final int RC_INVALID_WIDGET_TEMPLATE = RC_OK + 4;
    public static final int RC_INVALID_WIDGET_CATALOG = RC_OK + 5;
    public static final int RC_INVALID_WIDGET_DOC = RC_OK + 6;
    public static final int RC_INVALID_DOMINO_NAB = RC_OK + 7;
    public static final int RC_INVALID_IP_CONFIG = RC_OK + 8;

    /**
     * Option names that main registers with ProgramArgs and later reads back with getArg.
     */
    private static final String _ARG_HOST = "-host";
    private static final String _ARG_PORT = "-port";
    private static final String _ARG_SITE = "-site";
    private static final String _ARG_URL = "-url";
    private static final String _ARG_USER = "-user";
    private static final String _ARG_PASS = "-pass";

    /**
     * Root directory that the no-argument constructor searches recursively for a site.xml.
     */
    private static final String _BaseDir = "/sandbox-tools";
    private static final String _SiteXmlName = "site.xml";

    /**
     * _cacheWidgetInfo tries these template names in this order. They differ only in the case of
     * the first letter.
     */
    private static final String _WidgetTemplateName1 = "stdWidgetCatalog";
    private static final String _WidgetTemplateName2 = "StdWidgetCatalog";
    /**
     * Written to the widget document's Categories item and to the policy item
     * catalogCategoriesToInstall. It is also part of the filter used to find an earlier widget
     * document.
     */
    private static final String _WidgetCategoryName = "ManagedWidgets";
    private static final String _WidgetViewName = "All Widgets";

    /**
     * Used as both the Form and Type filter values when looking up the policy document, and to
     * name the appended DXL file extra.PolicyDesktop.dxl.
     */
    private static final String _DesktopPolicyFormName = "PolicyDesktop";
    /**
     * The doubled backslash is a Java escape, so the view searched is Policies\Settings.
     */
    private static final String _PolicySettingsViewName = "Policies\\Settings";

    private Logger _logger;
    
    /**
     * Path of the site.xml to parse. doSetup may default it or complete it before use.
     */
    private String _siteXml;
    private String _updateUrl;
    /**
     * Either "host" or "host:port". When null, the session and console commands rely on the local
     * Domino environment instead of a named server.
     */
    private String _hostPort;
    private String _user;
    private String _pass;
    /**
     * Created by the constructor but not connected. doSetup calls init before any Domino access
     * and term in its finally block.
     */
    private DominoSession _domSession;

    /**
     * File name of the catalog database, derived from the template file name. It stays null until
     * _cacheWidgetInfo succeeds, and _setupWidgetPolicy writes it into toolboxCatalogDBName.
     */
    private String _widgetName;
    private String _widgetTemplName;

    /**
     * Opened or created by _setupWidgetCatalog, written to by _createWidget, and recycled and
     * nulled in doSetup's finally block.
     */
    private Database _widgetDb;
    /**
     * Found by _cacheWidgetInfo and used only to create the catalog. It is recycled and nulled at
     * the end of _setupWidgetCatalog whether or not creation happened.
     */
    private Database _widgetT; // template

    /**
     * Maps each policy item name to the values written to it, in first-write order with duplicates
     * removed. _addToPolicyChangeList fills it and doSetup writes it out as DXL. Because it is a
     * HashMap, the order of items in the DXL file is not fixed.
     */
    private Map<String, List<String>> _policyChanges;

    /**
     * Searches _BaseDir for a site.xml and logs through a logger named after this class. It passes
     * no update URL, host or credentials, so the defaults in doSetup apply.
     */
    public NotesManagedClientSetup()
    { this(_GetDefaultSiteXml(new File(_BaseDir)), null, null, null, null,
           Logger.getLogger(NotesManagedClientSetup.class.getCanonicalName())); }

    /**
     * Stores the settings and builds an unconnected session. A null logger makes every log call
     * print to standard output instead.
     */
    public NotesManagedClientSetup(String siteXml, String updateUrl, String hostPort, String user, String pass, Logger logger)
    {
        String method = "NotesManagedClientSetup";

        _siteXml = siteXml;
        _updateUrl = updateUrl;
        _hostPort = hostPort;
        _user = user;
        // The password is passed through the decoder before it is stored. Only a masked form of it
        // is ever logged, on the next lines.
        _pass = UniConfPasswordDecoder.decodePassword(pass);
        _logger = logger;

        _finest(method, "Site XML = " + _siteXml);
        _finest(method, "Update site = " + _updateUrl);
        _finest(method, "Host = " + _hostPort);
        _finest(method, "User = " + _user);
        _finest(method, "Pass = " + ((null == _pass) ? null : "********"));

        // When no host is given, this call is skipped and the session is built without a remote
        // server address.
        if(null != _hostPort)
            DominoSession.setRemoteServerIPAddress(_hostPort);

        // The session is built here but not connected; doSetup calls init before any database or
        // console access.
        _domSession = new DominoSession(new DominoUserInfo(_user, _pass), 35);
        
        _policyChanges = new HashMap<String, List<String>>();

        _fine("NotesManagedClientSetup", "Managed client instantiated.");
    }

    /**
     * Returns one of the RC_ codes. RC_OK is also returned when site.xml is missing or has the
     * wrong root element: in that case the catalog and policy are still set up, but no widget is
     * created.
     */
    public int doSetup()
    {
        final String method = "doSetup";
        _entering(method);
        
        // A null path falls back to "site.xml", which is resolved against the working directory
        // when the file is opened.
        if(null == _siteXml)
        {
            _warning(method, "No site XML found or specified. Using default (current PATH).", null);
            _siteXml = _SiteXmlName;
        }

        // Appends the file name to a directory path. For example "/opt/upd" becomes
        // "/opt/upd/site.xml", and "/opt/upd/" becomes the same path without a doubled slash.
        if(!_siteXml.endsWith(_SiteXmlName))
        {
            _fine(method, "Specified update site doesn't end with " + _SiteXmlName);

            _siteXml = _siteXml.endsWith("/")
                       ? _siteXml.concat(_SiteXmlName)
                       : _siteXml.concat("/").concat(_SiteXmlName);
        }

        // Holds the result for both the final return and the exit log in the finally block. This
        // is why early returns assign to it.
        int sub_rc = RC_OK;

    // Every exit from here, including the early returns, passes through the finally block, which
    // recycles the catalog database and terminates the session.
    try
    {
        if(null == _updateUrl)
        {
            _warning(method, "Update site URL not specified. Using default.", null);

            try
            { _updateUrl = "http://".concat(InetAddress.getLocalHost().getHostName()).concat("/~stupdate/reqUpdates"); }
            catch(UnknownHostException e)
            {
                _error(method, "Unable to determine host name. Can't proceed.", e);
                return sub_rc = RC_INVALID_IP_CONFIG;
            }
        }

        _fine(method, "Using update site URL : " + _updateUrl);

        // Every later step needs a live session, so a failed init stops the run before any
        // database is touched.
        if(!_domSession.init())
        {
            _error(method, "Unable to initialize Domino session.", null);
            return sub_rc = RC_INVALID_DOMINO_SESSION;
        }

        // Must run before the policy and widget steps, because it sets _widgetName for the policy
        // and _widgetDb for the widget document.
        sub_rc = _setupWidgetCatalog();

        if(RC_OK != sub_rc)
        {
            _error(method, "Unable to setup Widget Catalog", null);
            return sub_rc;
        }

        // Marker file whose presence means an earlier run already completed the one-time policy
        // step. It is created only after the DXL write succeeds.
        final File widgetSetup = new File("/home/" + DominoTeamNames.getDataTeam() + "/.nmc-dxl-setup");

        // If the one time setup has not been done, do it now
        if(!widgetSetup.exists())
        {
            // A policy failure returns before the marker is created, so the next run attempts the
            // policy step again.
            sub_rc = _setupWidgetPolicy();

            if(RC_OK != sub_rc)
            {
                _error(method, "Unable to setup widget policy for managed clients", null);
                return sub_rc;
            }

            // Opened in append mode, so text written by earlier runs or other tools stays in place
            // and these items are added after it.
            final File extraSettingsDXL = new File("/home/" + DominoTeamNames.getDataTeam() + "/extra." + _DesktopPolicyFormName + ".dxl");
        
            try
            {
                _finer(method, "Writing policy changes to " + extraSettingsDXL.getAbsolutePath());

                final FileOutputStream fos = new FileOutputStream(extraSettingsDXL, true);
                final Set<String> keys = _policyChanges.keySet();
                final Iterator<String> iter = keys.iterator();

                while(iter.hasNext())
                {
                    final String key = iter.next();
                    final List<String> list = _policyChanges.get(key);

                    if((null != list) && !list.isEmpty())
                    {
                        // This is only a capacity hint. For example, 3 values and a 10-character
                        // key give 3*20+10+100 = 170 characters, and the builder grows if that is
                        // too small.
                        final StringBuilder sb = new StringBuilder(list.size() * 20 + key.length() + 100);

                        // Each item is preceded by an XML comment naming the key and this class.
                        sb.append("<!-- ").append(key).append(" : ")
                          .append("Added by ").append(getClass().getSimpleName())
                          .append(" -->\n");
                        sb.append("<item name='").append(key).append("'>");

                        // The textlist wrapper is added only for several values. For example,
                        // createTool with ["false"] gives <item
                        // name='createTool'><text>false</text></item>, while AlwaysSetItems with
                        // two names gives <item
                        // name='AlwaysSetItems'><textlist><text>toolboxCatalogServer</text><text>toolboxCatalogDBName</text></textlist></item>.
                        if(1 < list.size())
                            sb.append("<textlist>");

                        for(String entry : list)
                            sb.append("<text>").append(entry).append("</text>");

                        if(1 < list.size())
                            sb.append("</textlist>");

                        sb.append("</item>\n");

                        _finest(method, "Appending DXL snippet : " + sb.toString());
                        // String.getBytes() encodes with the platform default charset.
                        fos.write(sb.toString().getBytes());
                    }
                }

                fos.flush();
                fos.close();

                _fine(method, "Creating widget setup file.");

                // createNewFile returns false when the marker already exists. Either IOException
                // branch below skips marker creation, so the policy step runs again next time, but
                // doSetup still continues.
                if(!widgetSetup.createNewFile())
                    _warning(method, "Unable to create widget setup file : " + widgetSetup.getAbsolutePath(), null);
            }
            catch(FileNotFoundException fnfe)
            { _warning(method, "Unable to append widget DXL items to " + extraSettingsDXL.getAbsolutePath(), fnfe); }
            catch(IOException ioe)
            { _warning(method, "Unable to write widget DXL items to " + extraSettingsDXL.getAbsolutePath(), ioe); }
        }

        // Any parse or I/O failure leaves site null, and the root-name check below turns that into
        // a return of RC_OK.
        Document site = null;
        FileInputStream siteIn = null;
        
        try
        {
            final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // These features turn off external general and parameter entities, external DTD
            // loading and entity expansion, so parsing does not pull in content referenced from
            // outside the file.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setExpandEntityReferences(false);
            final DocumentBuilder db = dbf.newDocumentBuilder();

            _fine(method, "Parsing update site file : " + _siteXml);

            siteIn = new FileInputStream(_siteXml);
            site = db.parse(siteIn);
        }
        catch(Exception e)
        { _warning(method, "Exception when trying to parse " + _SiteXmlName + " (" + _siteXml + ") file", e); site = null; }
        finally
        {
            // The stream is closed whether or not parsing succeeded, and an error while closing is
            // ignored.
            if(null != siteIn)
                try { siteIn.close(); } catch(IOException ioe) { }
        }

        final Element siteRoot = (null == site) ? null : site.getDocumentElement();

        final String expected = "site";
        // With no document the root name is the empty string, so the comparison below fails and
        // the widget is skipped.
        final String root = (null == siteRoot) ? "" : siteRoot.getNodeName();

        if(!expected.equals(root))
        {
            _warning(method, "Invalid root element name : " + root + " (expecting " + expected+ "). No widget will be created at this time.", null);

            return RC_OK;
        }

        sub_rc = _createWidget(siteRoot);

        if(RC_OK != sub_rc)
        {
            _error(method, "Unable to create widget in Widget Catalog", null);
            return sub_rc;
        }
        
        // The user list is shown before and after the drops, so both results end up in the FINE
        // log through _runDominoCommand.
        _runDominoCommand("show users");

        // Users that are not "root" are converted to canonical names and dropped from the server.
        // Names for which getCanonicalName returns null are skipped. term is called only when init
        // succeeded.
        final DominoUserManager dum = new DominoUserManager(3, true);
        
        if(dum.init())
        {
            final HashSet users = dum.getUsers();
            final Iterator iter = users.iterator();

            while(iter.hasNext())
            {
                String user = (String)iter.next();

                if(!"root".equals(user))
                {
                    user = dum.getCanonicalName(user);

                    if(null != user)
                        _runDominoCommand("drop \"" + user + "\"");
                }
            }

            dum.term();
        }

        _runDominoCommand("show users");

    }
    finally
    {
        // The catalog handle is released here rather than in _createWidget, because it stays open
        // from _setupWidgetCatalog through widget creation.
        DominoUtils.safeRecycle(_widgetDb);
        _widgetDb = null;

        _domSession.term();
            
        _exiting(method, "RC=" + sub_rc);
    }

        return sub_rc;
    }

    /**
     * Sends one console command and returns the server's reply text, or null if a NotesException
     * occurs; failures are only logged. Without a host, the target is the canonical server name
     * from the local Domino environment. With a host, it is the session's server name, falling
     * back to the environment name when that name is null.
     */
    private String _runDominoCommand(String cmd)
    {
        final String method = "_runDominoCommand";

        String ret = null;

    try
    {
        String server = _hostPort;

        if(null == server)
            server = DominoUtils.getServerNameFromDominoEnv().getCanonical();

        else
        {
            final DominoServerInfo dsi = _domSession.getServerInfo();

            if(null != dsi)
                server = dsi.getServerName();

            server = (null == server)
                     ? DominoUtils.getServerNameFromDominoEnv().getCanonical()
                     : server;
        }

        _finest(method, "Sending console command to server : " + server);
        
        ret = _domSession.getSession().sendConsoleCommand(server, cmd);

        _fine(method, "Results of Domino server command '" + cmd + "' = " + ret);
    }
    catch(NotesException ne)
    { _warning(method, "Unable to run Domino server command '" + cmd + "'", ne); }

        return ret;
    }

    /**
     * Replaces any widget document that has the main feature's title in the managed category with
     * a new one. The new document carries descriptive items and an attached extension.xml built
     * from site.xml. Returns RC_OK without creating anything when the root is null or has no
     * children.
     */
    private int _createWidget(Element siteRoot)
    {
        final String method = "_createWidget";
        _entering(method);

        if((null == siteRoot) || !siteRoot.hasChildNodes())
        {
            _info(method, "No site XML found. Can't create a widget at this time.");
            return RC_OK;
        }

    try
    {
        // open is tried only when the database is not already open; a false result from open is
        // treated the same as an exception.
        if(!_widgetDb.isOpen() && !_widgetDb.open())
        {
            _error(method, "Unable to open Widget Catalog db. Can't proceed.", null);
            return RC_INVALID_WIDGET_CATALOG;
        }
    }
    catch(NotesException ne)
    {
        _error(method, "Unable to open Widget Catalog db. Can't proceed.", ne);
        return RC_INVALID_WIDGET_CATALOG;
    }

        final List<UpdateFeature> featureList = new ArrayList<UpdateFeature>();

        _updateFeatureList(featureList, siteRoot);

        // Every <feature> element is added, even one without an id, so the list is empty only when
        // site.xml contains no <feature> elements at all.
        if(featureList.isEmpty())
        {
            _error(method, "No features found in site XML. Can't create a widget.", null);
            return RC_INVALID_SITE_XML_FILE_ERROR;
        }

        final HashMap<String,String> filter = new HashMap<String,String>();
        filter.put("Categories", _WidgetCategoryName);

        // The title comes from the main feature's display name. For example, features with ids
        // "org.example.a" and "toolfeature" make "toolfeature" the main feature and "tool" the
        // title.
        final UpdateFeature mainFeature = _findMainFeature(featureList);
        final String featureName = mainFeature.getFeatureName();
        final String title = featureName;

        filter.put("Title", title);

        lotus.domino.Document widgetDoc = null;
        File extFile = null;

    try
    {
        // The lookup matches on both Categories and Title. A match is force-removed, so at most
        // one widget per title is left after the new one is saved.
        widgetDoc = DominoUtils.searchDatabase(_widgetDb, _WidgetViewName, filter);

        if(null != widgetDoc)
        {
            _fine(method, "Widget " + title + " doc found. Trying to delete.");

            if(!widgetDoc.remove(true))
                _warning(method, "Unable to delete widget doc.", null);
        }

        widgetDoc = _widgetDb.createDocument();

        // A null result is turned into a NotesException so that the single catch below returns
        // RC_INVALID_WIDGET_DOC.
        if(null == widgetDoc)
            throw new NotesException();
        
        widgetDoc.replaceItemValue("Categories", _WidgetCategoryName);
        widgetDoc.replaceItemValue("Title", title);
        widgetDoc.replaceItemValue("Version", "1.1");
        widgetDoc.replaceItemValue("Form", "TOOL");
        widgetDoc.replaceItemValue("Type", "T");
        widgetDoc.replaceItemValue("Description", "Update site widget for " + title);

        final StringBuilder details = new StringBuilder(200);

        details.append("This widget will cause managed Notes clients to be updated\n");
        details.append("automatically whenever this Widget Catalog is replicated.\n\n");
        details.append("This widget will install / update to the following feature:\n");
        details.append(mainFeature.toString()).append("\n\n");
        // The generation time is stamped into Details, so the text differs on every run.
        details.append("This widget was automatically generated on " + new Date() + ".");

        widgetDoc.replaceItemValue("Details", details.toString());

        final String extensionField = "ToolAttach";
        final String extension = "extension";
        final String extensionExt = ".xml";

        // Chooses where to write the extension XML: first user.home/extension.xml, then
        // /local/notesdata/extension.xml, then a temporary file. A location is skipped when the
        // file already exists, because the finally block deletes this file afterwards, or when its
        // directory is not writable.
        try
        {
            String userhome = System.getProperty("user.home");

            // Without user.home, the parent becomes "~" followed by the user name, or just "~"
            // when that is also missing.
            if(null == userhome)
            {
                userhome = System.getProperty("user.name");
                userhome = (null == userhome) ? "~" : ("~" + userhome);
            }

            extFile = new File(userhome, extension + extensionExt);

            if(extFile.exists() || !extFile.getAbsoluteFile().getParentFile().canWrite())
            {
                _warning(method, "Default widget extension file (" + extFile.getAbsolutePath()  + ") exists (or can't be written).", null);
                extFile = new File("/local/notesdata/" + extension + extensionExt);
            }

            if(extFile.exists() || !extFile.getAbsoluteFile().getParentFile().canWrite())
            {
                _warning(method, "Secondary widget extension file (" + extFile.getAbsolutePath()  + ") exists (or can't be written).", null);
                // The temporary name carries a generated middle part, such as extension123.xml.
                // The rename below restores the plain name.
                extFile = File.createTempFile(extension, extensionExt);
                _fine(method, "Generating alternate widget extension file : " + extFile.getAbsolutePath());
            }
        }
        catch(IOException e)
        {
            _error(method, "Unable to create widget extension file. Can't proceed.", e);
            return RC_INVALID_WIDGET_DOC;
        }

        // Returns null only when no DocumentBuilder could be created. Transform errors inside it
        // are logged rather than reported.
        final Document widgetXml = _getWidgetXml(siteRoot, featureList);

        if(null == widgetXml)
        {
            _error(method, "There was a problem creating the widget XML. Can't proceed.", null);
            return RC_INVALID_WIDGET_DOC;
        }

        final StreamResult sr = new StreamResult(extFile);

        _toXml(widgetXml, sr);
            
        // The attachment should always be named extension.xml. A temporary file is renamed to that
        // name in the same directory, after any writable existing file with that name is deleted.
        // If the rename fails, the temporary name is kept and attached.
        if(!(extension + extensionExt).equals(extFile.getName()))
        {
            final File tmpFile = new File(extFile.getParent(), extension + extensionExt);

            if(tmpFile.exists() && tmpFile.canWrite())
                tmpFile.delete();

            if(!extFile.renameTo(tmpFile))
                _warning(method, "Unable to rename temporary widget extension file to " + tmpFile.getAbsolutePath(), null);
            else
                extFile = tmpFile;

            _finest(method, "Temporary widget extension file name : " + extFile.getAbsolutePath());
        }

        // The item is reused if the document already has one; otherwise a new rich text item is
        // created to hold the attachment.
        RichTextItem rti = (RichTextItem)widgetDoc.getFirstItem(extensionField);
            
        if(null == rti)
            rti = widgetDoc.createRichTextItem(extensionField);

        // Embeds the file as an attachment, under its own file name, into the ToolAttach item.
        rti.embedObject(EmbeddedObject.EMBED_ATTACHMENT, "", extFile.getAbsolutePath(), extFile.getName());

        widgetDoc.replaceItemValue("SavedFileName", extFile.getName());
        widgetDoc.replaceItemValue("OrigAttachInfo", extFile.getAbsolutePath());

        // Runs the form's formulas against the document, and validation failures are not raised as
        // errors. The result is ignored and the document is saved regardless.
        widgetDoc.computeWithForm(false, false);
        
        if(widgetDoc.save(true))
            _fine(method, "Widget doc was saved.");
        else
            _warning(method, "Unable to save widget doc.", null);
    }
    catch(NotesException ne)
    {
        _error(method, "Unable to create update widget : " + title, ne);
        return RC_INVALID_WIDGET_DOC;
    }
    finally
    {
        // Runs on success and failure alike: the document handle is recycled and the local
        // extension file is deleted, since its contents now live only in the attachment.
        DominoUtils.safeRecycle(widgetDoc);
        
        if((null != extFile) && extFile.exists() && !extFile.delete())
            _warning(method, "Unable to delete widget extension file : " + extFile.getAbsolutePath(), null);
    }

        _exiting(method);

        return RC_OK;
    }

    /**
     * Builds a webcontextConfiguration document with one palette item that points at _updateUrl.
     * The install manifest is built separately, serialized to text and stored as a CDATA section
     * under installManifest instead of as child elements. Returns null only when a builder cannot
     * be created.
     */
    private Document _getWidgetXml(Element siteRoot, List<UpdateFeature> featureList)
    {
        final String method = "_getWidgetXml";
        _entering(method);

        _finer(method, "Creating widget root XML");

        DocumentBuilder db = null;
        
        try
        {
            final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            db = dbf.newDocumentBuilder();
        }
        catch(Exception e)
        {
            _error(method, "Unable to create document builder for widget.", e);
            return null;
        }

        final Document widgetXml = db.newDocument();
        final Node widgetRoot = _addNode(widgetXml, "webcontextConfiguration",
                                         new String[] { "version" }, new String[] { "1.1" });
        // The current time in milliseconds goes into the id, so each generated widget gets a
        // different palette item id.
        final Node pallete = _addNode(widgetRoot, "palleteItem",
                                      new String[] { "id", "providerId", "title", "url" },
                                      new String[] { "update.site." + System.currentTimeMillis(),
                                                     "com.ibm.rcp.toolbox.prov.provider.ToolboxProvisioning",
                                                     "Managed Widget Update Site",
                                                     _updateUrl });
        _addNode(pallete, "preferences", new String[0], new String[0]);

        final Node data = _addNode(pallete, "data", new String[0], new String[0]);
        final Node manifest = _addNode(data, "installManifest", new String[0], new String[0]);

        _finer(method, "Creating install XML for CDATA section.");

        // This element belongs to widgetXml but is never attached to its tree; it exists only to
        // be serialized on its own into the CDATA text.
        final Node install = widgetXml.createElement("install");

        final UpdateFeature mainFeature = _findMainFeature(featureList);

        // name uses toString, for example "tool v1.0", while id uses the display name, for example
        // "tool".
        final Node installfeature = _addNode(install, "installfeature",
                                     new String[] { "required", "description", "id", "name", "version" },
                                     new String[] { "true",
                                                    "Plugin Update for " + mainFeature.getFeatureName(),
                                                    mainFeature.getFeatureName(),
                                                    mainFeature.toString(),
                                                    mainFeature.version
                                                  });
        
        final Node req = _addNode(installfeature, "requirements", new String[0], new String[0]);

        // Each feature from site.xml, including the main one, becomes a requirement with a perfect
        // version match.
        for(UpdateFeature feat : featureList)
            _addNode(req, "feature",
                     new String[] { "id", "match", "version" },
                     new String[] { feat.id, "perfect", feat.version });

        install.normalize();

        final StringWriter sw = new StringWriter();

        _toXml(install, new StreamResult(sw));

        String cdataString = sw.toString();
        final String xmlBegin = "<?xml";
        final String xmlEnd = "?>";

        // The transformer's output starts with an XML declaration. It is cut at the first "?>", so
        // "<?xml version=\"1.0\"?><install>..." becomes "<install>...".
        if(cdataString.startsWith(xmlBegin))
            cdataString = cdataString.substring(cdataString.indexOf(xmlEnd) + xmlEnd.length());

        _finer(method, "Creating CDATA section : " + cdataString);
        final Node cdata = widgetXml.createCDATASection(cdataString);

        _finer(method, "Adding XML to CDATA section.");
        manifest.appendChild(cdata);

        widgetXml.normalize();

        _exiting(method);

        return widgetXml;
    }

    /**
     * Serializes a node with an identity Transformer. A TransformerException is logged and not
     * rethrown, so callers cannot tell whether the output was complete.
     */
    private void _toXml(Node src, Result result)
    {
        final String method = "_toXml";
        _entering(method);

        Transformer tf = null;

        try
        {
            tf = TransformerFactory.newInstance().newTransformer();
            tf.transform(new DOMSource(src), result);
        }
        catch(TransformerException e)
        { _error(method, "Unable to transform node to XML : " + src.getNodeName(), e); }

        _exiting(method);
    }

    /**
     * Creates an element with the given attributes and appends it to parent, which may be a
     * Document or a node inside one. attrValues must be at least as long as attrNames. Returns
     * null only when no owning document can be found.
     */
    private Node _addNode(Node parent, String child, String[] attrNames, String[] attrValues)
    {
        final String method = "_addNode";
        _entering(method);

        _finer(method, "Creating element : " + child);

        Document doc = parent.getOwnerDocument();
            
        // A Document has no owner document, so the parent itself is used. This is how the first
        // call makes the new element the document's root.
        if((null == doc) && (Node.DOCUMENT_NODE == parent.getNodeType()))
            doc = (Document)parent;

        if(null == doc)
        {
            _error(method, "Unable to get the root document. Can't proceed.", null);
            return null;
        }

        final Element ret = doc.createElement(child);
        final int size = (null == attrNames) ? 0 : attrNames.length;

        for(int i = 0; i < size; i++)
        {
            _finest(method, "Creating attribute : " + attrNames[i] + " ==> " + attrValues[i]);
            ret.setAttribute(attrNames[i], attrValues[i]);
        }

        _finer(method, "Adding created element (" + child + ") to parent : " + parent.getNodeName());
        parent.appendChild(ret);

        _exiting(method);

        return ret;
    }

    /**
     * Returns the last feature whose id has no '.', and falls back to the last feature in the
     * list. The list must not be empty. Features with a null id count as neither support nor
     * ".ibm." features, so they can be chosen. For example, ids ["a.b", "tool", "c.d"] give
     * "tool", while ["a.b", "c.d"] give "c.d".
     */
    private UpdateFeature _findMainFeature(List<UpdateFeature> featureList)
    {
        final String method = "_findMainFeature";
        _entering(method);

        UpdateFeature ret = null;

        for(UpdateFeature feat : featureList)
        {
            // Any id containing ".ibm." also contains '.', so in practice only the support test
            // decides which features are skipped.
            if(feat.isSupportFeature() || feat.isIBMFeature())
                continue;

            ret = feat;
        }

        if(null == ret)
        {
            _info(method, "Did not find nonIBM or nonSupport feature, will use last feature on the feature list");
            ret = featureList.get(featureList.size() - 1);
        }

        _exiting(method, ret);

        return ret;
    }

    private void _updateFeatureList(List<UpdateFeature> featureList, Element siteRoot)
    {
        final String method = "_updateFeatureList";
        _entering(method);

        // getElementsByTagName returns matching descendants at any depth, in document order.
        final NodeList features = siteRoot.getElementsByTagName("feature");
        final int numFeatures = (null == features) ? 0 : features.getLength();

        for(int i = 0; i < numFeatures; i++)
        {
            final UpdateFeature uf = new UpdateFeature(features.item(i));
            _finer(method, "Adding feature " + uf + " (" + uf.getFeatureName() + ") to list.");
            featureList.add(uf);
        }

        _exiting(method);
    }

    /**
     * Edits the desktop policy settings document in the names database so that clients use this
     * catalog. Every item write also goes into _policyChanges, which doSetup turns into DXL.
     * Returns RC_INVALID_DOMINO_NAB when the document is missing or cannot be written, and
     * RC_INVALID_IP_CONFIG when no local address can be found.
     */
    private int _setupWidgetPolicy()
    {
        final String method = "_setupWidgetPolicy";
        _entering(method);

        final Database namesDb = _domSession.getNamesDatabase();

        if(null == namesDb)
        {
            _error(method, "Unable to open NAB. Can't setup policy.", null);
            return RC_INVALID_DOMINO_NAB;
        }

        final HashMap<String,String> filter = new HashMap<String,String>();
        filter.put("Form", _DesktopPolicyFormName);
        filter.put("Type", _DesktopPolicyFormName);

        lotus.domino.Document policyDoc = null;

    try
    {
        try
        {
            policyDoc = DominoUtils.searchDatabase(namesDb, _PolicySettingsViewName, filter);
            
            // A missing document is turned into a NotesException so the lookup has a single error
            // path.
            if(null == policyDoc)
                throw new NotesException();
        }
        catch(NotesException e)
        {
            _error(method, "Unable to find policy settings in NAB.", e);
            return RC_INVALID_DOMINO_NAB;
        }
        catch(Exception e)
        {
            _error(method, "Unable to find policy settings in NAB.", e);
            return RC_INVALID_DOMINO_NAB;
        }

        // Need to find the server hostname for the policy update
        String host = null;

        if(null != _hostPort)
        {
            // Keeps only the host part of host:port. For example, "dom1:1234" gives "dom1", and
            // "dom1" stays as it is.
            int ndx = _hostPort.indexOf(':');
            host = (-1 < ndx) ? _hostPort.substring(0, ndx) : _hostPort;
        }

        // Loopback names and a missing host are replaced with this machine's IP address, so the
        // policy does not store a loopback name.
        if((null == host) || "localhost".equals(host) || "127.0.0.1".equals(host))
        {
            try
            { host = InetAddress.getLocalHost().getHostAddress(); }
            catch(UnknownHostException e)
            {
                _error(method, "Unable to get server address.", e);
                return RC_INVALID_IP_CONFIG;
            }
        }

        _finer(method, "Domino host name : " + host);

        // _widgetName is non-null here because doSetup calls this method only after
        // _setupWidgetCatalog has succeeded.
        _updatePolicySetting(policyDoc, "toolboxCatalogServer", host, HowToApplyProfileSetting.SetValueWheneverModified, false, false);
        _updatePolicySetting(policyDoc, "toolboxCatalogDBName", _widgetName, HowToApplyProfileSetting.SetValueWheneverModified, false, false);
        _updatePolicySetting(policyDoc, "catalogCategoriesToInstall", _WidgetCategoryName, HowToApplyProfileSetting.SetValueAndPreventChanges, false, false);
        _updatePolicySetting(policyDoc, "toolboxcreateLocalReplica", "true", HowToApplyProfileSetting.SetValueAndPreventChanges, false, false);
        _updatePolicySetting(policyDoc, "toolboxenableRecognizers", "true", HowToApplyProfileSetting.SetValueAndPreventChanges, false, false);
        _updatePolicySetting(policyDoc, "toolboxvisible", "false", HowToApplyProfileSetting.SetInitialValue, false, false);

        // These plain replacements write only the value item, without the $HA, $IP or $PO
        // companions or the mode lists that _updatePolicySetting adds.
        _replacePolicySetting(policyDoc, "createTool", "false");

        _replacePolicySetting(policyDoc, "createToolProviderIDs", "com.ibm.rcp.toolbox.google.provider.internal.GooglePalleteProvider,com.ibm.rcp.toolbox.web.provider.WebServicesPalleteProvider,com.ibm.rcp.toolbox.feeds.FeedPalleteProvider,com.ibm.notes.toolbox.provider.NotesViewPalleteProvider,com.ibm.rcp.toolbox.prov.provider.ToolboxProvisioning");
        _replacePolicySetting(policyDoc, "toolboxrestrictProviderIDs", "false");
        _replacePolicySetting(policyDoc, "toolboxinstallProviderIDs", "com.ibm.rcp.toolbox.google.provider.internal.GooglePalleteProvider,com.ibm.rcp.toolbox.web.provider.WebServicesPalleteProvider,com.ibm.rcp.toolbox.feeds.FeedPalleteProvider,com.ibm.notes.toolbox.provider.NotesViewPalleteProvider,com.ibm.rcp.toolbox.prov.provider.ToolboxProvisioning");
        _replacePolicySetting(policyDoc, "toolboxspecifyExtPtIDs", "false");
        _replacePolicySetting(policyDoc, "toolboxdynamicExtPtIDs", "org.eclipse.ui.popupMenus,com.ibm.rcp.content.contentTypes,com.ibm.rcp.annotation.regex.regexTypes,com.ibm.rcp.ui.shelfViews,org.eclipse.ui.views,org.eclipse.ui.viewActions,com.ibm.rcp.textanalyzer2.Dictionaries,com.ibm.rcp.search.engines.searchEngines,com.ibm.rcp.search.ui.searchBarSets");
        _replacePolicySetting(policyDoc, "toolboxcreateAction", "true");
        _replacePolicySetting(policyDoc, "toolboxcreateRecognizer", "true");
        _replacePolicySetting(policyDoc, "toolboxEnableDefaultRecognizers", "true");

        _replacePolicySetting(policyDoc, "toolboxsendAsEmail", "true");
        _replacePolicySetting(policyDoc, "toolboxinstallFromOther", "true");
        _replacePolicySetting(policyDoc, "toolboxinstallFromCatalog", "true");
        _replacePolicySetting(policyDoc, "toolboxpublishToCatalog", "true");

        // This is stored as a numeric item. Its change-list entry records the string "0".
        _replacePolicySetting(policyDoc, "$PlcyDsktp_Custom", new Integer(0).intValue());

        // Each setting name is appended once to the $qual_006 list item, and each append is also
        // recorded in the change list under that key.
        _addToExisting(policyDoc, "com.ibm.rcp.toolbox.admin", "$qual_006");
        _addToExisting(policyDoc, "toolboxCatalogServer", "$qual_006");
        _addToExisting(policyDoc, "toolboxCatalogDBName", "$qual_006");
        _addToExisting(policyDoc, "catalogCategoriesToInstall", "$qual_006");

        _addToExisting(policyDoc, "toolboxreplicationPeriod", "$qual_006");
        _addToExisting(policyDoc, "toolboxcreateLocalReplica", "$qual_006");
        _addToExisting(policyDoc, "toolboxenableRecognizers", "$qual_006");
        _addToExisting(policyDoc, "toolboxvisible", "$qual_006");

        _addToExisting(policyDoc, "createTool", "$qual_006");
        _addToExisting(policyDoc, "createToolProviderIDs", "$qual_006");
        _addToExisting(policyDoc, "toolboxrestrictProviderIDs", "$qual_006");
        _addToExisting(policyDoc, "toolboxinstallProviderIDs", "$qual_006");
        _addToExisting(policyDoc, "toolboxspecifyExtPtIDs", "$qual_006");
        _addToExisting(policyDoc, "toolboxdynamicExtPtIDs", "$qual_006");
        _addToExisting(policyDoc, "toolboxcreateAction", "$qual_006");
        _addToExisting(policyDoc, "toolboxcreateRecognizer", "$qual_006");
        _addToExisting(policyDoc, "toolboxsendAsEmail", "$qual_006");
        _addToExisting(policyDoc, "toolboxinstallFromOther", "$qual_006");
        _addToExisting(policyDoc, "toolboxinstallFromCatalog", "$qual_006");
        _addToExisting(policyDoc, "toolboxpublishToCatalog", "$qual_006");
        _addToExisting(policyDoc, "toolboxEnableDefaultRecognizers", "$qual_006");

        // The document is saved, then signed, then saved again. Only the second save's result is
        // checked.
        policyDoc.save();
        policyDoc.sign();

        if(policyDoc.save(true))
            _fine(method, "Saved policy settings successfully.");
        else
            _warning(method, "Unable to save policy settings. Automatic updates may not work correctly.", null);
    }
    catch(NotesException e)
    {
        _error(method, "Unable to set / save policy settings in NAB.", e);
        return RC_INVALID_DOMINO_NAB;
    }
    finally
    {
        // Both the policy document and the names database are recycled here on every path,
        // including the early returns inside the try block.
        DominoUtils.safeRecycle(policyDoc);
        DominoUtils.safeRecycle(namesDb);
    }

        _exiting(method, "Policy settings update finished.");
        
        return RC_OK;
    }

    /**
     * Writes a setting's value along with its companion items. For example, toolboxvisible with
     * SetInitialValue writes toolboxvisible="false" and toolboxvisible$HA="3", adds
     * "toolboxvisible" to $PolicySetOnceUnstripped and $PolicyHTASetOnceItems, and sets $IP and
     * $PO to "" because both flags are false.
     */
    private void _updatePolicySetting(lotus.domino.Document policyDoc,
                                      String setting, String value,
                                      HowToApplyProfileSetting profileSetting,
                                      boolean inherit, boolean enforce) throws NotesException
    {
        final String method = "_updatePolicySetting";
        _entering(method);

        _finest(method, "Setting policy setting : " + setting + " ==> " + value);

        _replacePolicySetting(policyDoc, setting, value);

        if(null != profileSetting)
        {
            // The mode's code goes into <setting>$HA, and the setting's name is added to the list
            // items tied to that mode.
            _replacePolicySetting(policyDoc, setting.concat("$HA"), profileSetting.getSetting());

            String[] policyListFields = new String[0];

            switch(profileSetting)
            {
                case DontSetValue:
                        policyListFields = new String[] { "$DontChangeItems" };
                        break;

                case SetValueAndPreventChanges:
                        policyListFields = new String[] { "$DPLocked", "$DPLockedUnstripped" };
                        break;

                case SetInitialValue:
                        policyListFields = new String[] { "$PolicySetOnceUnstripped", "$PolicyHTASetOnceItems" };
                        break;

                case SetValueWheneverModified:
                        policyListFields = new String[] { "AlwaysSetItems" };
                        break;

                default:
                        // Nothing to do
            }

            for(String policyListField : policyListFields)
                _addToExisting(policyDoc, setting, policyListField);
        }

        // $IP and $PO are always written, with "1" when the flag is true and an empty string when
        // it is false. A true flag also adds the setting's name to the list item named next.
        _replacePolicySetting(policyDoc, setting.concat("$IP"), inherit ? "1" : "");

        if(inherit)
            _addToExisting(policyDoc, setting, "$PolicyPOItems");

        _replacePolicySetting(policyDoc, setting.concat("$PO"), enforce ? "1" : "");

        if(enforce)
            _addToExisting(policyDoc, setting, "$PolicyIFPItems");

        _exiting(method);
    }

    /**
     * Appends fieldToAdd to the multi-value item listField unless it is already present, then
     * writes the whole list back. The pair is recorded in _policyChanges even when the item
     * already held the value.
     */
    private void _addToExisting(lotus.domino.Document doc, String fieldToAdd, String listField) throws NotesException
    {
        final String method = "_addToExisting";
        _entering(method);

        _finer(method, "Adding " + fieldToAdd + " to " + listField);

        _addToPolicyChangeList(fieldToAdd, listField);
        final Vector values = doc.getItemValue(listField);

        if(!values.contains(fieldToAdd))
            values.add(fieldToAdd);

        doc.replaceItemValue(listField, values);

        _exiting(method, values);
    }

    /**
     * The numeric overload records the value as its decimal string, because the change list holds
     * only strings.
     */
    private void _replacePolicySetting(lotus.domino.Document policyDoc,
                                       String setting, int value) throws NotesException
    {
        _addToPolicyChangeList(Integer.toString(value), setting);
        policyDoc.replaceItemValue(setting, value);
    }

    private void _replacePolicySetting(lotus.domino.Document policyDoc,
                                       String setting, String value) throws NotesException
    {
        _addToPolicyChangeList(value, setting);
        policyDoc.replaceItemValue(setting, value);
    }

    /**
     * fieldToAdd is the value and listField is the key, matching the item name in the DXL output.
     * Duplicate values are ignored. The put is needed only for a new key, because an existing list
     * is changed in place.
     */
    private void _addToPolicyChangeList(String fieldToAdd, String listField)
    {
        List<String> fields = _policyChanges.get(listField);
        fields = (null == fields) ? new ArrayList<String>() : fields;

        if(!fields.contains(fieldToAdd))
            fields.add(fieldToAdd);

        _policyChanges.put(listField, fields);
    }

    /**
     * Makes _widgetDb refer to an existing or newly created catalog. It first opens the database
     * by name; if that fails, it signs the template and creates the catalog from it, on the named
     * server when a host was given and locally otherwise. Returns RC_INVALID_WIDGET_CATALOG or
     * RC_INVALID_WIDGET_TEMPLATE on failure.
     */
    private int _setupWidgetCatalog()
    {
        final String method = "_setupWidgetCatalog";
        _entering(method);

    try
    {
        _cacheWidgetInfo();

        // A null name means _cacheWidgetInfo found no template or could not read its file name; it
        // has already logged which of the two happened.
        if(null == _widgetName)
        {
            _error(method, "Unable to figure out Widget Catalog name. Can't proceed.", null);
            return RC_INVALID_WIDGET_CATALOG;
        }

        try
        { _widgetDb = _domSession.getDbDirectory().openDatabase(_widgetName); }
        catch(NotesException ne)
        { }

        if(null == _widgetDb)
        {
            _fine(method, "Widget Catalog db doesn't exist. Creating.");

            // Sign the template through the native library before creating the catalog from it
            (new DominoNative()).signDatabase(
                (null == _logger) ? Logger.getLogger(NotesManagedClientSetup.class.getCanonicalName()) : _logger,
                _widgetTemplName);

            try
            {
                if(!_widgetT.isOpen() && !_widgetT.open())
                {
                    _error(method, "Unable to open template. Can't proceed.", null);
                    return RC_INVALID_WIDGET_TEMPLATE;
                }
                
                // The server stays null when no host was given, which makes createFromTemplate
                // create the database locally.
                String server = null;

                if(null != _hostPort)
                {
                    final DominoServerInfo dsi = _domSession.getServerInfo();
                    server = (null == dsi) ? null : dsi.getServerName();

                    if(null == server)
                        server = DominoUtils.getServerNameFromDominoEnv().getCanonical();
                }

                // The final true makes the new catalog inherit future design changes from the
                // template.
                _widgetDb = _widgetT.createFromTemplate(server, _widgetName, true);
            }
            catch(NotesException ne)
            {
                _error(method, "Unable to create Widget Catalog. Can't proceed.", ne);
                return RC_INVALID_WIDGET_CATALOG;
            }
        }
        
        if(null == _widgetDb)
        {
            _error(method, "Unable to create Widget Catalog. Can't proceed.", null);
            return RC_INVALID_WIDGET_CATALOG;
        }

        _fine(method, "Widget Catalog has been setup.");
    }
    finally
    {
        DominoUtils.safeRecycle(_widgetT);
        _widgetT = null;
        
        _exiting(method);
    }

        return RC_OK;
    }

    /**
     * Finds the catalog template and derives the catalog file name from it. After the first
     * success it returns at once. On failure it logs the error and leaves _widgetName null for the
     * caller to check.
     */
    private void _cacheWidgetInfo()
    {
        if(null != _widgetName)
            return;

        final String method = "_cacheWidgetInfo";

        if(null == _widgetT)
            _widgetT = DominoUtils.findTemplate(_domSession.getDbDirectory(), _WidgetTemplateName1);

        if(null == _widgetT)
            _widgetT = DominoUtils.findTemplate(_domSession.getDbDirectory(), _WidgetTemplateName2);

        if(null == _widgetT)
        {
            _error(method, "Unable to find Widget Catalog template. Can't proceed.", null);
            return;
        }

        try
        { _widgetTemplName = _widgetT.getFileName(); }
        catch(NotesException ne)
        {
            _error(method, "Unable to get Widget Catalog template name. Can't proceed.", ne);
            return;
        }

        String widgetName = _widgetTemplName;

        _finer(method, "Widget Catalog template name : " + _widgetTemplName);

        final String templExt = ".ntf";

        // Swaps the template extension for a database one. For example, "widgets.ntf" gives
        // "widgets.nsf", "widgets" gives "widgets.nsf", and "widgets.nsf" stays as it is.
        if(widgetName.endsWith(templExt))
            widgetName = widgetName.substring(0, widgetName.length() - templExt.length());

        final String dbExt = ".nsf";

        if(!widgetName.endsWith(dbExt))
            widgetName = widgetName.concat(dbExt);
        
        _exiting(method, "Widget Catalog database name : " + widgetName);
        
        _widgetName = widgetName;
    }
    
    /**
     * Reads -site, -url, -host, -port, -user and -pass. It exits with RC_INVALID_USAGE after
     * printing usage when parsing fails, the port is not an integer, or only one of user and
     * password is given. Otherwise it runs doSetup and exits with its code. The instance gets a
     * null logger, so log output goes to standard output.
     */
    public static void main(String[] args)
    {
        String siteXml     = null;
        String updateUrl   = null;
        String hostPort    = null;
        String user        = null;
        String pw          = null;

        final ProgramArgs pArgs = new ProgramArgs();

        pArgs.addArgDescs(new ArgDesc[] {
                      new ArgDesc(_ARG_SITE, 4) { public String[] getMessage(int messageType, String argValue) {
                      switch(messageType)
                      {
                          case ProgramArgs.Usage: return(new String[] {
                              "  " + this.toString() + " (optional)",
                              "\twhere the specified arg is the location in which to start looking for an update site XML file",
                              "\t\tNote that sub-directories will be searched if necessary",
                              "\t\tIf not specified, the update site XML will be searched for beginning in the current directory"
                          });
                      }

                      return(super.getMessage(messageType, argValue));
        }},
                      new ArgDesc(_ARG_URL, 4) { public String[] getMessage(int messageType, String argValue) {
                      switch(messageType)
                      {
                          case ProgramArgs.Usage: return(new String[] {
                              "  " + this.toString() + " (optional)",
                              "\twhere the specified arg is the URL of the update site"
                          });
                      }

                      return(super.getMessage(messageType, argValue));
        }},
                      new ArgDesc(_ARG_HOST, 4) { public String[] getMessage(int messageType, String argValue) {
                      switch(messageType)
                      {
                          case ProgramArgs.Usage: return(new String[] {
                              "  " + this.toString() + " (optional)",
                              "\twhere the specified arg is the location of the Domino server",
                              "\t\tNote that the Domino server's DIIOP port could be specified by appending ':' and the port",
                              "\t\tIf not specified, a default Domino environment (i.e. server is localhost with default DIIOP port) is assumed"
                          });
                      }

                      return(super.getMessage(messageType, argValue));
        }},
                      new ArgDesc(_ARG_PORT, 1028) { public String[] getMessage(int messageType, String argValue) {
                      switch(messageType)
                      {
                          case ProgramArgs.Usage: return(new String[] {
                              "  " + this.toString() + " (optional)",
                              "\twhere the specified arg is the DIIOP port of the Domino server",
                              "\t\tThis overrides any port that might be specified with " + _ARG_HOST,
                              "\t\tIf not specified, the default DIIOP port is assumed (unless port specified in " + _ARG_HOST + " option)"
                          });
                      }

                      return(super.getMessage(messageType, argValue));
        }},
                      new ArgDesc(_ARG_USER, 4) { public String[] getMessage(int messageType, String argValue) {
                      switch(messageType)
                      {
                          case ProgramArgs.Usage: return(new String[] {
                              "  " + this.toString(),
                              "\twhere the specified arg is a user having valid credentials to setup a managed client environment",
                              "\t\tThis option must be specified if " + _ARG_PASS + " is used"
                          });
                      }

                      return(super.getMessage(messageType, argValue));
        }},
                      new ArgDesc(_ARG_PASS, 4) { public String[] getMessage(int messageType, String argValue) {
                      switch(messageType)
                      {
                          case ProgramArgs.Usage: return(new String[] {
                              "  " + this.toString(),
                              "\twhere the specified arg is the user's password (if " + _ARG_USER + " specified)",
                              "\t\tThis option must be specified if " + _ARG_USER + " is used"
                          });
                      }

                      return(super.getMessage(messageType, argValue));
        }}});

        pArgs.parse(args);

        if(!pArgs.parsedOK())
        {
            _PrintUsage(pArgs);
            System.exit(RC_INVALID_USAGE);
        }

        siteXml    = pArgs.getArg(_ARG_SITE, null);
        updateUrl  = pArgs.getArg(_ARG_URL, null);
        hostPort   = pArgs.getArg(_ARG_HOST, null);

        final String port = pArgs.getArg(_ARG_PORT, null);

        if(null != port)
        {
            try
            {
                // The parse only checks that the port is numeric; the value itself is not used.
                // Any failure in this block prints usage and exits.
                Integer.parseInt(port);
		if(null == hostPort)
		{
			hostPort = "localhost";
		}
                // The port replaces any port already in the host value. For example, "dom1:1111"
                // with port 2222 gives "dom1:2222", "dom1" gives "dom1:2222", and no host gives
                // "localhost:2222".
                int ndx = hostPort.indexOf(':');
                hostPort = (-1 < ndx) ? hostPort.substring(0, ndx+1).concat(port) : hostPort.concat(":").concat(port);
            }
            catch(Exception e)
            {
                _PrintUsage(pArgs);
                System.exit(RC_INVALID_USAGE);
            }
        }

        user = pArgs.getArg(_ARG_USER, null);
        pw   = pArgs.getArg(_ARG_PASS, null);

        // The user and password options must be given together or not at all; these two checks
        // reject either one on its own.
        if((null == user) && (null != pw))
        {
            _PrintUsage(pArgs);
            System.exit(RC_INVALID_USAGE);
        }

        if((null != user) && (null == pw))
        {
            _PrintUsage(pArgs);
            System.exit(RC_INVALID_USAGE);
        }

        // A -site value is searched recursively as a starting point. When nothing is found it
        // becomes null and doSetup falls back to "site.xml". Without -site no search is done,
        // unlike the no-argument constructor, which searches _BaseDir.
        siteXml = (null != siteXml) ? _GetDefaultSiteXml(new File(siteXml)) : siteXml;

        final NotesManagedClientSetup setup = new NotesManagedClientSetup(siteXml, updateUrl, hostPort, user, pw, null);

        System.exit(setup.doSetup());
    }

    private static void _PrintUsage(ProgramArgs pArgs)
    {
        pArgs.usage();
    }

    /**
     * Depth-first search that returns the absolute path of the first file named site.xml, or null.
     * A start path already named site.xml is returned without checking that it is a file.
     * listFiles returns null for a non-directory or an I/O error, and its order is not specified,
     * so the match found among several candidates depends on that order.
     */
    private static String _GetDefaultSiteXml(File dir)
    {
        if(null == dir)
            return null;

        if(dir.getName().equals(_SiteXmlName))
            return dir.getAbsolutePath();

        final File[] files = dir.listFiles();

        if(null == files)
            return null;

        for(File file : files)
        {
            if(file.isFile() && file.getName().equals(_SiteXmlName))
                return file.getAbsolutePath();

            // The search goes into a subdirectory as soon as it is met, so a site.xml deeper in an
            // earlier directory can win over one listed later in the current directory.
            if(file.isDirectory())
            {
                final String ret = _GetDefaultSiteXml(file);

                if(null != ret)
                    return ret;
            }
        }

        return null;
    }

    /**
     * Id and version read from one <feature> element's attributes. An element without an id
     * attribute gives an invalid feature whose id and version are both null.
     */
    class UpdateFeature
    {
        String id;
        String version;

        UpdateFeature(Node featureNode)
        {
            final NamedNodeMap attrs = featureNode.getAttributes();

            if(null == attrs)
                return;

            Node val = attrs.getNamedItem("id");

            // Without an id the version is not read either, so an invalid feature never has a
            // version.
            if(null == val)
                return;

            id = val.getNodeValue();

            val = attrs.getNamedItem("version");

            if(null != val)
                version = val.getNodeValue();
        }

        /**
         * For example, id "tool" with version "1.0" gives "tool v1.0". A missing or blank version
         * gives just "tool", and a feature without an id gives "Invalid Feature".
         */
        public String toString()
        {
            if(!isValid())
                return "Invalid Feature";

            String ret = id;

            if((null != version) && (0 != version.trim().length()))
                ret += " v" + version;

            return ret;
        }

        /**
         * Strips a trailing "feature" or "Feature", then surrounding spaces, then one trailing
         * dot. For example, "org.example.feature" gives "org.example", "MyFeature" gives "My", and
         * an id without those endings is returned unchanged.
         */
        String getFeatureName()
        {
            if(!isValid())
                return "Invalid";

            String ret = id;

            // These are known suffixes to remove in terms of generating a display
            // name for the feature from the feature id.
            if(ret.endsWith("feature") || ret.endsWith("Feature"))
                ret = ret.substring(0, ret.length() - "feature".length()).trim();

            if(ret.endsWith("."))
                ret = ret.substring(0, ret.length()-1);

            return ret;
        }

        boolean isValid()                  { return(null != id);                    }
        /**
         * True when the id contains ".ibm.". Any such id also contains '.', so isSupportFeature is
         * true for it as well.
         */
        boolean isIBMFeature()             { return((null == id) ? false : (-1 < id.indexOf(".ibm.")));   }
        /**
         * Any '.' anywhere in the id counts, so ids such as "org.example.tool" are treated as
         * support features.
         */
        boolean isSupportFeature()         { return((null == id) ? false : (-1 < id.indexOf('.')));      }
    }

    /**
     * Each constant carries the code that _updatePolicySetting writes into <setting>$HA. The
     * switch there maps each constant to the list items that receive the setting's name.
     */
    enum HowToApplyProfileSetting
    {
        DontSetValue("1"),
        SetValueAndPreventChanges("2"),
        SetInitialValue("3"),
        SetValueWheneverModified("5");

        final String _setting;

        HowToApplyProfileSetting(String setting)
        { _setting = setting; }

        public String getSetting()
        { return _setting; }
    }
    
    /**
     * Entry and exit tracing is logged at FINEST, so it appears only when the logger is set to
     * that level. Without a logger it is always printed.
     */
    private void _entering(String method)
    { _log(Level.FINEST, method, "Entering " + method, null); }
    
    private void _exiting(String method)
    { _exiting(method, null); }
    
    private void _exiting(String method, Object results)
    {
        // A null result adds nothing to the message; any other object is appended using its
        // toString.
        final String result = (null == results) ? "" : (" - result = " + results.toString());
        _log(Level.FINEST, method, "Exiting " + method + result, null);
    }
    private void _info(String method, String msg)    { _log(Level.INFO, method, msg, null);    }
    private void _fine(String method, String msg)    { _log(Level.FINE, method, msg, null);    }
    private void _finer(String method, String msg)   { _log(Level.FINER, method, msg, null);   }
    private void _finest(String method, String msg)  { _log(Level.FINEST, method, msg, null);  }
    private void _warning(String method, String msg, Throwable t) { _log(Level.WARNING, method, msg, t); }
    private void _error(String method, String msg, Throwable t) { _log(Level.SEVERE, method, msg, t);  }

    /**
     * Without a logger, each message is printed to standard output with the date, level name and
     * method, and any throwable's stack trace goes to standard error. With a logger, logp records
     * this class's canonical name and the method as the source.
     */
    private void _log(Level l, String method, String msg, Throwable t)
    {
        if(null == _logger)
        {
            System.out.println(new Date() + " : " + l.getLocalizedName() + " : " + method + " : " + msg);
            
            if(null != t)
                t.printStackTrace();
        }
        else _logger.logp(l, getClass().getCanonicalName(), method, msg, t);
    }
}
