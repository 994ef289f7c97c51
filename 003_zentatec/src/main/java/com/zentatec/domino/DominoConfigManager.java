/*
 * Keeps a Domino server's notes.ini entries, its Server and Server Configuration documents, and
 * several related databases in line with a global email setup and a mask of option bits. init()
 * opens both documents once, and they stay open as state shared by every synch method until term()
 * recycles them. Most edits to them go through putItemValue, which applies per-field overrides,
 * skips values that already match and marks the owning document dirty; saveServerConfigDocuments
 * then writes only dirty documents. synchSetup runs the per-area steps in a fixed order, and
 * several steps then issue task commands and poll processes and local ports until the task reaches
 * the wanted state. Changes that need a full server restart only set a flag, which callers read
 * through isDominoRestartRequired.
 */
package com.zentatec.domino;

import com.zentatec.logging.FX;
import com.zentatec.uniconf.LanguageCodeMapping;
import com.zentatec.uniconf.ZentatecLocale;
import com.zentatec.uniconf.UniConfEthConfig;
import com.zentatec.uniconf.UniConfGlobalEmailSetup;
import com.zentatec.utils.Convert;
import com.zentatec.utils.DelimitedList;
import com.zentatec.utils.DirectorySnapshot;
import com.zentatec.utils.FileUtils;
import com.zentatec.utils.ObjectFilter;
import com.zentatec.utils.ProcessChecker;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import lotus.domino.ACLEntry;
import lotus.domino.Database;
import lotus.domino.DateTime;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.Form;
import lotus.domino.Item;
import lotus.domino.NotesException;
import lotus.domino.View;

/**
 * Synchronizes the Domino server configuration (notes.ini, the Server and
 * Server Configuration documents and related databases) with the global
 * email setup.
 */
public
class DominoConfigManager
    extends DominoSession
{
    // Static Members
    private static Logger logger = Logger.getLogger("com.zentatec.domino.DominoConfigManager");


    // Instance Members
    private DominoServerInfo dsi;
    /**
     * Server document opened by openServerConfigDocuments and shared by all synch methods.
     * putItemValue compares documents by identity against this field to choose the override map
     * and the dirty flag, so a different Document object for the same note gets neither.
     */
    private Document serversDoc;
    /**
     * Set by putItemValue whenever it writes serversDoc, and cleared only after a successful save,
     * so a failed save leaves it set and the next saveServerConfigDocuments tries again.
     * synchMailLoggingSetup also reads it to decide whether the router must reload its
     * configuration.
     */
    private boolean serversDocModified;
    /**
     * Server Configuration document, the counterpart of serversDoc; putItemValue matches it by
     * identity to pick serverConfigDocOverrides and to set serverConfigDocModified.
     */
    private Document serverConfigDoc;
    /**
     * Dirty flag for serverConfigDoc, with the same set-on-write and clear-on-successful-save rule
     * as serversDocModified.
     */
    private boolean serverConfigDocModified;
    /**
     * Written to HTTP_AuthView by synchWebmailSetup when the webmail service is enabled.
     */
    private static final String desiredHTTPAuthView = "($Users)";
    /**
     * Absolute path of the servlet properties file that checkServletProperties reads line by line
     * and rewrites when a required property is added or changed.
     */
    private static final String dominoServletPropertiesFile = "/local/notesdata/servlets.properties";
    /**
     * Set to true by the transactional logging and DAOS steps when they change something; nothing
     * in this class ever sets it back to false, so it stays true for the life of the instance.
     */
    private boolean dominoRestartRequired;
    /**
     * Guards verifyDirectoryProfile so it runs at most once per instance, on the first synchSetup
     * call.
     */
    private boolean verifiedDirectoryProfile;


    /**
     * The constant handed to the superclass is defined outside this class. The object is not
     * usable until init() has also succeeded, because both configuration documents are only opened
     * there.
     */
    public
    DominoConfigManager(DominoUserInfo dui)
    {
        super(dui, COMMON_ACTION_OPEN_NAMES_DB);
    }


    /**
     * Builds a fresh DominoUserInfo and delegates to the other constructor; init() is still
     * required afterwards.
     */
    public
    DominoConfigManager()
    {
        this(new DominoUserInfo());
    }


    public String
    toString()
    {
        // dsi is null until init() runs, so before that this prints "DominoConfigManager:null".
        return "DominoConfigManager:" + dsi;
    }


    /**
     * Called to initialize the DominoConfigManager.  Should be called before
     * any other calls are made.
     *
     * @param dsi The DominoServerInfo on which to operate.
     *
     * @return true if the initialization was successful, false if not.
     */
    public boolean
    init(DominoServerInfo dsi)
    {
        // Stops before touching dsi or the documents if the session could not be set up; in that
        // case both document fields stay null.
        if (!super.init()) {
            return false;
        }
        this.dsi = dsi;
        // Returns false if either document is missing, but a document that was found stays open
        // and must still be released through term().
        return openServerConfigDocuments();
    }


    /**
     * Releases the Server and Server Configuration documents and terminates
     * the session.
     */
    public void
    term()
    {
        // Each handle is recycled and then nulled, so a repeated term() does not pass an already
        // recycled handle again.
        DominoUtils.safeRecycle(serversDoc);
        serversDoc = null;
        DominoUtils.safeRecycle(serverConfigDoc);
        serverConfigDoc = null;
        super.term();
    }


    // Member methods for synchSetup()
    private HashMap serversDocOverrides = new HashMap();
    /**
     * Per-field overrides keyed by item name, filled by modifyOverride and read by putItemValue. A
     * value of "!NO_CHANGE!" blocks all writes to that item; any other value replaces what the
     * synch code would write, converted to the item's type.
     */
    private HashMap serverConfigDocOverrides = new HashMap();
    /**
     * One bit per area or feature. Every isXxx() test below masks options with one bit, and
     * because options starts as ~0L, every area is on until setOptions clears its bit.
     */
    public static final long OPT_SynchNetInterfaces = 1L << 0;
    public static final long OPT_SynchTranslog = 1L << 1;
    public static final long OPT_SynchLDAP = 1L << 2;
    public static final long OPT_SynchSMTP = 1L << 3;
    public static final long OPT_SynchPOP3 = 1L << 4;
    public static final long OPT_SynchIMAP = 1L << 5;
    public static final long OPT_SynchWebmail = 1L << 6;
    public static final long OPT_SynchMailLogging = 1L << 7;
    public static final long OPT_SynchDirectoryProfile = 1L << 8;
    public static final long OPT_SynchInternetHostname = 1L << 9;
    public static final long OPT_SynchFaultRecovery = 1L << 10;
    public static final long OPT_SynchDisableDOLS = 1L << 11;
    public static final long OPT_SynchGrantables = 1L << 12;
    public static final long OPT_SynchQuotaControls = 1L << 13;
    public static final long OPT_SynchDisabledGroup = 1L << 14;
    public static final long OPT_SynchServerIdentInfo = 1L << 15;
    public static final long OPT_SynchMimeSettings = 1L << 16;
    public static final long OPT_EnableSMTP = 1L << 17;
    public static final long OPT_EnablePOP3 = 1L << 18;
    public static final long OPT_EnableIMAP = 1L << 19;
    public static final long OPT_SynchiNotesBranding = 1L << 20;
    public static final long OPT_SynchHTTPtoHTTPSRedirection = 1L << 21;
    public static final long OPT_SynchDAOS = 1L << 22;
    public static final long OPT_SynchDAOSEnable = 1L << 23;
    /**
     * All 64 bits start set, so for example isSynchLDAP() is true on a new instance and stays true
     * until setOptions(0, OPT_SynchLDAP) is called.
     */
    private long options = ~0L;

    public boolean isSynchNetInterfaces() { return (options & OPT_SynchNetInterfaces) != 0; }
    public boolean isSynchTranslog() { return (options & OPT_SynchTranslog) != 0; }
    public boolean isSynchLDAP() { return (options & OPT_SynchLDAP) != 0; }
    public boolean isSynchSMTP() { return (options & OPT_SynchSMTP) != 0; }
    public boolean isEnableSMTP() { return (options & OPT_EnableSMTP) != 0; }
    public boolean isSynchMIME() { return (options & OPT_SynchMimeSettings) != 0; }
    public boolean isSynchPOP3() { return (options & OPT_SynchPOP3) != 0; }
    public boolean isEnablePOP3() { return (options & OPT_EnablePOP3) != 0; }
    public boolean isSynchIMAP() { return (options & OPT_SynchIMAP) != 0; }
    public boolean isEnableIMAP() { return (options & OPT_EnableIMAP) != 0; }
    public boolean isSynchWebmail() { return (options & OPT_SynchWebmail) != 0; }
    public boolean isSynchMailLogging() { return (options & OPT_SynchMailLogging) != 0; }
    public boolean isSynchDirectoryProfile() { return (options & OPT_SynchDirectoryProfile) != 0; }
    public boolean isSynchInternetHostname() { return (options & OPT_SynchInternetHostname) != 0; }
    public boolean isSynchFaultRecovery() { return (options & OPT_SynchFaultRecovery) != 0; }
    public boolean isSynchDisableDOLS() { return (options & OPT_SynchDisableDOLS) != 0; }
    public boolean isSynchGrantables() { return (options & OPT_SynchGrantables) != 0; }
    public boolean isSynchQuotaControls() { return (options & OPT_SynchQuotaControls) != 0; }
    public boolean isSynchDisabledGroup() { return (options & OPT_SynchDisabledGroup) != 0; }
    public boolean isSynchServerIdentInfo() { return (options & OPT_SynchServerIdentInfo) != 0; }
    public boolean isSynchiNotesBranding() { return (options & OPT_SynchiNotesBranding) != 0; }
    public boolean isSynchHTTPtoHTTPSRedirection() { return (options & OPT_SynchHTTPtoHTTPSRedirection) != 0; }
    public boolean isSynchDAOS() { return (options & OPT_SynchDAOS) != 0; }
    public boolean isSynchDAOSEnable() { return (options & OPT_SynchDAOSEnable) != 0; }


    /**
     * Sets or clears options bits.
     *
     * @param optionsToSet 1 bits will be turned on.
     * @param optionsToClear 1 bits will be turned off.
     */
    public void
    setOptions(long optionsToSet, long optionsToClear)
    {
        // The set is applied before the clear, so a bit present in both arguments ends up cleared;
        // setOptions(OPT_SynchPOP3, OPT_SynchPOP3) turns POP3 synching off.
        options |= optionsToSet;
        options &= ~optionsToClear;
    }


    /**
     * @return true if a change was made that needs a Domino restart.
     */
    public boolean
    isDominoRestartRequired()
    {
        // Read by callers after synchSetup; the flag only records the need and this class never
        // restarts the server itself.
        return dominoRestartRequired;
    }


    /**
     * Updates the Domino settings derived from the global email setup.
     *
     * @param uniConfSetup A UniConfGlobalEmailSetup representing the global
     *   email settings for the domain.
     * @param why A string indicating what triggered this call (used for
     *   logging only).
     */
    public void
    synchSetup(UniConfGlobalEmailSetup uniConfSetup, String why)
    {
        // why only goes into the log lines; it has no effect on what is synchronized.
        logger.info(logPrefix + "synchSetup(" + why + ") begin...");

        // Only do this once per instance.
        if (!verifiedDirectoryProfile) {
            // The flag is set before the call, so an error inside verifyDirectoryProfile is not
            // retried on later calls. Since the option test sits inside verifyDirectoryProfile,
            // turning OPT_SynchDirectoryProfile on after the first call has no effect on this
            // instance.
            verifiedDirectoryProfile = true;
            verifyDirectoryProfile();
        }


        // Synchronize SMTP domain...
        if (isSynchInternetHostname()) {
            // Like every putItemValue call, this write can be blocked or replaced by an
            // s/SMTPFullHostDomain override.
            putItemValue(serversDoc, "SMTPFullHostDomain", dsi.getFullyQualifiedHostname());
        }

        // Enable Fault Recovery
        if (isSynchFaultRecovery()) {
            putItemValue(serversDoc, "FREnbld", "1");
        }
        // Persists the two items above now; each later step saves its own changes, except
        // synchEthSetup, which does not call saveServerConfigDocuments.
        saveServerConfigDocuments();


        // Offload to other methods to synchronize the settings...
        synchEthSetup(uniConfSetup);
        synchTransactionalLoggingSetup(uniConfSetup);
        synchLDAPSetup(uniConfSetup);
        synchSMTPSetup(uniConfSetup);
        synchMIMESetup();
        synchPOP3Setup(uniConfSetup);
        synchIMAPSetup(uniConfSetup);
        synchWebmailSetup(uniConfSetup);
        synchMiscSetup(uniConfSetup);
        synchDAOSSetup(uniConfSetup);
        logger.info(logPrefix + "synchSetup(" + why + ") done.");
    }


    // Ensures the Domain item of the DirectoryProfile matches the Domino
    // domain name.
    private void
    verifyDirectoryProfile()
    {
        // Returns before any lookup when the option is off, but the caller has already set
        // verifiedDirectoryProfile, so the check is skipped for good on this instance.
        if (!isSynchDirectoryProfile()) {
            return;
        }
        logger.info(logPrefix + "Verifying Directory Profile...");
        Document doc = null;
        try {
            String domainShouldBe = dsi.getDominoDomainName();
            // Profile documents are looked up by form name and key; the empty key selects the
            // profile that is not tied to a user.
            doc = getNamesDatabase().getProfileDocument("DirectoryProfile", "");
            if (doc == null) {
                logger.warning(logPrefix + "Verifying Directory Profile: Document not found!");
            }
            else {
                // getItemValueString returns an empty string for a missing item, so an absent
                // Domain item compares unequal and is written.
                String oldDomain = doc.getItemValueString("Domain");
                if (!oldDomain.equals(domainShouldBe)) {
                    logger.info(logPrefix + "Verifying Directory Profile: Changing Domain from "+oldDomain+" to "+domainShouldBe+".");
                    replaceItemValue(doc, "Domain", domainShouldBe, "DSU");
                    // Signing comes before save so that the signature is stored with the new
                    // Domain value.
                    doc.sign();
                    doc.save();
                }
                else {
                    logger.info(logPrefix + "Verifying Directory Profile: Domain was correct ("+domainShouldBe+") in DirectoryProfile: " + doc);
                }
            }
            logger.info(logPrefix + "Verifying Directory Profile...done OK.");
        }
        catch (NotesException e) {
            logger.log(Level.SEVERE, logPrefix + "Verifying Directory Profile...done with error.", e);
        }
        finally {
            // Runs on success and on NotesException alike, so the profile handle is released on
            // every path.
            DominoUtils.safeRecycle(doc);
        }
    }


    /**
     * Sets a parameter in notes.ini.
     *
     * @param configParam The name of the parameter, e.g. DisableLDAPOnAdmin
     * @param configValue The value to set the parameter to, e.g. 1
     *
     * @return true if the config parameter modification succeeded, false if
     * there was an error.
     */
    public boolean
    modifyDominoConfig(String configParam, String configValue)
    {
        return modifyDominoConfig(configParam, configValue, null);
    }


    /**
     * Sets a parameter in notes.ini.
     *
     * @param configParam The name of the parameter, e.g. DisableLDAPOnAdmin
     * @param configValue The value to set the parameter to, e.g. 1
     * @param wasChanged use wasChanged[0] to see if the modification actually
     *   occurred.
     *
     * @return true if the config parameter modification succeeded, false if
     * there was an error.
     */
    public boolean
    modifyDominoConfig(String configParam, String configValue, boolean[] wasChanged)
    {
        // A null value and the literal "[none]" both become the empty string, so
        // modifyDominoConfig("X", "[none]") writes X with an empty value rather than the text
        // "[none]".
        if (configValue == null || configValue.equals("[none]")) {
            configValue = "";
        }
        boolean valChanged = false;
        if (wasChanged != null) {
            // Reset at entry so that a caller reusing the same array sees false after an error or
            // an unchanged value.
            wasChanged[0] = false;
        }
        String label = logPrefix + "modifyDominoConfig("+configParam+"="+configValue+") ";
        logger.info(label + "begin...");
        boolean result = true;
        try {
            // The second argument true marks a system variable, so the name is read as written,
            // without the "$" prefix Domino adds for user variables.
            String oldValue = getSession().getEnvironmentString(configParam, true);
            // The write happens only when the text differs; equal values leave notes.ini untouched
            // and wasChanged[0] stays false.
            if (!configValue.equals(oldValue)) {
                logger.info(label + "changing value...");
                getSession().setEnvironmentVar(configParam, configValue, true);
                valChanged = true;
            }
            else {
                logger.info(label + "value already set...");
            }
        }
        catch (NotesException e) {
            logger.log(Level.SEVERE, label + "Error", e);
            result = false;
        }
        // wasChanged[0] turns true only when setEnvironmentVar returned without throwing, so a
        // failed write never reports a change.
        if (valChanged && wasChanged != null) {
            wasChanged[0] = true;
        }
        logger.info(label + "done.");
        // false only when a NotesException was caught; "value already set" still counts as
        // success.
        return result;
    }


    /**
     * Modifies a grant list or a settings override for the Server or
     * ServerConfig documents, then re-applies the affected settings.
     *
     * @param uniConfSetup A UniConfGlobalEmailSetup representing the current
     *   settings.
     * @param settingsParam  The name of the setting, e.g. grant/FullAdmin,
     *   s/fieldName or sc/fieldName
     * @param settingsValue  The value for the setting, or null to remove the override
     * @param inProcessAll true to prevent the settings from being re-applied
     *   as a result of this call.
     *
     * @return true if the setting was recognized, false if not.
     */
    public boolean
    modifyDominoServerSettings(UniConfGlobalEmailSetup uniConfSetup, String settingsParam, String settingsValue, boolean inProcessAll)
    {
        String label = logPrefix + "modifyDominoServerSettings(" + settingsParam + "=" + settingsValue + "): ";
        logger.info(label + "begin...");
        String fieldName;
        // The prefix is matched case-insensitively but the field name is cut from the original
        // string, so "S/HTTP_Port" selects the serversDoc override for "HTTP_Port" with its case
        // kept.
        String settingsParamLower = settingsParam.toLowerCase();
        // The bare category keys are accepted and report success without changing anything.
        if (settingsParamLower.equals("grant") || settingsParamLower.equals("s") || settingsParamLower.equals("sc")) {
            logger.info(label + settingsParam + " key created");
            return true;
        }
        else if (settingsParamLower.startsWith("grant/")) {
            // The grant type after "grant/" must match a Grantable field name exactly, including
            // case; "grant/fulladmin" matches nothing and returns false.
            String what = settingsParam.substring("grant/".length());
            for (int i = 0; i < grantables.length; i++) {
                if (grantables[i].getFieldName().equals(what)) {
                    // The added names are replaced, not merged: the old list is dropped first, and
                    // a null value leaves only the mandatory names from the Grantable's mask.
                    grantables[i].clearGrants();
                    if (settingsValue != null) {
                        grantables[i].addGrants(settingsValue);
                    }
                    logger.info(logPrefix + "Granted: " + grantables[i]);
                    if (!inProcessAll) {
                        // Only synchMiscSetup re-runs here because it is the step that writes the
                        // grant fields; with inProcessAll set, the new list reaches the Server
                        // document on the next synchSetup or synchMiscSetup.
                        synchMiscSetup(uniConfSetup);
                    }
                    return true;
                }
            }
            logger.info(label + "Unknown grant type!");
            return false;
        }
        else if (settingsParamLower.startsWith("s/")) {
            fieldName = settingsParam.substring(2);
            // modifyOverride only updates the map; the document changes when synchSetup runs
            // again, and it runs only when the override actually changed and inProcessAll is
            // false.
            if (modifyOverride(serversDoc, serversDocOverrides, fieldName, settingsValue)) {
                if (!inProcessAll) {
                    synchSetup(uniConfSetup, fieldName+"[s] override changed to "+settingsValue);
                }
            }
            // Returns true whether or not the stored override changed, because true here means the
            // key was recognized.
            return true;
        }
        else if (settingsParamLower.startsWith("sc/")) {
            // "sc/" is three characters, so substring(3) leaves just the field name, for example
            // "RouterMaxMsgSize" from "sc/RouterMaxMsgSize".
            fieldName = settingsParam.substring(3);
            if (modifyOverride(serverConfigDoc, serverConfigDocOverrides, fieldName, settingsValue)) {
                if (!inProcessAll) {
                    synchSetup(uniConfSetup, fieldName+"[sc] override changed to "+settingsValue);
                }
            }
            return true;
        }
        logger.info(label + "Unknown setting type!");
        return false;
    }


    /**
     * Adds or removes a settings override for the given document
     * @param doc The Domino document (should be serversDoc or serverConfigDoc)
     * @param overrides The Map which stores the other settings
     * @param fieldName The name of the field being updated
     * @param fieldValue The override value or null to remove the override
     *
     * @return true if there was an actual change made to the type of
     * override specified (will return false if the override was already
     * present and the override value was unchanged).
     */
    private boolean
    modifyOverride(Document doc, HashMap overrides, String fieldName, String fieldValue)
    {
        // The document argument is not read; the result depends only on the map. Putting the same
        // value twice returns true then false, and removing a name with no stored override returns
        // false.
        boolean changed = false;
        if (fieldValue == null) {
            String oldOverride = (String)overrides.remove(fieldName);
            if (oldOverride != null) {
                changed = true;
            }
        }
        else {
            String oldOverride = (String)overrides.get(fieldName);
            overrides.put(fieldName, fieldValue);
            // equals against a possibly null old value is false, so a first-time override always
            // counts as a change.
            if (!fieldValue.equals(oldOverride)) {
                changed = true;
            }
        }
        return changed;
    }


    /**
     * Represents one field in the Server document that grants access to
     * some admin-related function.
     */
    private
    class Grantable
    {
        /** Must include LocalDomainAdmins in NamesList */
        public static final int MustHave_LocalDomainAdmins = 0x01;

        /** Must include LocalDomainServers in NamesList */
        public static final int MustHave_LocalDomainServers = 0x02;

        /** Must include * in NamesList */
        public static final int MustHave_Star = 0x04;

        /** Must include * / org in NamesList */
        public static final int MustHave_Star_Slash_Org = 0x08;


        /**
         * Item name in the Server document that this grantable writes.
         */
        private String fieldName;
        /**
         * Bitmask of MustHave_ values naming the entries that getNamesList always puts first.
         */
        private int mustHaves;
        /**
         * Names added through addGrants, in insertion order and without duplicates; clearGrants
         * swaps in a new empty Vector.
         */
        private Vector addedGrants = new Vector();


        /**
         * Creates a new Grantable instance representing a single field upon
         * which some access is granted.
         *
         * @param fieldName The document item being updated
         * @param mustHaves Bitmask of MustHave_XXX values
         */
        public
        Grantable(String fieldName, int mustHaves)
        {
            this.fieldName = fieldName;
            this.mustHaves = mustHaves;
        }


        /**
         * Retrieves the item name of the field being updated
         * @return The name
         */
        public String
        getFieldName()
        {
            return fieldName;
        }


        /**
         * Clears the added grants (retains the core grants).
         */
        public void
        clearGrants()
        {
            addedGrants = new Vector();
        }


        /**
         * Adds values to the grants list for this Grantable instance.
         * @param namesList A list containing semicolon-separated entries
         * such as would normally be placed in a NAB document for a user,
         * group, or special name.
         */
        public void
        addGrants(String namesList)
        {
            // The pattern eats whitespace only around semicolons, so "Admins ; Ops;;Admins" yields
            // "Admins", "Ops", "" and "Admins"; the empty entry is dropped and the repeated
            // "Admins" is skipped, leaving [Admins, Ops]. Whitespace at the very start or end of
            // the whole string is kept.
            String[] names = namesList.split("\\s*;\\s*");
            for (int i = 0; i < names.length; i++) {
                if (names[i] != null && names[i].length() != 0) {
                    if (!addedGrants.contains(names[i])) {
                        addedGrants.add(names[i]);
                    }
                }
            }
        }


        /**
         * Retrieves the complete grants list, suitable for use as the
         * value for a field representing this type of grantable.
         *
         * @return the list (never null)
         */
        public Vector
        getNamesList()
        {
            Vector v = new Vector();
            if ((mustHaves & MustHave_LocalDomainAdmins) != 0) {
                v.add("LocalDomainAdmins");
            }
            if ((mustHaves & MustHave_LocalDomainServers) != 0) {
                v.add("LocalDomainServers");
            }
            if ((mustHaves & MustHave_Star) != 0) {
                v.add("*");
            }
            if ((mustHaves & MustHave_Star_Slash_Org) != 0) {
                // Reads the outer dsi at call time, so it needs init() to have run; the Grantable
                // objects are built during construction but this is only called later.
                v.add("*/" + dsi.getOrganizationName());
            }
            for (Iterator it = addedGrants.iterator(); it.hasNext(); ) {
                String name = (String)it.next();
                if (!v.contains(name)) {
                    v.add(name);
                }
            }
            return v;
        }


        /**
         * Prints out this object for debugging purposes
         */
        public String
        toString()
        {
            return fieldName + " = " + Convert.vectorToString(getNamesList());
        }
    }


    /**
     * One entry per Server document field that grants access, all written by synchMiscSetup and
     * editable through modifyDominoServerSettings with "grant/<field>". The array is per instance,
     * so grants added through one instance are not seen by another.
     */
    private Grantable grantables[] = new Grantable[] {
        new Grantable("FullAdmin",            Grantable.MustHave_LocalDomainAdmins),
        new Grantable("Administrator",        Grantable.MustHave_LocalDomainAdmins),
        new Grantable("UnrestrictedList",     Grantable.MustHave_LocalDomainAdmins | Grantable.MustHave_LocalDomainServers),
        new Grantable("OnBehalfOfLst",        Grantable.MustHave_LocalDomainAdmins | Grantable.MustHave_LocalDomainServers),
        new Grantable("OnBehalfOfInvokerLst", Grantable.MustHave_LocalDomainAdmins | Grantable.MustHave_LocalDomainServers),
        new Grantable("PrivateList",          Grantable.MustHave_LocalDomainAdmins | Grantable.MustHave_LocalDomainServers),
        new Grantable("LibsLst",              Grantable.MustHave_LocalDomainAdmins | Grantable.MustHave_LocalDomainServers),
        new Grantable("NOIRestrictedList",    Grantable.MustHave_Star),
        new Grantable("RestrictedList",       Grantable.MustHave_Star_Slash_Org),
        new Grantable("CreateAccess",         Grantable.MustHave_LocalDomainAdmins | Grantable.MustHave_LocalDomainServers),
        new Grantable("ReplicaAccess",        Grantable.MustHave_LocalDomainAdmins | Grantable.MustHave_LocalDomainServers),
        new Grantable("TemplateAccess",       Grantable.MustHave_LocalDomainAdmins | Grantable.MustHave_LocalDomainServers),
    };


    private void
    synchTransactionalLoggingSetup(UniConfGlobalEmailSetup uniConfSetup)
    {
        // Returns before any read or write when the option is off, so neither the document nor
        // notes.ini is touched.
        if (!isSynchTranslog()) {
            return;
        }

        boolean madeChanges = false;

        // Enabled / Disabled...
        boolean enable = uniConfSetup.getEnableTransLog();
        // A one-element array used as an out parameter; modifyDominoConfig resets element 0 to
        // false at each call, so after every call it reflects only that call.
        boolean iniFileChanged[] = new boolean[1];
        iniFileChanged[0] = false;

        // The status goes both into the Server document and into notes.ini; a failed notes.ini
        // write is only logged, and the document change still counts.
        if (putItemValue(serversDoc, "TRANSLOG_Status", enable ? "1" : "0")) {
            madeChanges = true;
        }
        if (!modifyDominoConfig("TRANSLOG_Status", enable ? "1" : "0", iniFileChanged)) {
            logger.warning(logPrefix + "synchTransactionalLoggingSetup: Setting TRANSLOG_Status in notes.ini failed.");
        }
        if (iniFileChanged[0]) {
            madeChanges = true;
        }


        // Individual settings...
        for (int i = 0; i < desiredTranslogSettings.length; i++) {
            DesiredTranslogSetting dts = desiredTranslogSettings[i];
            // Every desired setting is written to the Server document, the non-TRANSLOG ones
            // included.
            if (putItemValue(serversDoc, dts.settingName, dts.settingValue)) {
                madeChanges = true;
            }

            // TRANSLOG settings are in serversDoc and notes.ini, the rest in serversDoc only...
            if (dts.settingName.startsWith("TRANSLOG")) {
                String stringVal = null;
                if (dts.settingValue instanceof String) {
                    stringVal = (String)dts.settingValue;
                }
                else if (dts.settingValue instanceof Double) {
                    // Numeric settings go to notes.ini as whole numbers: Double 1024.0 becomes
                    // "1024", where Double's own toString would give "1024.0".
                    Long lval = new Long(((Double)dts.settingValue).longValue());
                    stringVal = lval.toString();
                }
                else {
                    logger.warning(logPrefix + "synchTransactionalLoggingSetup: Setting " + dts.settingName + " in notes.ini failed. Unknown type.");
                    // A value that is neither String nor Double skips only the notes.ini write;
                    // its document write above has already been counted.
                    continue;
                }
                if (!modifyDominoConfig(dts.settingName, stringVal, iniFileChanged)) {
                    logger.warning(logPrefix + "synchTransactionalLoggingSetup: Setting " + dts.settingName + " in notes.ini failed.");
                }
            }
            if (iniFileChanged[0]) {
                madeChanges = true;
            }
        }
        // A change in either place saves the documents and sets the restart flag, but no task is
        // restarted here.
        if (madeChanges) {
            saveServerConfigDocuments();
            logger.info(logPrefix + "synchTransactionalLoggingSetup: Domino restart required!");
            dominoRestartRequired = true;
        }
    }


    /**
     * Once-per-instance guard for synchLDAPSetup; set before the work, so a failed attempt is not
     * repeated.
     */
    private boolean toldLDAPToQuit = false;
    private static final String TranslogDirName = "logdir";
    /**
     * TRANSLOG_Path receives only the relative directory name; this public constant gives the full
     * path under the data directory for other code.
     */
    public static final String TranslogDirFullPath = "/local/notesdata/" + TranslogDirName;
    /**
     * Fixed target values applied by synchTransactionalLoggingSetup. TRANSLOG_MaxSize is a Double
     * so the document item is numeric, while notes.ini gets "1024".
     */
    private static final DesiredTranslogSetting[] desiredTranslogSettings = {
        new DesiredTranslogSetting("TRANSLOG_Path", TranslogDirName),
        new DesiredTranslogSetting("TRANSLOG_Style", "0"),
        new DesiredTranslogSetting("TRANSLOG_UseAll", "0"),
        new DesiredTranslogSetting("TRANSLOG_MaxSize", new Double(1024.0)),
        new DesiredTranslogSetting("TRANSLOG_AutoFixup", "1"),
        new DesiredTranslogSetting("TRANSLOG_Performance", "2"),
        new DesiredTranslogSetting("QtaMthd", "2"),
    };

    /**
     * Items, in DXL, for the server rule that addMailRule inserts into the names database. Its
     * tokConditionList and TokActionList texts equal the _C and _A constants below, which
     * mailRuleExists compares to detect a copy that is already there.
     */
    private static final String mailRuleJournalAllDocuments = "<item name='importancecond'><text>1</text></item><item name='$FilterFormula' summary='true'><formula>CondAllDocs_I := @All ; @If(( CondAllDocs_I ) ; (@Do(@If($JournalResponsibility=\"\"; @SetField(\"$JournalResponsibility\";\"1\");\"\"))); \"\" )</formula></item><item name='ConditionList'><text>   All Documents</text></item><item name='tokConditionList'><text>D\u00a6\u00a6\u00a60</text></item><item name='ExceptionList'><text/></item><item name='tokExceptionList'><text/></item><item name='ActionList'><text> Journal this Message</text></item><item name='TokActionList'><text>5\u00a61\u00a6</text></item><item name='ExclFromView'><textlist><text>A</text><text>D</text></textlist></item><item name='ProtectFromArchive'><text>1</text></item><item name='$KeepPrivate'><text>1</text></item><item name='Enable'><text>1</text></item><item name='Type' protected='true'><text>0</text></item><item name='Operator'><text>0</text></item><item name='condition'><text>1</text></item><item name='logic'><text>1</text></item><item name='string'><text/></item><item name='Importance'><text>1</text></item><item name='domainlist'><text/></item><item name='CondLstDsp'><text/></item><item name='action'><text>5</text></item><item name='folder'><text/></item><item name='Impcond'><text>1</text></item><item name='behavior'><text>1</text></item><item name='ActionLstDsp'><text/></item><item name='$NoPurge'><text/></item>";
    private static final String mailRuleJournalAllDocuments_C = "D\u00a6\u00a6\u00a60";
    private static final String mailRuleJournalAllDocuments_A = "5\u00a61\u00a6";
    /**
     * null here matches a rule whose tokExceptionList is empty or missing, because
     * ruleStringsMatch treats null as the empty string.
     */
    private static final String mailRuleJournalAllDocuments_E = null;
    /**
     * Items, in DXL, for the rule that addMailRule inserts into the maillog_user mail database;
     * its condition text is the same as the journal rule's, and its action text is matched through
     * the _A constant below.
     */
    private static final String mailRuleDeleteAllDocuments = "<item name='behavior'><text>1</text></item><item name='$FilterFormula' summary='true'><formula>CondAllDocs_I := @All ; @If(( CondAllDocs_I ) ; (@Do((@DeleteDocument))); \"\" )</formula></item><item name='ConditionList'><text>   All Documents</text></item><item name='tokConditionList'><text>D\u00a6\u00a6\u00a60</text></item><item name='ExceptionList'><text/></item><item name='tokExceptionList'><text/></item><item name='ActionList'><text> don't Accept Message</text></item><item name='TokActionList'><text>3\u00a61\u00a6</text></item><item name='ExcludeFromView'><textlist><text>A</text><text>D</text></textlist></item><item name='PROTECTFROMARCHIVE'><text>1</text></item><item name='$KeepPrivate'><text>1</text></item><item name='Enable'><text>1</text></item><item name='Type'><text>0</text></item><item name='Operator'><text>0</text></item><item name='condition'><text>1</text></item><item name='logic'><text>1</text></item><item name='string'><text/></item><item name='Importance'><text>1</text></item><item name='DomainList'><text/></item><item name='ConditionListDisplay'><text/></item><item name='action'><text>1</text></item><item name='folder'><text/></item><item name='importancecond'><text>1</text></item><item name='CopyTo_Choices'><text>1</text></item><item name='ExpireNumber'><number>5</number></item><item name='ExpireDates'><text>D</text></item><item name='ActionListDisplay'><text/></item><item name='$NoPurge'><text/></item><item name='CopyTo_Address' names='true'><text/></item><item name='OrderNum'><text>1</text></item>";
    private static final String mailRuleDeleteAllDocuments_C = "D\u00a6\u00a6\u00a60";
    private static final String mailRuleDeleteAllDocuments_A = "3\u00a61\u00a6";
    private static final String mailRuleDeleteAllDocuments_E = null;


    private void
    synchLDAPSetup(UniConfGlobalEmailSetup uniConfSetup)
    {
        // Disable LDAP completely; done once per instance.
        if (!isSynchLDAP()) {
            // The setup argument is not read; this step depends only on the option bit and the
            // once-per-instance flag.
            return;
        }
        if (!toldLDAPToQuit) {
            // Set before the commands run, so if a step below fails it is not tried again on this
            // instance.
            toldLDAPToQuit = true;
            // The notes.ini result is ignored; the document item and the process check below still
            // run.
            modifyDominoConfig("DisableLDAPOnAdmin", "1");
            putItemValue(serversDoc, "LDAP_PortStatus", "0");
            saveServerConfigDocuments();
            ProcessChecker pc = new ProcessChecker("-u " + DominoTeamNames.getDataTeam(), DominoTeamNames.getCodeTeam());
            pc.checkProcesses();
            // The quit command and the wait happen only if a process named "ldap" is currently
            // found; otherwise the settings above just take effect at the next start.
            if (pc.processExists("ldap")) {
                server(dsi.getServerName(), "tell ldap quit");
                // Both ports are -1, so the wait only checks that the process has gone, for up to
                // 60 seconds.
                waitForServiceState("ldap", -1, -1, ServiceInactive);
            }
        }
    }


    private void
    synchSMTPSetup(UniConfGlobalEmailSetup uniConfSetup)
    {
        // Synch relay host and SMTP port
        if (!isSynchSMTP()) {
            return;
        }

        // Configure $SERVERS and $SERVERCONFIG...
        boolean wasEnabled = !DominoUtils.getItemValueString(serversDoc, "SMTPListenerEnabled").equals("0");
        String oldRelayHost = DominoUtils.getItemValueString(serverConfigDoc, "MailRelayHost");
        String relayHost = "127.0.0.1";
        Double oldSmtpPort = DominoUtils.getItemValueDouble(serversDoc, "SMTP_Port");
        // The port goes through a string into a Double so it matches the numeric SMTP_Port item,
        // for example 25 becomes 25.0; a value that does not parse as a number throws
        // NumberFormatException.
        Double smtpPort = new Double("" + uniConfSetup.getDominoSmtpPort());
        String oldVerifyRecip = DominoUtils.getItemValueString(serverConfigDoc, "SMTPVrfyRcptTo");
        String verifyRecip = "1";
        Double oldMaxEmailSize = DominoUtils.getItemValueDouble(serverConfigDoc, "RouterMaxMsgSize");
        // The old values above are all read before any write, so the comparisons below measure
        // what this call changed.
        Double maxEmailSize = new Double(uniConfSetup.getDominoMaxEmailSize());
        String oldSMTPPhrase = DominoUtils.getItemValueString(serverConfigDoc, "SMTPPhrase");
        String smtpPhrase = "4";

        // Update GlobalDomainDoc
        boolean globalDomainDocModified = synchGlobalDomainDoc(uniConfSetup);


        // If SMTP relaying is disabled, clear the relay host.
        if (uniConfSetup.getDisableEmailRelay()) {
            relayHost = "";
        }


        // Enable or disable SMTP service
        if (isEnableSMTP() && uniConfSetup.getSmtpServiceEnabled()) {
            putItemValue(serversDoc, "SMTPListenerEnabled", "1");
            putItemValue(serversDoc, "SMTP_PortStatus", "1");
            putItemValue(serversDoc, "SMTP_SSLStatus", "0");
            putItemValue(serversDoc, "SMTP_Port", smtpPort);
            putItemValue(serverConfigDoc, "MailExternalSMTP", "1");
            putItemValue(serverConfigDoc, "MailRelayHost", relayHost);
            putItemValue(serverConfigDoc, "SMTPVrfyRcptTo", verifyRecip);
            putItemValue(serverConfigDoc, "RouterMaxMsgSize", maxEmailSize);
            putItemValue(serverConfigDoc, "SMTPPhrase", smtpPhrase);

            // Saved before any task command is issued, so the commands act after the new values
            // are stored.
            saveServerConfigDocuments();
            // Restart or start SMTP, as necessary.
            if (!wasEnabled) {
                // The listener was off before, so the task is loaded instead of restarted, and the
                // wait covers the process and the SMTP port.
                logger.info(logPrefix + "SMTP settings changed, loading smtp service.");
                server(dsi.getServerName(), "load smtp");
                waitForServiceState("smtp", smtpPort.intValue(), -1, ServiceActive);
            }
            else {
                // If the relay host or the global domain has changed, restart SMTP AND Router...
                if (!relayHost.equals(oldRelayHost) || globalDomainDocModified) {
                    logger.info(logPrefix + "SMTP settings changed, restarting SMTP and Router services.");
                    server(dsi.getServerName(), "restart task smtp");
                    server(dsi.getServerName(), "restart task router");
                }
                // If only the port has changed, only SMTP needs the restart.
                else if (!smtpPort.equals(oldSmtpPort)) {
                    logger.info(logPrefix + "SMTP settings changed, restarting smtp service.");
                    server(dsi.getServerName(), "restart task smtp");
                }
            }

            // Other SMTP configuration changes
            if (!verifyRecip.equals(oldVerifyRecip) || !maxEmailSize.equals(oldMaxEmailSize) || !smtpPhrase.equals(oldSMTPPhrase)) {
                logger.info(logPrefix + "SMTP settings changed, updating smtp configuration.");
                server(dsi.getServerName(), "tell smtp update config");
            }

            // Other Router Configuration changes
            if (!maxEmailSize.equals(oldMaxEmailSize)) {
                logger.info(logPrefix + "Router settings changed, updating router configuration.");
                server(dsi.getServerName(), "tell router update config");
            }
        }
        else {
            // Disabling only clears SMTPListenerEnabled; port, relay and size items keep their
            // last values.
            putItemValue(serversDoc, "SMTPListenerEnabled", "0");
            saveServerConfigDocuments();
            if (wasEnabled) {
                logger.info(logPrefix + "SMTP settings changed, quitting smtp service.");
                server(dsi.getServerName(), "tell smtp quit");
                // Waits for the process to stop and the configured port to close, up to 60 seconds
                // in total.
                waitForServiceState("smtp", smtpPort.intValue(), -1, ServiceInactive);
            }
        }
    }

    // Synch MIME settings
    private void
    synchMIMESetup()
    {

        // Returns before reading anything when the MIME option is off.
        if (!isSynchMIME()) {
            return;
        }

        boolean changed = false;
        String smtpMsgCnt = "from Notes to Plain Text and HTML";
        String L_MIMEOPTIONS="MIMEOptionsEnabled";
        String L_RETRECEIPTS="SMTPReturnReceipts";
        String L_RETSTATUS="SMTPReturnReceiptStatus";
        String L_SMTPMSGCONTENT="SMTPMessageContent";

        // now from serverConfigDoc get values
        String mimeOptionsEnabled = DominoUtils.getItemValueString(serverConfigDoc, L_MIMEOPTIONS);
        String smtpRetrunReceipts = DominoUtils.getItemValueString(serverConfigDoc, L_RETRECEIPTS);
        String smtpRRStatus = DominoUtils.getItemValueString(serverConfigDoc, L_RETSTATUS);
        String smtpMsgContent = DominoUtils.getItemValueString(serverConfigDoc, L_SMTPMSGCONTENT);

        // Desired values:
        //  MIMEOptionsEnabled   Set to 1
        //  SMTPReturnReceipts   Set to 2
        //  SMTPReturnReceiptStatus    Set to 1
        //  SMTPMessageContent   Set to "from Notes to Plain Text and HTML"

        if ((smtpMsgContent != null) && !smtpMsgContent.equals(smtpMsgCnt)){
            putItemValue(serverConfigDoc, "SMTPMessageContent", smtpMsgCnt);
            changed = true;
        }
        if ((mimeOptionsEnabled != null) && !mimeOptionsEnabled.equals("1")){
            putItemValue(serverConfigDoc, "MIMEOptionsEnabled", "1");
            changed = true;
        }
        if ((smtpRetrunReceipts != null) && !smtpRetrunReceipts.equals("2")){
            putItemValue(serverConfigDoc, "SMTPReturnReceipts", "2");
            changed = true;
        }
        if ((smtpRRStatus != null) && !smtpRRStatus.equals("1")){
            putItemValue(serverConfigDoc, "SMTPReturnReceiptStatus", "1");
            changed = true;
        }

        // The router is told to reload only when at least one of the four values differed.
        if (changed) {
            // Update config for router service...
            saveServerConfigDocuments();
            logger.info(logPrefix + "MIME Read Receipts enabled in serverConfigDoc");
            logger.info(logPrefix + "Router settings changed, updating router configuration.");
            server(dsi.getServerName(), "tell router update config");
        }
    }


    private void
    synchDAOSSetup(UniConfGlobalEmailSetup uniConfSetup)
    {
        // Returns before any reads when the DAOS option is off; OPT_SynchDAOSEnable is consulted
        // only after this.
        if (!isSynchDAOS()) {
            return;
        }

        String oldDAOSEnable = DominoUtils.getItemValueString(serversDoc, "DAOSEnable");
        String oldDAOSBasePath = DominoUtils.getItemValueString(serversDoc, "DAOSBasePath");
        String oldDAOSMinObjSize = DominoUtils.getItemValueString(serversDoc, "DAOSMinObjSize");
        Double oldDAOSObjDelete = DominoUtils.getItemValueDouble(serversDoc, "DAOSObjDelete");

        // The enable value follows its own bit: with OPT_SynchDAOS on but OPT_SynchDAOSEnable
        // cleared, "0" is written.
        String newDAOSEnable = isSynchDAOSEnable() ? "1" : "0";
        String newDAOSBasePath = "DAOS";
        String newDAOSMinObjSize = oldDAOSMinObjSize; // (see below)
        // Deletion delay has a floor of 30: a stored 7 becomes 30.0, while 45 is kept as is.
        Double newDAOSObjDelete = oldDAOSObjDelete.doubleValue() < 30 ? new Double(30) : oldDAOSObjDelete; // min 30 days

        // Only touch MinObjSize if it's < 64000...
        try {
            // The size is raised to "64000" when it is below 64000 or does not parse: "4096"
            // becomes "64000", "100000" is kept, and an empty string throws and also becomes
            // "64000".
            int temp = Integer.parseInt(oldDAOSMinObjSize);
            if (temp < (64*1000)) {
                newDAOSMinObjSize = "64000";
            }
        }
        catch (NumberFormatException e) {
            newDAOSMinObjSize = "64000";
        }

        // Verify if anything is different
        if (oldDAOSEnable.equals(newDAOSEnable) &&
            oldDAOSBasePath.equals(newDAOSBasePath) &&
            oldDAOSMinObjSize.equals(newDAOSMinObjSize) &&
            oldDAOSObjDelete == newDAOSObjDelete)
        {
            return;
        }

        // make the changes...
        putItemValue(serversDoc, "DAOSEnable", newDAOSEnable);
        // The base path is always set to the relative name "DAOS".
        putItemValue(serversDoc, "DAOSBasePath", newDAOSBasePath);
        putItemValue(serversDoc, "DAOSMinObjSize", newDAOSMinObjSize);
        putItemValue(serversDoc, "DAOSObjDelete", newDAOSObjDelete);
        saveServerConfigDocuments();

        // Install the script that applies the DAOS state while Domino is down.
        File runWhileDown = new File("/home/" + DominoTeamNames.getDataTeam() + "/run-while-domino-down");
        // The runner script is copied into the data team's home directory as run-while-domino-down
        // and made executable.
        FileUtils.copyFile(new File("/usr/local/bin/domino-set-daos-state-runner"), runWhileDown);
        FileUtils.makeExecutable(runWhileDown);

        // Set only after the script is in place; this method never stops or starts any task.
        dominoRestartRequired = true;
    }


    private void
    synchPOP3Setup(UniConfGlobalEmailSetup uniConfSetup)
    {
        if (!isSynchPOP3()) {
            return;
        }

        // Previous port and SSL states come from the document before the writes below; any value
        // other than "0" counts as enabled.
        boolean wasPop3PortEnabled = !DominoUtils.getItemValueString(serversDoc, "POP3_PortStatus").equals("0");
        boolean wasPop3SSLEnabled = !DominoUtils.getItemValueString(serversDoc, "POP3_SSLStatus").equals("0");
        boolean nowPop3PortEnabled = uniConfSetup.getPop3ServiceEnabled() && isEnablePOP3();
        // isEnablePOP3 gates both listeners, so clearing OPT_EnablePOP3 turns off plain and SSL
        // POP3 whatever the setup says.
        boolean nowPop3SSLEnabled = uniConfSetup.getPop3SSLServiceEnabled() && isEnablePOP3();


        // Update the settings in the serversDoc
        putItemValue(serversDoc, "POP3_PortStatus", nowPop3PortEnabled ? "1" : "0");
        putItemValue(serversDoc, "POP3_SSLStatus", nowPop3SSLEnabled ? "1" : "0");
        saveServerConfigDocuments();

        // Bounce the service if the port/SSL status changed.
        if (wasPop3PortEnabled != nowPop3PortEnabled || wasPop3SSLEnabled != nowPop3SSLEnabled) {
            logger.info(logPrefix + "POP3 settings changed, bouncing pop3 service.");
            if (wasPop3PortEnabled || wasPop3SSLEnabled) {
                server(dsi.getServerName(), "tell pop3 quit");
                // Stopping waits for both 110 and 995 to be closed, whichever of them were open
                // before.
                waitForServiceState("pop3", 110, 995, ServiceInactive);
            }
            if (nowPop3PortEnabled || nowPop3SSLEnabled) {
                server(dsi.getServerName(), "load pop3");
                // Only enabled listeners are waited on; with plain on and SSL off this waits for
                // the process and port 110, and -1 skips port 995.
                waitForServiceState("pop3", nowPop3PortEnabled ? 110 : -1, nowPop3SSLEnabled ? 995 : -1, ServiceActive);
            }
        }
    }


    private void
    synchIMAPSetup(UniConfGlobalEmailSetup uniConfSetup)
    {
        if (!isSynchIMAP()) {
            return;
        }

        // Same pattern as POP3: previous states are read from the document, with anything but "0"
        // counting as enabled.
        boolean wasImapPortEnabled = !DominoUtils.getItemValueString(serversDoc, "IMAP_PortStatus").equals("0");
        boolean wasImapSSLEnabled = !DominoUtils.getItemValueString(serversDoc, "IMAP_SSLStatus").equals("0");
        boolean nowImapPortEnabled = uniConfSetup.getImapServiceEnabled() && isEnableIMAP();
        // isEnableIMAP gates both listeners, so clearing OPT_EnableIMAP disables plain and SSL
        // IMAP together.
        boolean nowImapSSLEnabled = uniConfSetup.getImapSSLServiceEnabled() && isEnableIMAP();


        // Update the settings in the serversDoc
        putItemValue(serversDoc, "IMAP_PortStatus", nowImapPortEnabled ? "1" : "0");
        putItemValue(serversDoc, "IMAP_SSLStatus", nowImapSSLEnabled ? "1" : "0");
        saveServerConfigDocuments();

        // Bounce the service if the port/SSL status changed.
        if (wasImapPortEnabled != nowImapPortEnabled || wasImapSSLEnabled != nowImapSSLEnabled) {
            logger.info(logPrefix + "IMAP settings changed, bouncing imap service.");
            if (wasImapPortEnabled || wasImapSSLEnabled) {
                server(dsi.getServerName(), "tell imap quit");
                // Stopping waits for both 143 and 993 to be closed.
                waitForServiceState("imap", 143, 993, ServiceInactive);
            }
            if (nowImapPortEnabled || nowImapSSLEnabled) {
                server(dsi.getServerName(), "load imap");
                // Only enabled listeners are waited on; -1 in a port slot skips that port's check.
                waitForServiceState("imap", nowImapPortEnabled ? 143 : -1, nowImapSSLEnabled ? 993 : -1, ServiceActive);
            }
        }
    }


    private void
    synchWebmailSetup(UniConfGlobalEmailSetup uniConfSetup)
    {
        // Returns before any HTTP change when the webmail option is off, so manageHTTPTask is not
        // called either.
        if (!isSynchWebmail()) {
            return;
        }

        logger.info(logPrefix + "Configuring HTTP task for webmail.");
        // Fall back to default ports if the configured ones aren't numeric.
        int httpPort = 0, sslPort = 0;
        // The setup values are turned into text and parsed, so a non-numeric value falls back to
        // 60080 for HTTP and 4443 for SSL.
        try { httpPort = Integer.parseInt("" + uniConfSetup.getHTTPPort()); }
        catch (NumberFormatException e) { httpPort = 60080; }
        try { sslPort = Integer.parseInt("" + uniConfSetup.getWebmailSSLPort()); }
        catch (NumberFormatException e) { sslPort = 4443; }

        String homeUrl = "/redirect.nsf";
        // The maximum email size is rounded to a whole number; a size of 10.4 gives
        // maxContentLength 10.0, maxPostDataLen "10", and maxAttachSize round(8.0) = 8.0.
        Double maxContentLength = new Double(Math.round(new Double(uniConfSetup.getDominoMaxEmailSize()).doubleValue()));
        String maxPostDataLen = new Long(maxContentLength.longValue()).toString();
        Double maxAttachSize = new Double(Math.round(maxContentLength.doubleValue() * 0.8)); // 80%

        boolean anyChanges = false;

        if (uniConfSetup.getWebmailServiceEnabled()) {
            // With |= every putItemValue still runs, unlike with ||. The redirection bit picks
            // NormalMode "2" over "1", and manageHTTPTask only expects the plain port to open when
            // the mode is "1".
            anyChanges |= putItemValue(serversDoc, "HTTP_NormalMode", isSynchHTTPtoHTTPSRedirection() ? "2" : "1");
            anyChanges |= putItemValue(serversDoc, "HTTP_Port", new Double(httpPort));
            anyChanges |= putItemValue(serversDoc, "HTTP_SSLMode", "1");
            anyChanges |= putItemValue(serversDoc, "HTTP_SSLPort", new Double(sslPort));
            anyChanges |= putItemValue(serversDoc, "HTTP_AuthView", desiredHTTPAuthView);
            anyChanges |= putItemValue(serversDoc, "HTTP_HomeURL", homeUrl);
            anyChanges |= putItemValue(serversDoc, "HTTP_HostName", dsi.getFullyQualifiedHostname());
            anyChanges |= putItemValue(serversDoc, "HTTP_EnforceAccess", "1");
            anyChanges |= putItemValue(serversDoc, "HTTP_EnableSessionAuth", "1");
            anyChanges |= putItemValue(serversDoc, "HTTP_JavaServletSupport", "1");
            anyChanges |= putItemValue(serversDoc, "HTTP_MaxContentLength", maxContentLength);
            anyChanges |= putItemValue(serversDoc, "HTTP_maxPostDataLength", maxPostDataLen);
            anyChanges |= putItemValue(serverConfigDoc, "iwaMAS", maxAttachSize);
            // Saved before setupDWARedirection, whose result counts as a change only when the
            // redirector's SSL port changed.
            saveServerConfigDocuments();
            anyChanges |= setupDWARedirection(uniConfSetup);
        }
        else {
            // Disable both HTTP and HTTPS
            anyChanges |= putItemValue(serversDoc, "HTTP_NormalMode", "0");
            anyChanges |= putItemValue(serversDoc, "HTTP_SSLMode", "0");
            saveServerConfigDocuments();
        }

        if (anyChanges) {
            logger.info(logPrefix + "HTTP task settings changed for webmail.");
        }
        // Runs even without changes so the task is started or stopped to match the stored modes.
        manageHTTPTask(anyChanges);
    }



    /**
     * Called by methods that make changes to the Domino HTTP task's configuration
     * in order to restart the HTTP task if necessary, and stop it if it's not
     * required.
     *
     * @param anyChanges true if the HTTP task must be restarted to pick up
     *   configuration changes.
     */
    private void
    manageHTTPTask(boolean anyChanges)
    {
        // Ensure that the HTTP task gets started or stopped, as appropriate.
        String normalMode = DominoUtils.getItemValueString(serversDoc, "HTTP_NormalMode");
        // Modes are read back from the document, so overrides count; an empty normal mode is
        // treated as "2" and an empty SSL mode as "1".
        if (normalMode.length() == 0) {
            normalMode = "2";
        }
        String sslMode = DominoUtils.getItemValueString(serversDoc, "HTTP_SSLMode");
        if (sslMode.length() == 0) {
            sslMode = "1";
        }
        int normalPort = DominoUtils.getItemValueDouble(serversDoc, "HTTP_Port").intValue();
        int sslPort = DominoUtils.getItemValueDouble(serversDoc, "HTTP_SSLPort").intValue();

        // A port is expected to open only when its mode is exactly "1". With NormalMode "1",
        // HTTP_Port 60080 and SSLMode "0", the expected ports are 60080 and -1, so the task is
        // started and only 60080 is waited on.
        int expectedPort1 = normalMode.equals("1") ? normalPort : -1;
        int expectedPort2 = sslMode.equals("1") ? sslPort : -1;
        boolean restart = expectedPort1 > -1 || expectedPort2 > -1;
        // A stop happens when anything changed or when nothing should run; with both modes "0"
        // there is no start and the stop always happens.
        boolean shutdown = anyChanges || !restart; // Shut down if there are changes or it shouldn't be running
        if (shutdown) {
            logger.info(logPrefix + "Shutting down the HTTP task.");
            server(dsi.getServerName(), "tell http quit");
            // Stopping waits on both stored ports, even one whose mode is off.
            waitForServiceState("http", normalPort, sslPort, ServiceInactive);
        }
        if (restart) {
            logger.info(logPrefix + "Starting up the HTTP task.");
            server(dsi.getServerName(), "load http");
            // The load command is sent whenever a port is expected, even when no change was made
            // and no stop came first.
            waitForServiceState("http", expectedPort1, expectedPort2, ServiceActive);
        }
    }


    /**
     * Indexes into the array returned by synchMailLoggingSetup; NUM_MAILLOG_FLAGS is its length,
     * one more than the largest index.
     */
    public static final int MAILLOG_SYNCH_ENABLED = 0;
    public static final int MAIL_LOGGING_SUPPORTED = 1;
    public static final int MAIL_LOGGING_ENABLED = 2;
    public static final int MAILLOG_TEAM_EXISTS = 3;
    public static final int MAILLOG_USER_EXISTS = 4;
    public static final int MAILLOG_USER_HAS_PASSWORD = 5;
    public static final int MAIL_LOGGING_RULES_SETUP_OK = 6;
    public static final int MAIL_LOGGING_ACL_SETUP_OK = 7;
    public static final int MAIL_LOGGING_ACTIVE = 8;
    private static final int NUM_MAILLOG_FLAGS = 9;
    /**
     * Target states for waitForServiceState; any other value reaches none of its branches.
     */
    private static final int ServiceActive = 1;
    private static final int ServiceInactive = 0;


    /**
     * Configures and enables or disables mail logging using the maillog user
     * and the mail journal database.
     *
     * @param uniConfSetup A UniConfGlobalEmailSetup object containing the
     *   proposed mail logging settings.
     * @param dum A DominoUserManager instance; this method assumes that the
     *   user manager's cache of users and groups is up to date.
     *
     * @return an array of booleans, where logging flags[MAIL_LOGGING_ACTIVE]
     *   is the value commonly needed.
     */
    public boolean[]
    synchMailLoggingSetup(UniConfGlobalEmailSetup uniConfSetup, DominoUserManager dum)
    {
        // Every flag starts false, so an early return leaves all later flags false.
        boolean flags[] = new boolean[NUM_MAILLOG_FLAGS];

        if (!isSynchMailLogging()) {
            return flags;
        }
        // Set only once the option is known to be on, so callers can tell "synch disabled" from
        // "not supported".
        flags[MAILLOG_SYNCH_ENABLED] = true;

        if (!uniConfSetup.getMailLoggingSupported()) {
            return flags;
        }
        flags[MAIL_LOGGING_SUPPORTED] = true;
        // Writes any pending document edits before mail logging work begins.
        saveServerConfigDocuments();


        // Work out what switches are enabled...
        flags[MAIL_LOGGING_ENABLED]       = uniConfSetup.getMailLoggingEnabled();
        // These lookups use the user manager's cache as it stands; a stale cache gives stale
        // flags.
        flags[MAILLOG_TEAM_EXISTS]        = dum.getGroupNames().contains("maillog");
        flags[MAILLOG_USER_EXISTS]        = dum.getUsers().contains("maillog_user");
        flags[MAILLOG_USER_HAS_PASSWORD]  = !dum.isUserDisabled("maillog_user");
        // Logging becomes active only when it is enabled, the maillog team exists, maillog_user
        // exists and that user is not disabled. Failures further down can still clear this flag.
        flags[MAIL_LOGGING_ACTIVE]        = flags[MAIL_LOGGING_ENABLED] && flags[MAILLOG_TEAM_EXISTS] && flags[MAILLOG_USER_EXISTS] && flags[MAILLOG_USER_HAS_PASSWORD];

        String oldJrnlEnbld = DominoUtils.getItemValueString(serverConfigDoc, "JrnlEnbld");
        // Only the stored text "1" counts as active; a missing item reads as inactive.
        boolean isActiveNow = "1".equals(oldJrnlEnbld);

        // This block only chooses the log message; the decision itself is made further down.
        if (flags[MAIL_LOGGING_ENABLED]) {
            if (flags[MAIL_LOGGING_ACTIVE]) {
                if (!isActiveNow) {
                    logger.info(logPrefix + "Mail logging being enabled");
                }
                else {
                    logger.info(logPrefix + "Mail logging enabled, settings being refreshed");
                }
            }
            else {
                logger.info(logPrefix +
                    "Mail logging NOT being enabled, because " +
                    "maillog team " + (flags[MAILLOG_TEAM_EXISTS] ? "exists" : "does not exist") + " and " +
                    "maillog_user " + (flags[MAILLOG_USER_EXISTS] ? "exists and " + (flags[MAILLOG_USER_HAS_PASSWORD] ? "has a password" : "does not have a password") : "does not exist") +
                    " (both maillog team and maillog_user must exist, and the maillog_user must have a password, before mail logging can be enabled)");
            }
        }
        else {
            if (isActiveNow) {
                logger.info(logPrefix + "Mail logging being disabled");
            }
            else {
                logger.info(logPrefix + "Mail logging disabled, settings unchanged");
            }
        }


        // Assume all of the next areas were configured OK unless given evidence to the contrary...
        flags[MAIL_LOGGING_RULES_SETUP_OK] = true;
        flags[MAIL_LOGGING_ACL_SETUP_OK] = true;

        // Configuration
        String maillogUserName = dsi.getCanonicalName("maillog_user");
        boolean anyChanges = false;
        // Without active logging none of the Jrnl settings are written except JrnlEnbld "0"; the
        // items from an earlier run stay as they were.
        if (flags[MAIL_LOGGING_ACTIVE]) {
            // Basics...
            putItemValue(serverConfigDoc, "JrnlCert", maillogUserName, "NPDU");
            putItemValue(serverConfigDoc, "JrnlDBMthd", "2", "DU");
            putItemValue(serverConfigDoc, "JrnlDBName", "mailjrn.nsf", "DU");
            putItemValue(serverConfigDoc, "JrnlDBPrd", "1", "DU");
            putItemValue(serverConfigDoc, "JrnlDBPurgeInt", "7", "DU");
            putItemValue(serverConfigDoc, "JrnlDBSz", "100", "DU");
            // A null value matches a missing item in putItemValue, so nothing is written when
            // JrnlDest is already absent.
            putItemValue(serverConfigDoc, "JrnlDest", null, "NDU"); // local database, no destination
            putItemValue(serverConfigDoc, "JrnlMthd", "1", "DU");
            putItemValue(serverConfigDoc, "JrnlFldEncryptExcl",
                toVector(new String[] {"Form", "From", "Principal", "PostedDate", "Subject", "X_FoundationsMsgId", "$MessageId"}),
                "DU");


            // Various rules...
            boolean routerRulesAdded[] = new boolean[1];
            // A rule failure clears the active flag, so JrnlEnbld is written as "0" below.
            if (!addMailRulesForJournalling(routerRulesAdded)) {
                logger.severe(logPrefix + "Mail Logging not correctly set up!  Error creating rules.");
                flags[MAIL_LOGGING_RULES_SETUP_OK] = false;
                flags[MAIL_LOGGING_ACTIVE] = false;
            }
            anyChanges |= routerRulesAdded[0];


            // Grant the maillog user access to the mail journal.
            if (flags[MAILLOG_USER_EXISTS]) {
                // Adjusts the rights on each ACL entry passed to it; a NotesException is only
                // logged and the entry is returned as is.
                ObjectFilter filter = new ObjectFilter() {
                    public Object filter(Object obj) {
                        ACLEntry entry = (ACLEntry)obj;
                        try {
                            entry.setCanCreatePersonalAgent(true);
                            entry.setCanCreatePersonalFolder(true);
                            entry.setCanCreateLSOrJavaAgent(true);
                            entry.setCanReplicateOrCopyDocuments(true);
                            entry.setPublicWriter(true);
                            entry.setPublicReader(true);
                        }
                        catch (NotesException e) {
                            logger.log(Level.WARNING, "Exception modifying mailjrn.ntf ACL!", e);
                        }
                        return entry;
                    }
                };
                String dominoName = dum.getDominoUsername("maillog_user");
                // The template ACL gets the name in square brackets, while the database below gets
                // it without them. A null Domino name skips the call and marks the ACL setup as
                // failed.
                if (dominoName == null || !grantAccessToDatabase("mailjrn.ntf", "["+dominoName+"]", 1, 2, filter)) {
                    logger.severe(logPrefix + "Mail Logging not correctly set up!  Error adding mail log user ["+dominoName+"] to the ACL of mailjrn.ntf.");
                    flags[MAIL_LOGGING_ACL_SETUP_OK] = false;
                    flags[MAIL_LOGGING_ACTIVE] = false;
                }
                // mailjrn.nsf is updated only if the file is already on disk, and the result of
                // that call is not checked.
                if (new File("/local/notesdata/mailjrn.nsf").exists()) {
                    grantAccessToDatabase("mailjrn.nsf", dominoName, 1, 2, filter);
                }
            }
        }
        String newJrnlEnbld = flags[MAIL_LOGGING_ACTIVE] ? "1" : "0";
        putItemValue(serverConfigDoc, "JrnlEnbld", newJrnlEnbld, "DU");
        // The dirty flags are read before the save below, so any unsaved edit from this call,
        // including the JrnlEnbld write just above, counts as a change.
        anyChanges |= (!oldJrnlEnbld.equals(newJrnlEnbld)) || serversDocModified || serverConfigDocModified;
        saveServerConfigDocuments();
        if (anyChanges) {
            // Update config for router and rules...
            server(dsi.getServerName(), "tell router update config");
            // Both commands are sent only when something changed; otherwise the router keeps its
            // current configuration.
            server(dsi.getServerName(), "set rules");
        }

        logger.info(logPrefix + "Mail logging now " + (flags[MAIL_LOGGING_ACTIVE] ? "active" : "inactive"));
        return flags;
    }


    /**
     * Verify if MailLogging is enabled (if the config item says so).
     *
     * @return true if enabled, false otherwise
     */
    public boolean isMailLoggingActive()
    {
        // Reads the document as currently loaded, so an unsaved change already counts; only "1"
        // means active.
        String JrnlEnbld = DominoUtils.getItemValueString(serverConfigDoc, "JrnlEnbld");
        return "1".equals(JrnlEnbld);
    }


    private boolean
    addMailRulesForJournalling(boolean routerRulesAdded[])
    {
        // Reports only whether the server journal rule was added; adding the second rule does not
        // set it.
        routerRulesAdded[0] = false;

        String description = "Journal all documents";
        String view = "(Server Mail Rules)";
        // The server rule lives in the names database and its formula is copied into
        // serverConfigDoc.
        if (!mailRuleExists(getNamesDatabase(), view, mailRuleJournalAllDocuments_C, mailRuleJournalAllDocuments_A, mailRuleJournalAllDocuments_E)) {
            if (!addMailRule(getNamesDatabase(), view, null, serverConfigDoc, mailRuleJournalAllDocuments, 0, description)) {
                return false;
            }
            routerRulesAdded[0] = true;
        }

        // The second rule goes into maillog_user's own mail database, is filed in the "Rules"
        // folder, and has its formula copied into that database's calendarprofile document.
        description = "Delete all documents";
        view = "(Rules)";
        Database maillogUserMailDB = null;
        Document maillogUserMailDBCalendarProfileDoc = null;

        try {
            maillogUserMailDB = getDbDirectory().openDatabase("mail/maillog_user.nsf");
            // A missing maillog_user mail database fails the whole setup, even though the server
            // rule may already have been added.
            if (maillogUserMailDB == null) {
                logger.severe(logPrefix + "Error while creating mail rule (" + description + ") in mail/maillog_user.nsf - database doesn't exist");
                return false;
            }
            maillogUserMailDBCalendarProfileDoc = maillogUserMailDB.getProfileDocument("calendarprofile", "");

            if (mailRuleExists(maillogUserMailDB, view, mailRuleDeleteAllDocuments_C, mailRuleDeleteAllDocuments_A, mailRuleDeleteAllDocuments_E)) {
                // An existing delete rule counts as success; the profile and database are still
                // recycled in the finally block.
                return true;
            }
            if (!addMailRule(maillogUserMailDB, view, "Rules", maillogUserMailDBCalendarProfileDoc, mailRuleDeleteAllDocuments, 0, description)) {
                return false;
            }
        }
        catch (NotesException e) {
            logger.log(Level.SEVERE, logPrefix + "Error while creating mail rule (" + description + ") in mail/maillog_user.nsf", e);
            return false;
        }
        finally {
            DominoUtils.safeRecycle(maillogUserMailDBCalendarProfileDoc);
            DominoUtils.safeRecycle(maillogUserMailDB);
        }

        return true;
    }


    /**
     * Checks if a specified mail rule exists.
     *
     * @param db The database where the mail rule exists
     * @param view The name of the view
     * @param tokConditionList The condition (C item)
     * @param tokActionList The action (A item)
     * @param tokExceptionList The exception (E item)
     *
     * @return true if the mail rule exists, false if it doesn't
     */
    private boolean mailRuleExists(final Database db, final String view, final String tokConditionList, final String tokActionList, final String tokExceptionList)
    {
        Document ruleDoc = null;

        try {
            // Returns the document only when all three token items match the wanted texts, and
            // null for any mismatch, non-document object or read error.
            ObjectFilter matcher = new ObjectFilter() {
                public Object filter(Object obj) {
                    if (!(obj instanceof Document)) {
                        return null;
                    }

                    Document doc = (Document)obj;
                    try {
                        if (!ruleStringsMatch(tokConditionList, doc.getItemValueString("tokConditionList")) ||
                            !ruleStringsMatch(tokActionList, doc.getItemValueString("tokActionList")) ||
                            !ruleStringsMatch(tokExceptionList, doc.getItemValueString("tokExceptionList"))) {
                            return null;
                        }
                    }
                    catch (NotesException e) {
                        logger.warning(logPrefix + "Error searching view " + view + " of " + db + " for mail rule: " + e);
                        return null;
                    }

                    return doc;
                }

                // null and the empty string count as equal, so a missing item matches a null
                // expected value.
                private boolean ruleStringsMatch(String s1, String s2) {
                    if (s1 == null) {
                        s1 = "";
                    }
                    if (s2 == null) {
                        s2 = "";
                    }
                    return s1.equals(s2);
                }
            };

            ruleDoc = DominoUtils.searchDatabase(db, view, matcher);
            // Only existence matters; the found document is recycled in the finally block.
            return ruleDoc != null;
        }
        catch (NotesException e) {
            logger.log(Level.SEVERE, logPrefix + "Error searching view " + view + " of " + db + " for mail rule: ", e);
            // A search error reads as "no rule", so the caller goes on to add one.
            return false;
        }
        finally {
            DominoUtils.safeRecycle(ruleDoc);
        }
    }


    /**
     * Adds a mail rule to a mail database
     *
     * @param db The database where the mail rule will be added
     * @param view The name of the view
     * @param folder The name of the folder the rule is in (can be null)
     * @param copyFormulaToDoc The document to which the mail rule formula will be added
     * @param DXL The Domino XML Language of the mail rule
     * @param position Ignored; the rule is placed after the rules already in the view
     * @param description The description of the rule (just for messages)
     *
     * @return true if successful, false if not
     */
    private boolean
    addMailRule(Database db, String view, String folder, Document copyFormulaToDoc, String DXL, int position, String description)
    {
        if (description == null) {
            description = "";
        }
        logger.info(logPrefix + "Adding mail rule ("+description+")...");

        Document ruleDoc = null;
        Item filterFormulaItem = null;

        try {
            // How many existing mail rules are there in the view
            int filterFormulaCount = 0;
            View v = null;
            try {
                v = db.getView(view);
                // The view is refreshed before counting so the count includes recent saves.
                v.refresh();
                filterFormulaCount = v.getEntryCount();
            }
            catch (NotesException e) {
                logger.log(Level.SEVERE, logPrefix + "Error getting count of mail rules in view " + view + " of " + db);
            }
            finally {
                DominoUtils.safeRecycle(v);
            }
            // The position argument is always replaced by the count: with 3 rules present, the new
            // rule gets OrderNum "3", its formula is copied as $FilterFormula_3, and
            // $FilterFormulaCount becomes "4".
            position = filterFormulaCount;


            // Create and save the new document into which these items will be copied
            ruleDoc = db.createDocument();
            // The Form item is set before computeWithForm so the Mailrule form's computations
            // apply; the DXL items are inserted after that.
            ruleDoc.replaceItemValue("Form", "Mailrule");
            ruleDoc.computeWithForm(false, false);
            if (!insertItemsFromDXL(db, ruleDoc, DXL)) {
                logger.severe(logPrefix + "Error while creating mail rule (" + description + ") in " + db);
                return false;
            }

            // CfgDocUNID is only replaced when the form or DXL has already created it; it then
            // points at the document that receives the formula copy.
            if (ruleDoc.hasItem("CfgDocUNID")) {
                ruleDoc.replaceItemValue("CfgDocUNID", copyFormulaToDoc.getUniversalID());
            }

            ruleDoc.replaceItemValue("OrderNum", "" + position); // set position
            // Arguments are force, make-response and mark-read; the rule must be saved before it
            // is filed in a folder and its formula copied.
            if (!ruleDoc.save(true, false, true)) {
                logger.severe(logPrefix + "Error while adding mail rule (" + description + ") in " + db + " - Failed to save ruleDoc");
                return false;
            }


            // Put document in folder
            if (folder != null) {
                ruleDoc.putInFolder(folder);
            }


            // Copy the $FilterFormula item from ruleDoc to copyFormulaToDoc
            filterFormulaItem = ruleDoc.getFirstItem("$FilterFormula");
            if (filterFormulaItem == null) {
                logger.severe(logPrefix + "Error while creating mail rule (" + description + ") - $FilterFormula missing!");
                return false;
            }
            // The formula is copied under an indexed name so each rule has its own slot on the
            // target document.
            filterFormulaItem.copyItemToDocument(copyFormulaToDoc, "$FilterFormula_" + position);
            putItemValue(copyFormulaToDoc, "$FilterFormulaCount", "" + (filterFormulaCount + 1));
            int filtersSeqNo = 0;
            // A missing or non-numeric sequence number counts as 0, so it becomes 1; a stored "7"
            // becomes 8.
            try { filtersSeqNo = Integer.parseInt(DominoUtils.getItemValueString(copyFormulaToDoc, "$FiltersSeqNo")); }
            catch (NumberFormatException e) {}
            filtersSeqNo++;
            putItemValue(copyFormulaToDoc, "$FiltersSeqNo", new Integer(filtersSeqNo));


            // Save the copy formula document
            if (!copyFormulaToDoc.save(true, true, true)) {
                logger.severe(logPrefix + "Error while adding mail rule (" + description + ") in " + db + " - Failed to save copyToFormulaDoc");
                return false;
            }

            DominoNative dn = new DominoNative();
            if (!dn.setDbOptions(db.getFilePath(), DominoConstants.DBOPTION_MAIL_FILTERS_ENABLED, 0L)) {
                logger.severe(logPrefix + "Error enabling rules processing in " + db);
                return false;
            }

            return true;
        }
        catch (NotesException e) {
            logger.log(Level.SEVERE, logPrefix + "Error while adding mail rule (" + description + ") in " + db, e);
            return false;
        }
        finally {
            // The item is recycled before the document it came from.
            DominoUtils.safeRecycle(filterFormulaItem);
            DominoUtils.safeRecycle(ruleDoc);
        }
    }


    /**
     * Sets up the Domino HTTP task for servlets.  Also adds entries to the
     * servlets.properties file as needed.
     *
     * @param requiredServletClasspathItems paths which must be in the Domino
     *   HTTP server's servlet classpath
     * @param requiredServletProperties a list of properties as name=value
     *   pairs, where the value may start with [op delimiter] for list values.
     */
    public void
    enableServletSupport(String[] requiredServletClasspathItems, String[] requiredServletProperties)
    {
        // Passing null for the extensions leaves HTTP_JSFileExtensions unchanged, since
        // ensureDelimitedListContains returns the old list for a null item array.
        enableServletSupport(requiredServletClasspathItems, null, requiredServletProperties);
    }


    /**
     * Sets up the Domino HTTP task for servlets.  Also adds entries to the
     * servlets.properties file as needed.
     *
     * @param requiredServletClasspathItems paths which must be in the Domino
     *   HTTP server's servlet classpath
     * @param requiredServletFileExtensions file extensions which should
     *   trigger execution as a servlet.
     * @param requiredServletProperties a list of properties as name=value
     *   pairs, where the value may start with [op delimiter] for list values.
     */
    public void
    enableServletSupport(String[] requiredServletClasspathItems, String[] requiredServletFileExtensions, String[] requiredServletProperties)
    {
        boolean anyChanges = false;

        // Configure the HTTP task...
        logger.info(logPrefix + "Configuring HTTP task for servlets.");
        anyChanges |= putItemValue(serversDoc, "HTTP_JavaServletSupport", "1");
        String existingServletClasspath = DominoUtils.getItemValueString(serversDoc, "HTTP_JSClasspath");
        // The classpath is colon-delimited and the extension list comma-delimited; only missing
        // items are added, so entries already present are kept.
        String newServletClasspath = ensureDelimitedListContains(existingServletClasspath, ':', requiredServletClasspathItems);
        anyChanges |= putItemValue(serversDoc, "HTTP_JSClasspath", newServletClasspath);
        String existingServletFileExtensions = DominoUtils.getItemValueString(serversDoc, "HTTP_JSFileExtensions");
        String newServletFileExtensions = ensureDelimitedListContains(existingServletFileExtensions, ',', requiredServletFileExtensions);
        anyChanges |= putItemValue(serversDoc, "HTTP_JSFileExtensions", newServletFileExtensions);
        // Changes to the servlet properties file count as HTTP changes, so they too lead to an
        // HTTP task stop and start.
        anyChanges |= checkServletProperties(requiredServletProperties);
        saveServerConfigDocuments();

        if (anyChanges) {
            logger.info(logPrefix + "HTTP task settings changed for servlets.");
        }
        manageHTTPTask(anyChanges);
    }


    /**
     * Ensures that a delimited list contains the given items; if it
     * does not, an updated list containing the items is returned.
     *
     * @param oldDelimitedList The original list value
     * @param delimiter The character used to split oldDelimitedList into
     *   items and to join new items into oldDelimitedList
     * @param requiredItems The items which must be in oldDelimitedList;
     *   any items which are in oldDelimitedList already are left in place
     *
     * @return the updated value, or oldDelimitedList if either argument is null
     */
    private String
    ensureDelimitedListContains(String oldDelimitedList, char delimiter, String[] requiredItems)
    {
        // Either argument being null returns the old list as it is, so nothing is added.
        if (oldDelimitedList == null || requiredItems == null) {
            return oldDelimitedList;
        }
        DelimitedList dl = new DelimitedList(delimiter, oldDelimitedList);
        for (int i = 0; i < requiredItems.length; i++) {
            // Null and empty required items are skipped; the rest are added only if the list does
            // not already contain them.
            if (requiredItems[i] != null && requiredItems[i].length() != 0) {
                if (!dl.contains(requiredItems[i])) {
                    dl.add(requiredItems[i]);
                }
            }
        }
        return dl.getList();
    }


    /**
     * Ensures that the servlets.properties file contains the given list of
     * properties.
     *
     * @param requiredServletProperties a list of properties as name=value
     *   pairs, where the value may start with [op delimiter] for list values.
     *
     * @return true if any required properties were added or modified.
     */
    private boolean
    checkServletProperties(String[] requiredServletProperties)
    {
        if (requiredServletProperties == null) {
            return false;
        }
        File f = new File(dominoServletPropertiesFile);
        // A file that cannot be read is treated as empty, so every required property is appended
        // and the file is written.
        Vector v = FileUtils.readFileIntoVector(f);
        if (v == null) {
            v = new Vector();
        }
        boolean changed = false;
        for (int i = 0; i < requiredServletProperties.length; i++) {
            String[] requiredNameAndValue = getNameAndValue(requiredServletProperties[i]);
            // A required entry without "=" is skipped.
            if (requiredNameAndValue == null) {
                continue;
            }
            char operationAndDelimiter[] = getOperationAndDelimiter(requiredNameAndValue[1]);
            if (operationAndDelimiter != null) {
                // The four-character prefix is removed before the value is used: "[+,]a,b" gives
                // operation '+', delimiter ',' and value "a,b".
                requiredNameAndValue[1] = requiredNameAndValue[1].trim().substring(4);
            }
            changed |= ensureVectorContains(v, requiredNameAndValue[0], requiredNameAndValue[1], operationAndDelimiter);
        }
        // The file is rewritten only when at least one property was added or changed.
        if (changed) {
            // Update the servlets.properties file
            FileUtils.writeVectorToFile(f, v);
        }
        return changed;
    }


    /**
     * Ensures that the properties file contents contain the given property.
     *
     * @param v A Vector containing the lines of the properties file
     * @param name The name of the property being modified
     * @param value The value of the property
     * @param operationAndDelimiter the list operation ('+' or '-') and
     *   delimiter, or null for a plain value
     *
     * @return true if the property was added or modified.
     */
    private boolean
    ensureVectorContains(Vector v, String name, String value, char operationAndDelimiter[])
    {
        // Only the first line whose name matches is considered; the method returns there, so later
        // lines with the same name are left alone.
        for (int i = 0; i < v.size(); i++) {
            String line = (String)v.get(i);
            String[] nameAndValue = getNameAndValue(line);
            if (nameAndValue == null || !nameAndValue[0].equals(name)) {
                continue;
            }
            if (operationAndDelimiter == null) {
                if (!nameAndValue[1].equals(value)) {
                    // A plain value replaces the line when it differs: existing "x=1" with
                    // required "x=2" becomes "x=2".
                    v.set(i, nameAndValue[0] + "=" + value);
                    return true;
                }
            }
            else {
                DelimitedList dlFile = new DelimitedList(operationAndDelimiter[1], nameAndValue[1]);
                DelimitedList dlGiven = new DelimitedList(operationAndDelimiter[1], value);
                // '+' merges the given items into the file's list and '-' removes them; the line
                // is rewritten only when the DelimitedList call returns true. Any other operation
                // character leaves the line as it is.
                if ((operationAndDelimiter[0] == '+' && dlFile.ensureListContains(dlGiven)) ||
                    (operationAndDelimiter[0] == '-' && dlFile.ensureListDoesNotContain(dlGiven))) {
                    v.set(i, nameAndValue[0] + "=" + dlFile.getList());
                    return true;
                }
            }
            // A matching name that needs no change ends the search with false.
            return false;
        }
        // If we're doing anything other than '+', there is nothing to add...
        if (operationAndDelimiter != null && operationAndDelimiter[0] != '+') {
            // A '-' for a property not in the file has nothing to remove.
            return false;
        }

        // An absent property is appended with the raw value; for '+' that is the given list, for
        // example "name=a,b".
        v.add(name + "=" + value);
        return true;
    }


    /**
     * Retrieve the name and value for a line in the servlets.properties file.
     *
     * @param line a String representing a line from servlets.properties
     *
     * @return a two-element String array where element [0] contains the
     * property name (whitespace-trimmed) and element [1] contains the property
     * value.  Returns null if the line is null or contains no equals sign.
     */
    private String[]
    getNameAndValue(String line)
    {
        if (line == null) {
            return null;
        }
        // The split is at the first '=', so the value may itself contain '=': "a = b=c" gives
        // ["a", "b=c"].
        int index = line.indexOf('=');
        if (index < 0) {
            return null;
        }
        String[] nameAndValue = new String[2];
        nameAndValue[0] = line.substring(0, index).trim();
        nameAndValue[1] = line.substring(index+1).trim();
        return nameAndValue;
    }


    /**
     * Retrieve the operation and list item delimiter for a properties
     * file value.
     *
     * @param value a String representing the value of a setting from the
     *   servlets.properties file
     *
     * @return a two-element array where element [0] contains the operation
     * to be performed (e.g. '+' or '-') and element [1] contains the
     * delimiter inserted between list items.  Returns null if the value has
     * no [op delimiter] prefix.
     */
    private char[]
    getOperationAndDelimiter(String value)
    {
        value = value.trim();
        int index1 = value.indexOf('[');
        int index2 = value.indexOf(']');
        // Needs '[' and the first ']' exactly three characters apart: "[+:]x" gives '+' and ':',
        // while "[]x" or "[+]x" give null.
        if (index1 >= 0 && index2 >= 0 && index1+3 == index2) {
            char[] operationAndDelimiter = new char[2];
            operationAndDelimiter[0] = value.charAt(index1+1);
            operationAndDelimiter[1] = value.charAt(index1+2);
            return operationAndDelimiter;
        }
        return null;
    }


    /**
     * Implements all other non-category specific configuration
     * not handled by another method.
     *
     * @param uniConfSetup The configuration which is to be ensured
     */
    private void
    synchMiscSetup(UniConfGlobalEmailSetup uniConfSetup)
    {
        // Disable offline mode for iNotes
        if (isSynchDisableDOLS()) {
            // Only a stored "1" is changed to "0"; any other value is left alone.
            boolean iwaEnableOfflineWasSet = DominoUtils.getItemValueString(serverConfigDoc, "iwaEnableOffline").equals("1");
            if (iwaEnableOfflineWasSet) {
                logger.info(logPrefix + "synchMiscSetup: iwaEnableOffline -> 0");
                putItemValue(serverConfigDoc, "iwaEnableOffline", "0");
            }
        }


        // Grant access for the LocalDomainAdmins and -Servers teams
        if (isSynchGrantables()) {
            for (int i = 0; i < grantables.length; i++) {
                // Every grant field is written on each call; putItemValue skips the write when the
                // list already matches.
                putItemValue(serversDoc, grantables[i].getFieldName(), grantables[i].getNamesList());
            }
        }

        // Quota Controls
        if (isSynchQuotaControls()) {
            putItemValue(serverConfigDoc, "RtrQtaWarnNtfy", "2");
            putItemValue(serverConfigDoc, "RtrQtaErrNtfy", "2");
        }

        // Add the "Disabled" group to the DenyAccess field if it's not already present.
        if (isSynchDisabledGroup()) {
            Vector denyAccess = DominoUtils.getItemValueVector(serversDoc, "DenyAccess");
            if (!denyAccess.contains("Disabled")) {
                // "Disabled" is appended once; later calls find it and do nothing.
                denyAccess.add("Disabled");
                putItemValue(serversDoc, "DenyAccess", denyAccess);
            }
        }

        // Fill in server identification fields that are still empty
        if (isSynchServerIdentInfo()) {
            // maybePutItemValue fills these only while they are empty, so values already present
            // are never replaced.
            maybePutItemValue(serversDoc, "ServerBuildNumber", getNotesRelease());
            maybePutItemValue(serversDoc, "ServerPlatform", uniConfSetup.getFoundationsDisplayName() + " " + uniConfSetup.getFoundationsDisplayVersion());
            maybePutItemValue(serversDoc, "ServerTitle", uniConfSetup.getAddonDisplayName());
        }


        // iNotes Out Of Office service type
        putItemValue(serverConfigDoc, "OOO_ServiceType", "1");


        // IsVirDir must be stored as a number
        try {
            FX.pushColor();
            Vector values = serversDoc.getItemValue("IsVirDir");
            // A first value that is not a Double, such as the text "1", is rewritten as the number
            // 1.0; text that is not a number throws inside new Double and is only logged.
            if (values.size() > 0 && !(values.elementAt(0) instanceof Double)) {
                // Repair by saving as a double
                logger.info(logPrefix + "Correcting value of IsVirDir field");
                String value = "" + values.elementAt(0);
                putItemValue(serversDoc, "IsVirDir", new Double(value));
            }
        }
        catch (Exception e) {
            logger.info(logPrefix + "Exception while repairing IsVirDir field: " + e);
        }
        finally {
            FX.popColor();
        }
        // This save has no condition and the method has no early return, so it also writes edits
        // that earlier steps of synchSetup left unsaved.
        saveServerConfigDocuments();
    }


    private void
    synchEthSetup(UniConfGlobalEmailSetup uniConfSetup)
    {
        // Enable a TCPIP port for each trusted interface with an address,
        // disable the rest.
        if (!isSynchNetInterfaces()) {
            return;
        }
        // Eight interface slots; each slot gets either a full TCPIP entry or empty strings with
        // enabled "0".
        String[] port = new String[8], protocol = new String[8], netName = new String[8], netAddr = new String[8], enabled = new String[8];
        Vector ports = new Vector(), protocols = new Vector(), network = new Vector(), netAddresses = new Vector(), enabledList = new Vector();
        UniConfEthConfig ethConfig = uniConfSetup.getEthConfig();
        for (int i = 0; i < 8; i++) {
            String thisIP = ethConfig.getIPAddr(i);
            if ("0.0.0.0".equals(thisIP) || "".equals(thisIP)) {
                thisIP = null;
            }
            if (ethConfig.getTrusted(i) && thisIP != null) {
                port[i] = "TCPIP";
                protocol[i] = "TCP";
                // Slot 0 is named "TCPIP Network" and later slots add their 1-based number, so
                // slot 2 becomes "TCPIP Network 3".
                netName[i] = "TCPIP Network" + (i == 0 ? "" : " "+(i + 1));
                // Every enabled slot gets the same fully qualified host name, not its own IP
                // address.
                netAddr[i] = dsi.getFullyQualifiedHostname();
                enabled[i] = "1";
            }
            else {
                port[i] = "";
                protocol[i] = "";
                netName[i] = "";
                netAddr[i] = "";
                enabled[i] = "0";
            }
            ports.add(port[i]);
            protocols.add(protocol[i]);
            network.add(netName[i]);
            netAddresses.add(netAddr[i]);
            enabledList.add(enabled[i]);


            String fieldname = null;
            fieldname = "Port_"+i;
            // Port, Protocol and NetName are compared before writing; putItemValue itself also
            // skips equal values.
            if (!port[i].equals(DominoUtils.getItemValueString(serversDoc, fieldname))) {
                putItemValue(serversDoc, fieldname, port[i]);
            }
            fieldname = "Protocol_"+i;
            if (!protocol[i].equals(DominoUtils.getItemValueString(serversDoc, fieldname))) {
                putItemValue(serversDoc, fieldname, protocol[i]);
            }
            fieldname = "NetName_"+i;
            if (!netName[i].equals(DominoUtils.getItemValueString(serversDoc, fieldname))) {
                putItemValue(serversDoc, fieldname, netName[i]);
            }
            putItemValue(serversDoc, "NetAddr_"+i, netAddr[i]);
            putItemValue(serversDoc, "Enabled_"+i, enabled[i]);
        }
        // The summary items are parallel lists of eight entries, one per slot, in slot order.
        // Nothing here saves them; a later step of synchSetup does.
        putItemValue(serversDoc, "Ports", ports);
        putItemValue(serversDoc, "Protocols", protocols);
        putItemValue(serversDoc, "Network", network);
        putItemValue(serversDoc, "NetAddresses", netAddresses);
        putItemValue(serversDoc, "EnabledList", enabledList);
    }


    /**
     * Adds the given databases to the Directory Cataloger configuration and
     * schedules it to run every 60 minutes, all day, every day.
     *
     * @param databasesToCatalog the database file names to catalog
     */
    public void
    checkDircatSettings(String[] databasesToCatalog)
    {
        logger.info(logPrefix + "Begin configuring Directory Cataloger");
        // Both documents are fetched again first; the result is not checked, and the previous
        // handles are not recycled here.
        openServerConfigDocuments();
        Vector dircatFiles = DominoUtils.getItemValueVector(serversDoc, "EDFilenames");
        for (int i = 0; i < databasesToCatalog.length; i++) {
            // Names are appended in the given order, and those already listed are skipped.
            if (!dircatFiles.contains(databasesToCatalog[i])) {
                dircatFiles.add(databasesToCatalog[i]);
            }
        }
        putItemValue(serversDoc, "EDFilenames", dircatFiles);
        putItemValue(serversDoc, "Enabled", "1");
        putItemValue(serversDoc, "Interval", new Double(60));
        try {
            DateTime t1 = getSession().createDateTime("00:00:00");
            DateTime t2 = getSession().createDateTime("23:59:00");
            // The range covers 00:00 to 23:59; together with the 60-minute interval and all seven
            // weekdays, this runs the cataloger hourly every day.
            putItemValue(serversDoc, "Schedule", getSession().createDateRange(t1, t2));
        }
        catch (NotesException e) {
            // On error the Schedule item keeps its old value, which is logged.
            logger.warning(logPrefix + "Unable to set Directory Cataloger Schedule, using default of: " + DominoUtils.getItemValueString(serversDoc, "Schedule"));
        }
        putItemValue(serversDoc, "Weekdays", toVector(new String[] {"1", "2", "3", "4", "5", "6", "7"}));
        saveServerConfigDocuments();
        logger.info(logPrefix + "Done configuring Directory Cataloger");
    }


    // Sets the item only if it currently has no value.
    private boolean
    maybePutItemValue(Document doc, String name, Object value)
    {
        // Any non-empty text blocks the write and returns false.
        if (DominoUtils.getItemValueString(doc, name).length() != 0) {
            return false;
        }
        return putItemValue(doc, name, value, null);
    }


    // Helper method for robust field updates...
    private boolean
    putItemValue(Document doc, String name, Object value)
    {
        return putItemValue(doc, name, value, null);
    }


    private boolean
    putItemValue(Document doc, String name, Object value, String attrs)
    {
        Object override = null;
        String nameSuffix = "";
        // Documents are compared by identity, so only the two open server documents get overrides
        // and dirty flags; other documents such as the domain document must be saved by their
        // callers.
        if (doc == serversDoc) {
            override = serversDocOverrides.get(name);
            nameSuffix = "[s]";
        }
        if (doc == serverConfigDoc) {
            override = serverConfigDocOverrides.get(name);
            nameSuffix = "[sc]";
        }
        // The sentinel blocks the write entirely, and false tells callers that nothing changed.
        if ("!NO_CHANGE!".equals(override)) {
            logger.info(logPrefix + name + nameSuffix + " NOT set to " + value + " (NO_CHANGE override)");
            return false;
        }
        if (override != null) {
            // The override is converted to the existing item's type: for a numeric HTTP_Port, the
            // override "8080" becomes 8080.0, while a missing item is treated as text. Other
            // types, or a value that does not parse, drop the override and write the computed
            // value.
            try {
                Item item = doc.getFirstItem(name);
                int type;
                if (item == null) {
                    // A missing item is treated as text
                    type = Item.TEXT;
                }
                else {
                    type = item.getType();
                }
                switch (type) {
                    case Item.NUMBERS:
                        value = new Double((String)override);
                        break;
                    case Item.NAMES:
                    case Item.TEXT:
                        value = override;
                        break;
                    default:
                        logger.warning(logPrefix + name + nameSuffix + " cannot be overridden with " + override + " (field type " + getItemTypeName(item) + " unsupported for overrides)");
                        override = null;
                        break;
                }
            }
            catch (Exception e) {
                logger.log(Level.SEVERE, logPrefix + name + nameSuffix + " cannot be overridden with " + override, e);
                override = null;
            }
        }
        try {
            boolean hasChanged = true;
            // No write happens when the stored values equal the new list, when a single stored
            // value equals a scalar, or when nothing is stored and the new value is null or "".
            // For example, stored ["1"] against "1", or stored [25.0] against 25.0, returns false.
            Vector oldVector = DominoUtils.getItemValueVector(doc, name);
            if (oldVector.equals(value)) {
                hasChanged = false;
            }
            else if (oldVector.size() == 1 && oldVector.firstElement().equals(value)) {
                // A single-element item matches a scalar value
                hasChanged = false;
            }
            else if (oldVector.size() == 0 && (value == null || ((value instanceof String) && ((String)value).length() == 0))) {
                // A missing item matches a null or empty value
                hasChanged = false;
            }
            if (!hasChanged) {
                return false;
            }
            logger.info(logPrefix + name + nameSuffix + " -> " + value + (override == null ? "" : " (override)"));
            // The dirty flag is set only after the write returned without error, so
            // saveServerConfigDocuments persists it.
            replaceItemValue(doc, name, value, attrs);
            if (doc == serversDoc) {
                serversDocModified = true;
            }
            if (doc == serverConfigDoc) {
                serverConfigDocModified = true;
            }
            return true;
        }
        catch (NotesException e) {
            logger.log(Level.SEVERE, logPrefix + "putItemValue(" + name + nameSuffix + ", " + value + ")", e);
            // On error nothing is marked dirty and false is returned, so callers see no change.
            return false;
        }
    }


    private boolean
    openServerConfigDocuments()
    {
        // Both documents are fetched even if the first is missing, so each missing one gets its
        // own log line.
        serversDoc = getServerDoc(null);
        serverConfigDoc = getServerConfigDoc(null);
        if (serversDoc == null) { logger.severe(logPrefix + "Unable to find Server doc!"); }
        if (serverConfigDoc == null) { logger.severe(logPrefix + "Unable to find Server Config doc!"); }
        return serversDoc != null && serverConfigDoc != null;
    }


    private void
    saveServerConfigDocuments()
    {
        boolean anyFailure = false;
        boolean saved;
        // Each document is saved independently: a failure on one does not stop the other, and its
        // dirty flag stays set for a retry.
        if (serversDocModified) {
            try {
                // save(true) forces the save even if someone else changed the note since it was
                // opened.
                saved = serversDoc.save(/*force*/true);
                logger.info(logPrefix + "saveServerDocuments: ($Servers): " + (saved ? "was saved OK" : "was NOT saved!"));
                if (saved) {
                    serversDocModified = false;
                }
                else {
                    anyFailure = true;
                }
            }
            catch (NotesException e) {
                logger.log(Level.SEVERE, logPrefix + "saveServerDocuments: ($Servers)", e);
                anyFailure = true;
            }
        }
        if (serverConfigDocModified) {
            try {
                saved = serverConfigDoc.save(/*force*/true);
                logger.info(logPrefix + "saveServerDocuments: ($ServerConfig): " + (saved ? "was saved OK" : "was NOT saved!"));
                if (saved) {
                    serverConfigDocModified = false;
                }
                else {
                    anyFailure = true;
                }
            }
            catch (NotesException e) {
                logger.log(Level.SEVERE, logPrefix + "saveServerDocuments: ($ServerConfig)", e);
                anyFailure = true;
            }
        }
        if (anyFailure) {
            logger.warning(logPrefix + "Config changes may not be in effect!");
        }
    }


    private boolean
    waitForServiceState(String processName, int servicePort1, int servicePort2, int targetState)
    {
        // One 60-second budget is shared by all sub-waits; each sub-wait gets only the time that
        // is left.
        long maxWaitSeconds = 60;
        boolean processStateOK = false;
        // A negative port counts as already satisfied, which is how callers pass -1 to skip a
        // port.
        boolean port1StateOK = servicePort1 < 0;
        boolean port2StateOK = servicePort2 < 0;
        String serviceSummary = processName + (servicePort1 >= 0 ? (", port "+servicePort1) : "") + (servicePort2 >= 0 ? (", port "+servicePort2) : "");
        logger.info(logPrefix + "Waiting for service (" + serviceSummary + ") to become " + (targetState == ServiceActive ? "active." : "inactive."));
        long tryUntil = System.currentTimeMillis() + maxWaitSeconds * 1000;
        while (true) {
            if (processStateOK && port1StateOK && port2StateOK) {
                logger.info(logPrefix + "Service (" + serviceSummary + ") now " + (targetState == ServiceActive ? "active." : "inactive."));
                return true;
            }
            long timeLeft = tryUntil - System.currentTimeMillis();
            if (timeLeft <= 0) {
                break;
            }
            boolean needSleep = true;
            // Starting checks the process first and then the ports; stopping checks the ports
            // first, port 2 before port 1, and the process last. The first sub-wait that fails
            // ends the whole wait.
            if (targetState == ServiceActive && !processStateOK) {
                if (!waitForProcessState(processName, true, timeLeft)) {
                    break;
                }
                processStateOK = true;
                needSleep = false;
            }
            else if (targetState == ServiceActive && !port1StateOK) {
                if (!waitForPortState(servicePort1, true, timeLeft)) {
                    break;
                }
                port1StateOK = true;
                needSleep = false;
            }
            else if (targetState == ServiceActive && !port2StateOK) {
                if (!waitForPortState(servicePort2, true, timeLeft)) {
                    break;
                }
                port2StateOK = true;
                needSleep = false;
            }
            else if (targetState == ServiceInactive && !port2StateOK) {
                if (!waitForPortState(servicePort2, false, timeLeft)) {
                    break;
                }
                port2StateOK = true;
                needSleep = false;
            }
            else if (targetState == ServiceInactive && !port1StateOK) {
                if (!waitForPortState(servicePort1, false, timeLeft)) {
                    break;
                }
                port1StateOK = true;
                needSleep = false;
            }
            else if (targetState == ServiceInactive && !processStateOK) {
                if (!waitForProcessState(processName, false, timeLeft)) {
                    break;
                }
                processStateOK = true;
                needSleep = false;
            }
            // A sleep happens only when no branch ran, which needs a target state other than the
            // two constants.
            if (needSleep) {
                long sleepFor = tryUntil - System.currentTimeMillis();
                if (sleepFor <= 0) {
                    break;
                }
                if (sleepFor > 2000) {
                    sleepFor = 2000;
                }
                try { Thread.sleep(sleepFor); } catch (InterruptedException e) { }
            }
        }
        logger.info(logPrefix + "Service (" + serviceSummary + ") did not become " + (targetState == ServiceActive ? "active" : "inactive") + " in " + maxWaitSeconds + " seconds!");
        // false after the budget runs out; callers in this class ignore the result and carry on.
        return false;
    }


    private boolean
    waitForPortState(int port, boolean open, long maxWaitMillis)
    {
        long tryUntil = System.currentTimeMillis() + maxWaitMillis;
        while (true) {
            long timeLeft = tryUntil - System.currentTimeMillis();
            if (timeLeft <= 0) {
                break;
            }
            try {
                // Connects to the port on localhost, using the remaining time as the connect
                // timeout. Success means open, a refused connection means closed, and a timeout
                // counts as closed only when closed is what is wanted.
                InetAddress addr = InetAddress.getByName("localhost");
                SocketAddress sockaddr = new InetSocketAddress(addr, port);
                Socket socket = new Socket();
                // The cast is safe because the remaining time never exceeds the caller's budget,
                // at most 60000 ms here.
                socket.connect(sockaddr, (int)timeLeft); // SocketTimeoutException if it doesn't connect!
                socket.close();
                if (open) {
                    logger.info(logPrefix + "Port " + port + " open.");
                    return true;
                }
            }
            catch (SocketTimeoutException e) { // Indeterminate
                if (!open) {
                    logger.info(logPrefix + "Port " + port + " closed.");
                    return true;
                }
                // A timeout while waiting for open ends the wait at once instead of polling again.
                break;
            }
            catch (ConnectException e) { // The port was closed
                if (!open) {
                    logger.info(logPrefix + "Port " + port + " closed.");
                    return true;
                }
            }
            catch (Exception e) {
                // Any other error ends the wait with false.
                logger.log(Level.SEVERE, logPrefix + "waitForPortState ", e);
                return false;
            }
            // Polls at most every 2 seconds and never sleeps past the deadline.
            long sleepFor = tryUntil - System.currentTimeMillis();
            if (sleepFor <= 0) {
                break;
            }
            if (sleepFor > 2000) {
                sleepFor = 2000;
            }
            try { Thread.sleep(sleepFor); } catch (InterruptedException e) { }
        }
        logger.info(logPrefix + "Port " + port + " did not become " + (open ? "open" : "closed") +" in " + maxWaitMillis + "ms!");
        return false;
    }


    private boolean
    waitForProcessState(String processName, boolean running, long maxWaitMillis)
    {
        long tryUntil = System.currentTimeMillis() + maxWaitMillis;
        // One checker is reused across polls; checkProcesses refreshes it before each test.
        ProcessChecker pc = new ProcessChecker("-u " + DominoTeamNames.getDataTeam(), DominoTeamNames.getCodeTeam());
        while (true) {
            long timeLeft = tryUntil - System.currentTimeMillis();
            if (timeLeft <= 0) {
                break;
            }
            pc.checkProcesses();
            if (pc.processExists(processName)) {
                if (running) {
                    logger.info(logPrefix + "Process " + processName + " is running.");
                    return true;
                }
            }
            else {
                if (!running) {
                    logger.info(logPrefix + "Process " + processName + " is not running.");
                    return true;
                }
            }
            // Polls at most every 2 seconds and never sleeps past the deadline.
            long sleepFor = tryUntil - System.currentTimeMillis();
            if (sleepFor <= 0) {
                break;
            }
            if (sleepFor > 2000) {
                sleepFor = 2000;
            }
            try { Thread.sleep(sleepFor); } catch (InterruptedException e) { }
        }
        logger.info(logPrefix + "Process " + processName + " did not become " + (running ? "running" : "not running") +" in " + maxWaitMillis + "ms!");
        return false;
    }


    /**
     * Configures the Domino HTTP task with the given HTTP port and plain
     * HTTP enabled, for the SSL setup.
     *
     * @param uniConfSetup The domain settings, with the HTTP port included.
     */
    public void
    setupWwwForSslSetup(UniConfGlobalEmailSetup uniConfSetup)
    {
        boolean anyChanges = false;
        // Configure the HTTP task...
        logger.info(logPrefix + "Configuring HTTP task for SSL setup.");
        // Here the port is taken as a number directly, with no text parse or fallback as in
        // synchWebmailSetup.
        int port = uniConfSetup.getHTTPPort();
        anyChanges |= putItemValue(serversDoc, "HTTP_Port", new Double(port));
        // Only plain HTTP is switched on; the SSL mode is not touched, and manageHTTPTask then
        // waits on whatever ports the stored modes expect.
        anyChanges |= putItemValue(serversDoc, "HTTP_NormalMode", "1");
        saveServerConfigDocuments();
        if (anyChanges) {
            logger.info(logPrefix + "HTTP task settings changed for SSL setup.");
        }
        manageHTTPTask(anyChanges);
    }


    // Helper method...
    private boolean
    synchGlobalDomainDoc(UniConfGlobalEmailSetup uniConfSetup)
    {
        Document domainDoc = null;
        boolean createdOrModified = false;

        try {
            // Open/Create a Domain Doc
            String globalDomainName = dsi.getDominoDomainName();
            // The map holds the item values the search matches on; the lookup runs in the
            // ($Domains) view of the names database.
            HashMap items = new HashMap();
            items.put("Form", "Domain");
            items.put("Type", "Domain");
            items.put("DomainType", "GlobalDomain");
            items.put("DomainName", globalDomainName);
            domainDoc = DominoUtils.searchDatabase(getNamesDatabase(), "($Domains)", items);
            if (domainDoc != null) {
                logger.info(logPrefix + "Updating Global Domain Document for domain: " + globalDomainName);
            }
            else {
                logger.info(logPrefix + "Creating Global Domain Document for domain: " + globalDomainName);
                // A new document is marked as changed at once, so it is saved even if the puts
                // below find nothing to change.
                domainDoc = getNamesDatabase().createDocument();
                createdOrModified = true;
                domainDoc.replaceItemValue("Form", "Domain");
                domainDoc.replaceItemValue("Type", "Domain");
                domainDoc.replaceItemValue("DomainType", "GlobalDomain");
                // Form defaults are computed before the fixed values are set, so they do not
                // overwrite them.
                domainDoc.computeWithForm(false, false);
                domainDoc.replaceItemValue("GlobalDomainTasks", "SMTP");
                domainDoc.replaceItemValue("SMTPAddrLookup", "1");
                domainDoc.replaceItemValue("SMTPLocalPart", "2");
                domainDoc.replaceItemValue("SMTPNotesDomainIncluded", "0");
                domainDoc.replaceItemValue("SMTP822Format", "2");
                domainDoc.replaceItemValue("Comments", null);
                domainDoc.replaceItemValue("Owner", "LocalDomainAdmins");
                domainDoc.replaceItemValue("LocalAdmin", "LocalDomainAdmins");
            }


            // Update the settings...
            if (putItemValue(domainDoc, "OtherDomainName", globalDomainName)) { createdOrModified = true; }
            if (putItemValue(domainDoc, "LocalPrimaryInternetDomain", dsi.getDominoMailDomainName())) { createdOrModified = true; }
            if (putItemValue(domainDoc, "DomainName", globalDomainName)) { createdOrModified = true; }
            Vector virtualDomains = uniConfSetup.getVirtualDomains();
            if (putItemValue(domainDoc, "LocalInternetDomainAliases", virtualDomains)) { createdOrModified = true; }
            Vector smtpDomains = new Vector();
            smtpDomains.add(dsi.getDominoMailDomainName());
            // The mail domain comes first, then the virtual domains: mail domain "m1" with virtual
            // ["v1", "v2"] gives ["m1", "v1", "v2"].
            smtpDomains.addAll(virtualDomains);
            if (putItemValue(domainDoc, "SMTPDomainSuffixes", smtpDomains)) { createdOrModified = true; }
            if (createdOrModified) {
                domainDoc.save();
                logger.info(logPrefix + "Global Domain Document for domain: " + globalDomainName + " - successfully synched.");
            }
            else {
                logger.info(logPrefix + "Global Domain Document for domain: " + globalDomainName + " - required no changes.");
            }
        }
        catch (NotesException e) {
            logger.log(Level.SEVERE, logPrefix + "synchGlobalDomainDoc", e);
            // On error the flag may already be true even though the document was not saved, so the
            // caller can restart tasks for an unsaved change.
            return createdOrModified;
        }
        finally {
            DominoUtils.safeRecycle(domainDoc);
        }
        return createdOrModified;
    }


    /**
     * Resolved once, when the class loads; the redirector files and branding directories below are
     * under this home directory.
     */
    private static final String BackupTeamHomeDir = "/home/" + DominoTeamNames.getBackupTeam();
    private static final String DWARedirFilesDir = BackupTeamHomeDir + "/DWA_Redirector_Files";

    private static final String OLD_DWARedirectDbName = "ZentatecDWA.nsf";
    private static final String DWARedirectDbName = "redirect.nsf";
    private static final String EnglishDWARedirectTemplateName = "iwaredir.ntf";
    private static final String EnglishDomCfgTemplateName = "domcfg5.ntf";
    private static final String DomCfgDbName = "domcfg.nsf";


    /**
     * Removes the old redirector database, sets up domcfg.nsf from the
     * (localized) template, creates redirect.nsf from iwaredir.ntf and
     * configures it.
     *
     * @param uniConfSetup The new domain config (see UniConfGlobalEmailSetup)
     *
     * @return true if the redirector's SSL port changed.
     */
    public boolean
    setupDWARedirection(UniConfGlobalEmailSetup uniConfSetup)
    {
        // Gated by the webmail option, the same bit that guards synchWebmailSetup.
        if (!isSynchWebmail()) {
            return false;
        }

        if (getDbDirectory() == null || uniConfSetup == null) {
            return false;
        }

        // The old redirector is removed only if its file exists; any error is logged and setup
        // continues.
        if (new File("/local/notesdata", OLD_DWARedirectDbName).exists()) {
            logger.info(logPrefix + "Old redirector database " + OLD_DWARedirectDbName + " is present - attempting removal...");
            Database db = null;
            try {
                db = getDbDirectory().openDatabase(OLD_DWARedirectDbName);
                if (db != null) {
                    logger.info(logPrefix + "Removing old redirector database " + OLD_DWARedirectDbName);
                    db.remove();
                    logger.info(logPrefix + "Removed old redirector database " + OLD_DWARedirectDbName);
                }
                else {
                    logger.info(logPrefix + "Old redirector database " + OLD_DWARedirectDbName + " could not be opened - not removing.");
                }
            }
            catch (Exception e) {
                logger.info(logPrefix + "Error removing old redirector database " + OLD_DWARedirectDbName + " (" + e + ")");
            }
            finally {
                DominoUtils.safeRecycle(db);
            }
        }

        String javaLanguageCode = ZentatecLocale.getLocale().toString();
        // A missing locale string falls back to "en"; the dash code derived from it is only used
        // in log messages here.
        if (javaLanguageCode == null || javaLanguageCode.length() == 0) {
            javaLanguageCode = "en";
        }
        String dominoLanguageCode = LanguageCodeMapping.getDashCode(javaLanguageCode);
        logger.info(logPrefix + "Setting up DWA Redirection for '" + dominoLanguageCode + "'");
        new DominoNative();

        String baseFilename = new File(DWARedirFilesDir, DomCfgDbName).getAbsolutePath();
        // Tries the localized domcfg file, then the English localized one, and finally the plain
        // template name.
        String localizedFilename = ZentatecLocale.getLocalizedFile(baseFilename);
        if (localizedFilename == null || !(new File(localizedFilename)).exists()) {
            localizedFilename = ZentatecLocale.getLocalizedFile(baseFilename, "en");
            if (localizedFilename == null || !(new File(localizedFilename)).exists()) {
                localizedFilename = EnglishDomCfgTemplateName;
            }
        }
        // A new domcfg.nsf is created from the template; an existing one keeps its data and only
        // its design is replaced.
        if (!new File("/local/notesdata", DomCfgDbName).exists()) {
            createDbFromTemplate(localizedFilename, DomCfgDbName, "HTTP login", /*signSource*/false);
        }
        else {
            DominoUtils.cloneDesignOfDatabase(getDbDirectory(), localizedFilename, DomCfgDbName);
        }

        createDbFromTemplate(EnglishDWARedirectTemplateName, DWARedirectDbName, "Lotus Foundations DWA Redirector", /*signSource*/false);

        baseFilename = new File(DWARedirFilesDir, EnglishDWARedirectTemplateName).getAbsolutePath();
        localizedFilename = ZentatecLocale.getLocalizedFile(baseFilename);
        if (localizedFilename == null || !(new File(localizedFilename)).exists()) {
            localizedFilename = EnglishDWARedirectTemplateName;
        }
        // The return value reports only whether the redirector's SSL port changed.
        boolean anyChanges = modifyDWARedirectorSettings(uniConfSetup);
        logger.info(logPrefix + "Finished setting up DWA Redirection for '" + dominoLanguageCode + "': changes = " + anyChanges);
        return anyChanges;
    }


    // Helper method...
    private boolean
    modifyDWARedirectorSettings(UniConfGlobalEmailSetup uniConfSetup)
    {
        // While SSL setup is still required, nothing is changed and the branding update below is
        // skipped as well.
        if (DominoSSLSetup.sslSetupRequired()) {
            return false;
        }
        if (!new File("/local/notesdata", DWARedirectDbName).exists()) {
            return false;
        }

        Database redir = null;
        DocumentCollection dc = null;
        Document mainDoc = null;
        boolean portChanged = false;
        try {
            redir = getDbDirectory().openDatabase(DWARedirectDbName);
            dc = redir.getAllDocuments();
            // The first document of the database is taken as the redirector's settings document.
            mainDoc = dc.getFirstDocument();
            mainDoc.computeWithForm(false, false);
            String oldSslPort = DominoUtils.getItemValueString(mainDoc, "SSLPort");
            String sslPort = "443";

            // Unless bit 8 of the integration flags is set, use the webmail SSL port.
            if ((uniConfSetup.getHttpdDominoIntegrationPrimary() & UniConfGlobalEmailSetup.DominoHTTPS) == 0) {
                sslPort = "" + uniConfSetup.getWebmailSSLPort();
            }
            mainDoc.replaceItemValue("SSLPort", sslPort);
            mainDoc.replaceItemValue("ForceSSL", "1");
            // Compared as text, so "443" against a stored "443" is no change.
            portChanged = !sslPort.equals(oldSslPort);
            logger.info(logPrefix + "DWA redirector SSLPort -> " + sslPort + " " + (portChanged ? "[changed]" : "[no change]"));
            // ForceSSL and RedirectionTime are written on every call, but only the port counts as
            // a change.
            mainDoc.replaceItemValue("RedirectionTime", new Double(0));
            mainDoc.save();
        }
        catch (NotesException e) {
            logger.log(Level.SEVERE, logPrefix + "Error modifying DWA redirect database", e);
        }
        finally {
            DominoUtils.safeRecycle(mainDoc);
            DominoUtils.safeRecycle(dc);
            DominoUtils.safeRecycle(redir);
        }

        // Runs even after a failed update, since the catch only logs.
        updateDWABranding();
        return portChanged;
    }


    private static final String iNotesBrandingDir = BackupTeamHomeDir + "/iNotes++";
    /**
     * Last directory state, stored on disk between runs; it is created and loaded on the first
     * updateBranding call.
     */
    private DirectorySnapshot iNotesSnapshot;
    /**
     * Logo file and modification time from the last successful conversion; updateDWABranding skips
     * the work while both are unchanged.
     */
    private File lastDWALoginPageLogoUsed;
    private long lastDWALoginPageLogoTimestamp;
    /**
     * Matched against the file name without its extension; the extension must be .gif, .jpg or
     * .jpeg.
     */
    private static final String DWALoginPageLogoBasename = "DWALoginPageLogo"; // without extension (can be a GIF or JPG)


    /**
     * Scans the iNotes++ directory under the backup team's home dir for
     * changes; if changes have been made, the DWA and iNotes branding is
     * brought up to date with the files on disk.
     *
     * @return true if anything was changed
     */
    public boolean
    updateBranding()
    {
        if (!isSynchiNotesBranding()) {
            return false;
        }

        if (getDbDirectory() == null) {
            return false;
        }

        // The stored snapshot is loaded once per instance; a load error is only logged and the
        // diff goes ahead.
        if (iNotesSnapshot == null) {
            iNotesSnapshot = new DirectorySnapshot(iNotesBrandingDir);
            try {
                iNotesSnapshot.loadSnapshot();
            }
            catch (IOException e) {
                logger.log(Level.WARNING, logPrefix + "Failed to load snapshot of " + iNotesBrandingDir, e);
            }
        }

        DirectorySnapshot currentSnapshot = new DirectorySnapshot(iNotesBrandingDir);
        currentSnapshot.takeSnapshot();
        Vector newFiles = new Vector();
        Vector deletedFiles = new Vector();
        Vector changedFiles = new Vector();
        // diff fills the three vectors and returns false when nothing changed, in which case no
        // branding work is done.
        if (!iNotesSnapshot.diff(currentSnapshot, newFiles, deletedFiles, changedFiles)) {
            return false;
        }

        logger.info(logPrefix + "Changes detected in " + iNotesBrandingDir);
        // The new state is kept in memory and stored to disk before the branding is applied, so a
        // failed update is not retried until files change again.
        iNotesSnapshot = currentSnapshot;
        try {
            iNotesSnapshot.storeSnapshot();
        }
        catch (IOException e) {
            logger.log(Level.WARNING, logPrefix + "Failed to store snapshot of " + iNotesBrandingDir, e);
        }
        updateDWABranding();
        // The DWA logo is handled first, then the file resources in the iNotes forms database.
        updateiNotesBranding(newFiles, deletedFiles, changedFiles);
        return true;
    }


    private void
    updateDWABranding()
    {
        if (!isSynchiNotesBranding()) {
            return;
        }

        // The iNotes++ directory is preferred; the redirector files directory is only used when it
        // has no logo.
        File currentDWALoginPageLogoFile = locateDWALoginPageLogoFile(iNotesBrandingDir);
        if (currentDWALoginPageLogoFile == null) {
            // Fall back to the DWA_Redirector_Files directory.
            currentDWALoginPageLogoFile = locateDWALoginPageLogoFile(DWARedirFilesDir);
        }
        // Skips when the same file with the same timestamp was last used. If the logo has been
        // deleted, the equals test is false and the null check below returns.
        if (lastDWALoginPageLogoUsed != null && lastDWALoginPageLogoUsed.equals(currentDWALoginPageLogoFile) &&
            lastDWALoginPageLogoTimestamp == currentDWALoginPageLogoFile.lastModified()) {
            return;
        }

        // Note that currentDWALoginPageLogoFile may be null if they've deleted a file...

        if (currentDWALoginPageLogoFile == null) {
            return;
        }

        logger.info(logPrefix + "Updating DWA images.");
        // Render the image as something that can be injected into the DXL
        String imageDXL = DominoUtils.imageToDXL(currentDWALoginPageLogoFile);
        // If conversion fails, the cache is not updated, so the next call tries again.
        if (imageDXL == null) {
            logger.info(logPrefix + "Couldn't load " + currentDWALoginPageLogoFile + " (no changes to DWA login pages)");
            return;
        }
        // The cache is updated before the databases are changed, so a failed database update is
        // not retried until the file changes.
        lastDWALoginPageLogoUsed = currentDWALoginPageLogoFile;
        lastDWALoginPageLogoTimestamp = currentDWALoginPageLogoFile.lastModified();

        updateDWABrandingInDomcfg(DomCfgDbName, imageDXL);
        updateDWABrandingInDomcfg(EnglishDomCfgTemplateName, imageDXL);
        // Localized copies match names such as "domcfg_de.nsf" or "domcfg_pt_BR.nsf", two to five
        // characters between "domcfg_" and ".nsf".
        final Pattern p = Pattern.compile("domcfg_.{2,5}\\.nsf"); // localized domcfg databases
        File[] files = (new File(DWARedirFilesDir)).listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                return p.matcher(pathname.getName()).matches();
            }
        });
        // A missing directory makes listFiles return null, and the loop does nothing.
        for (int i = 0; files != null && i < files.length; i++) {
            updateDWABrandingInDomcfg(files[i].getAbsolutePath(), imageDXL);
        }
    }


    private File
    locateDWALoginPageLogoFile(String dir)
    {
        // Find out what file to use...
        File[] files = (new File(dir)).listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                // Non-files are rejected, and so is any name whose base is not exactly
                // DWALoginPageLogo, case included: "DWALoginPageLogo.JPG" matches,
                // "dwaloginpagelogo.gif" does not.
                if (!pathname.isFile()) {
                    return false;
                }
                String filename = pathname.getName();
                int index = filename.lastIndexOf('.');
                if (index < 0) {
                    return false;
                }
                String basename = filename.substring(0, index);
                if (!basename.equals(DWALoginPageLogoBasename)) {
                    return false;
                }
                filename = filename.toLowerCase();
                return filename.endsWith(".gif") || filename.endsWith(".jpg") || filename.endsWith(".jpeg");
            }
        });
        if (files == null || files.length == 0) {
            return null;
        }
        // When several files match, the first one returned is used, and File.listFiles guarantees
        // no order.
        return files[0];
    }


    // Replaces the <picture> of the $$LoginUserForm in the given database
    private void
    updateDWABrandingInDomcfg(String database, final String currentDWALoginPageLogoDXL)
    {
        logger.info(logPrefix + "Updating DWA Login Page logo in: " + database);
        Database domcfgDB = null;
        Form form = null;
        Document formDoc = null;

        try {
            // Open the database and the correct note...
            domcfgDB = getDbDirectory().openDatabase(database);
            // The login form's UNID is taken from its Notes URL so the DXL processor can work on
            // the design note itself.
            form = domcfgDB.getForm("$$LoginUserForm");
            String formUNID = DominoUtils.getUNIDFromURL(form.getNotesURL());
            formDoc = domcfgDB.getDocumentByUNID(formUNID);


            DominoDXLProcessor dxp = new DominoDXLProcessor(getSession())
            {
                protected Object
                processDXL(String dxl)
                    throws NotesException
                {
                    // Do not bother if there's no <picture> tag...
                    int[] pictureOffsets = new int[4];
                    // Without a picture tag the method returns null; otherwise the text from
                    // offset 0 through offset 3, inclusive, is replaced by the new image DXL.
                    if (!DominoUtils.locateTagPairInDXL(dxl, "picture", 0, pictureOffsets)) {
                        return null;
                    }


                    // Build a modified note...
                    StringBuilder sb = new StringBuilder(dxl.length() + currentDWALoginPageLogoDXL.length());
                    sb.append(dxl.substring(0, pictureOffsets[0]));
                    sb.append(currentDWALoginPageLogoDXL);
                    sb.append(dxl.substring(pictureOffsets[3] + 1));
                    dxl = sb.toString();


                    // Update the <datetime> in the <modified> tags if possible
                    int[] modifiedOffsets = new int[4];
                    if (DominoUtils.locateTagPairInDXL(dxl, "modified", 0, modifiedOffsets)) {
                        int[] datetimeOffsets = new int[4];
                        // The timestamp is only replaced when the datetime tag closes before the
                        // modified tag does; the text between offset 1 and offset 2 becomes the
                        // current time.
                        if (DominoUtils.locateTagPairInDXL(dxl, "datetime", modifiedOffsets[1], datetimeOffsets) && datetimeOffsets[2] < modifiedOffsets[2]) {
                            sb = new StringBuilder(dxl.length());
                            sb.append(dxl.substring(0, datetimeOffsets[1] + 1));
                            sb.append(Convert.nowToISO8601());
                            sb.append(dxl.substring(datetimeOffsets[2]));
                            dxl = sb.toString();
                        }
                    }


                    return dxl;
                }
            };
            dxp.setExitOnFirstFatalError(true);
            dxp.setConvertNotesBitmapsToGIF(true);
            dxp.setDesignImportOption(6); // it's a design element update
            Vector noteIDs = dxp.process(formDoc, domcfgDB);
            // An empty result only logs the lengths of the export and import logs.
            if (noteIDs.size() == 0) {
                logger.info(logPrefix + "DWA Login Page export results: " + dxp.getExportLog().length());
                logger.info(logPrefix + "DWA Login Page import results: " + dxp.getImportLog().length());
            }
        }
        catch (NotesException e) {
            logger.log(Level.WARNING, logPrefix + "Error changing DWA Login Page", e);
        }
        finally {
            DominoUtils.safeRecycle(formDoc);
            DominoUtils.safeRecycle(form);
            DominoUtils.safeRecycle(domcfgDB);
        }
    }


    private void
    updateiNotesBranding(Vector newFiles, Vector deletedFiles, Vector changedFiles)
    {
        if (!isSynchiNotesBranding()) {
            return;
        }

        HashMap nameToFileMap = new HashMap(); // Maps file resource names to Files
        Iterator it;
        // Only new and changed files are mapped to their paths under the branding directory; a
        // name in both lists maps to the same file.
        for (it = newFiles.iterator(); it.hasNext(); ) {
            String fileResourceName = (String)it.next();
            nameToFileMap.put(fileResourceName, new File(iNotesBrandingDir, fileResourceName));
        }
        for (it = changedFiles.iterator(); it.hasNext(); ) {
            String fileResourceName = (String)it.next();
            nameToFileMap.put(fileResourceName, new File(iNotesBrandingDir, fileResourceName));
        }
        // Without a forms database nothing is updated, and updateBranding has already stored the
        // new snapshot.
        String formsDB = findFormsDatabase(); // e.g. "iNotes/Forms80.nsf"
        if (formsDB == null) {
            logger.warning(logPrefix + "Can't update iNotes branding.");
            return;
        }

        Database db = null;
        try {
            db = getDbDirectory().openDatabase(formsDB);
            // Each mapped name is passed with its file to replaceFileResources for the forms
            // database.
            DominoUtils.replaceFileResources(getSession(), db, nameToFileMap);
        }
        catch (NotesException e) {
            logger.log(Level.SEVERE, logPrefix + "Can't open ", e);
        }
        finally {
            DominoUtils.safeRecycle(db);
        }
    }


    private String
    findFormsDatabase()
    {
        File dir = new File("/local/notesdata", "iNotes");
        if (!dir.isDirectory()) {
            logger.warning(logPrefix + "Not a directory: " + dir);
            return null;
        }

        String[] files = dir.list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                // Any name starting with "Form" and ending in ".nsf" matches, and the first one
                // listed is used; File.list gives no order.
                return name.startsWith("Form") && name.endsWith(".nsf");
            }
        });

        if (files == null || files.length == 0) {
            logger.warning(logPrefix + "Forms*.nsf not found in: " + dir);
            return null;
        }
        return "iNotes/" + files[0];
    }
}
