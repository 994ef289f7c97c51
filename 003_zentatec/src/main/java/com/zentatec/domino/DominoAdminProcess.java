package com.zentatec.domino;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import lotus.domino.AdministrationProcess;
import lotus.domino.Database;
import lotus.domino.DateTime;
import lotus.domino.Document;
import lotus.domino.Name;
import lotus.domino.NotesException;
import lotus.domino.Session;
import lotus.domino.View;
import lotus.domino.ViewEntry;

/**
 * High-level methods to invoke AdminProcess
 * <p/>
 * Primarily used to invoke Adminp through the ProxyAction mechanism.
 */
public class DominoAdminProcess {
    /**
     * An instance of java.util.Logger.
     */
    private static Logger logger = Logger.getLogger("com.zentatec.domino.DominoAdminProcess");
    /**
     * Prefix to prepend to all logging.
     */
    protected String logPrefix = "DominoAdminProcess: ";

    /*-------------------------------------------------------------------------*/

    /**
     * A reference to the DominoSession that we have attached to the Domino server.
     */
    private final DominoSession domSess;
    /**
     * A reference to the admin4.nsf database (only kept open on the admin server).
     */
    private Database adminpDatabase;
    /**
     * The DominoName of the administration server.
     */
    private DominoName adminServerName;
    /**
     * The AdministrationProcess to use.
     */
    private AdministrationProcess adminp;
    /**
     * Whether nudges are currently suppressed. Initial default is false.
     */
    private boolean suppressNudges;
    /**
     * If this is true, then we have missed a nudge, and we should nudge when nudges are turned back on.
     */
    private boolean nudgePending;
    /**
     * The time that adminp was last nudged (initial value 0).
     */
    private long adminPLastNudged;
    /**
     * The last-modified date of the admin database as of our last nudge.
     */
    private Date adminpModified;
    /**
     * Expected parameter types for methods designed to approve an adminp request.
     */
    private static Class[] approvalMethodParamTypes;
    /**
     * Map of request IDs to an execution location code.
     */
    private static HashMap RequestToLocationMap;

    /*-------------------------------------------------------------------------*/

    /**
     * Constructor.
     */
    public DominoAdminProcess(DominoSession domSess) {
        // The session is kept for the life of this object; nothing about the admin server is
        // looked up here, that waits for the first call that needs it.
        this.domSess = domSess;
    }

    /*-------------------------------------------------------------------------*/

    /**
     * Determine and remember whether this the admin server for adminp requests.
     * If it is, the <code>adminp</code> AdministrationProcess is created.
     *
     * @return whether this is the admin server
     */
    private boolean isAdminServer() {
        // The lookup runs once, and again only after recycle() clears adminServerName; the
        // answer is carried only by whether adminp was created.
        if (adminServerName == null) {
            logger.info(logPrefix + "Checking if this is the admin server for adminp requests...");

            try {
                adminpDatabase = domSess.getDbDirectory().openDatabase("admin4.nsf");
                adminServerName = DominoUtils.getAdminServerName(adminpDatabase);
                if (adminServerName == null) {
                    // The empty name marks the lookup as done, so admin4.nsf is not opened and its
                    // view read again on every call.
                    adminServerName = new DominoName(); // leave empty if none, so we don't keep getting the view
                }

                DominoName thisServerName = DominoUtils.getServerNameFromDominoEnv();

                if (thisServerName.equals(adminServerName)) {
                    logger.info(logPrefix + "This IS the admin server for adminp requests.");
                    // adminp is created only here, and only when this server's name equals the
                    // admin server's name; adminpDatabase stays open only in that case.
                    adminp = domSess.getSession().createAdministrationProcess("");
                } else {
                    logger.info(logPrefix + "This IS NOT the admin server for adminp requests.");
                    // Off the admin server the database is released at once, since no request
                    // documents are written here.
                    DominoUtils.safeRecycle(adminpDatabase);
                    adminpDatabase = null;
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, logPrefix + "Error determining admin server", e);
                // Any failure also counts as done and leaves adminp null, so later calls return
                // false without retrying.
                adminServerName = new DominoName(); // leave empty if none, so we don't keep getting a view
            }
        }

        return (adminp != null);
    }

    /*-------------------------------------------------------------------------*/

    /**
     * Throw away caches and pre-loaded data in preparation for a domSess.recycle()
     */
    public void recycle()
            throws NotesException {
        DominoUtils.safeRecycle(adminpDatabase);
        adminpDatabase = null;
        DominoUtils.safeRecycle(adminp);
        adminp = null;
        adminServerName = null;
    }

    /*-------------------------------------------------------------------------*/

    /**
     * Get AdministationProcess to use to invoke Adminp.
     * It will only return an AdministrationProcess if this is the current admin server
     * for adminp requests.
     *
     * @return The AdministrationProcess to use (for the means of nudging adminp, see #nudgeAdminP).
     *         If it is not appropriate to generate adminp requests on this server, it returns null.
     */
    public AdministrationProcess getAdminProc() {
        if (isAdminServer()) {
            // Certifier file and password are applied again on every hand-out, not only once after
            // creation.
            prepareAdminp(); // ensure ready to use any time we want to make requests
            return adminp;
        }
        return null;
    }

    /*-------------------------------------------------------------------------*/

    /**
     * Prepare adminp so that it is ready for use.
     * The freshly-created adminp does not have certifier ID and password ready.
     */
    private void prepareAdminp() {
        // Without adminp nothing is set; a missing certifier ID only logs a warning and does not
        // stop the caller.
        if (adminp != null) {
            try {
                File certifierIDFile = PasswordAndIDManager.getValidatedCertifierIDFile();
                if (certifierIDFile == null) {
                    logger.warning("DominoAdminProcess: Cannot get certifier ID file - requests requiring certifier may not complete.");
                } else {
                    adminp.setCertifierFile(certifierIDFile.getAbsolutePath());
                    adminp.setCertifierPassword(PasswordAndIDManager.getCertifierPassword());
                }
            } catch (NotesException e) {
                logger.log(Level.SEVERE, "Error preparing AdministrationProcess for use", e);
            }
        }
    }

    /*-------------------------------------------------------------------------*/

    /**
     * Nudge adminp process - let it know there *may* be something new to do.
     */
    public void nudgeAdminP() {
        if (suppressNudges) {
            // While suppressed the nudge is only recorded; setSuppressNudges(false) replays it.
            nudgePending = true;
            return;
        }

        if (!isAdminServer()) {
            // A pending nudge is dropped off the admin server, since there is nothing to nudge
            // here.
            nudgePending = false;
            return;
        }

        // we have a built-in limit on how often we do the nudge, to protect against endless loops
        // (the request processing on the admin server will cause a modification to admin4.nsf,
        // which will bring us back here, which will nudge, which will cause a modification, which...)
        //
        if (System.currentTimeMillis() - adminPLastNudged < 10 * 1000) {
            // A call inside the 10-second window returns without setting nudgePending, so it is
            // dropped rather than deferred. With the initial value 0 the first call always passes;
            // nudged at t = 0 ms, a call at 9 500 ms does nothing and one at 10 000 ms goes on.
            return;
        }

        DateTime lastModified = null;
        try {
            // we keep track of the last-modified time on the database to detect whether there is anything
            // new since the last nudge
            //
            lastModified = adminpDatabase.getLastModified();
            Date temp = lastModified.toJavaDate();
            // Equal last-modified times mean admin4.nsf has not changed since the last nudge, so
            // there is nothing new to report.
            if ((adminpModified != null) && (adminpModified.compareTo(temp) == 0)) {
                return;
            }
            // Recorded before the console command is sent.
            adminpModified = temp;
        } catch (NotesException e) {
            logger.log(Level.SEVERE, logPrefix + "Could not retrieve database info", e);
            // we nudge anyway if we get this error
        } finally {
            // The DateTime is a Notes object and is recycled on every path, including the early
            // return above.
            DominoUtils.safeRecycle(lastModified); // don't leak DateTime java objects
        }

        try {
            domSess.server("tell adminp process new");
            // State changes only after the command succeeds, so after a failure the next call is
            // not held back by the 10-second limit.
            nudgePending = false;
            adminPLastNudged = System.currentTimeMillis();
        } catch (Exception e) {
            logger.log(Level.SEVERE, logPrefix + "nudgeAdminP", e);
        }
    }

    /*-------------------------------------------------------------------------*/

    /**
     * Suppress or un-suppress nudges to adminp.
     * There are some cases where we want to create numerous adminp requests and do not want adminp to even try to process them
     * until they have all been created.
     * If we are being unsuppressed and a nudge was missed while suppressed, a nudge is done.
     *
     * @param suppressNudges whether to suppress (true) or unsuppress (false) nudges
     * @return previous state
     */
    public boolean setSuppressNudges(boolean suppressNudges) {
        boolean old = this.suppressNudges;
        this.suppressNudges = suppressNudges;
        // Only turning suppression off replays anything, and only if a nudge was missed meanwhile;
        // repeating the same value is harmless.
        if (!suppressNudges) {
            if (nudgePending) {
                nudgeAdminP();
                // Approvals are retried as well; its own nudge, sent when something gets approved,
                // is subject to the same 10-second limit as the one just sent.
                processAllPendingApprovals(false);
            }
        }
        return old;
    }

    /*-------------------------------------------------------------------------*/

    /**
     * An Adminp request which can be approved.
     * The matching AdministrationProcess.approve<i>XXX</i> method is looked up by reflection
     * from the request's action name.
     */
    private class PendingApproval {
        /**
         * Holds one row of the PAAByAge view. The approve method is resolved once, in the
         * constructor, against the adminp current then; if adminp is null the method stays null
         * and approveIt returns false.
         */
        private String noteID;
        private String approvalAction;
        private String approvalActingOn;
        private Method adminpApprovalMethod;

        public PendingApproval(String noteID, String approvalAction, String approvalActingOn) {
            this.noteID = noteID;
            this.approvalAction = approvalAction;
            this.approvalActingOn = approvalActingOn;
            lookupAdminpMethod();
        }

        /**
         * Approve this item pending in the adminp action queue.
         *
         * @return whether the call succeeded, i.e. whether a nudge is needed
         */
        public boolean approveIt() {
            String label = logPrefix + "'" + approvalAction + "' for [" + noteID + ":" + approvalActingOn + "]";
            if (adminpApprovalMethod == null) {
                logger.info(label + " has no adminp method! (ignoring)");
                return false;
            } else {
                logger.info(label + ", invoking adminp." + adminpApprovalMethod.getName());
            }

            try {
                // Certifier settings are refreshed before each approval call.
                prepareAdminp();
                // Every approve method found is called with the note ID as its single String
                // argument.
                adminpApprovalMethod.invoke(adminp, new Object[]{noteID});
                logger.info(label + " succeeded");
                return true;
            } catch (Exception e) {
                logger.log(Level.SEVERE, label, e);
                return false;
            }
        }

        private void lookupAdminpMethod() {
            if (adminp == null) {
                return;
            }

            // The action text becomes a method name by dropping spaces and lower-casing the first
            // kept character, e.g. "Approve File Deletion" gives "approveFileDeletion". Other
            // punctuation is kept, so such text finds no method.
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < approvalAction.length(); i++) {
                char c = approvalAction.charAt(i);
                if (c == ' ') {
                    continue;
                }
                // first character is lower-cased, the rest are kept as they are
                if (sb.length() == 0) {
                    c = Character.toLowerCase(c);
                }
                sb.append(c);
            }

            String methodName = sb.toString();

            // Built lazily and shared by all instances; it is the one-element array {String}.
            if (approvalMethodParamTypes == null) {
                try {
                    approvalMethodParamTypes = new Class[]{Class.forName("java.lang.String")};
                } catch (ClassNotFoundException ignore) {
                    ;
                }
            }

            try {
                // getMethod finds only public methods taking exactly one String; when none matches
                // the method stays null and the request is skipped.
                adminpApprovalMethod = adminp.getClass().getMethod(methodName, approvalMethodParamTypes);
            } catch (NoSuchMethodException ignore) {
                ;
            }
        }
    }

    /*-------------------------------------------------------------------------*/

    /**
     * Approve all pending requests in the adminp.
     *
     * @param alwaysNudge whether to nudge regardless of whether anything got approved
     * @return whether something got approved
     */
    public boolean processAllPendingApprovals(boolean alwaysNudge) {
        boolean somethingGotApproved = false;
        PendingApproval pa;
        // Never null: on any problem an empty or partial list comes back.
        Vector pendingApprovals = getPendingApprovals();

        for (Iterator it = pendingApprovals.iterator(); it.hasNext();) {
            pa = (PendingApproval) it.next();
            if (pa.approveIt()) {
                somethingGotApproved = true;
            }
        }

        // With alwaysNudge false and nothing approved, adminp is left alone.
        if (somethingGotApproved || alwaysNudge) {
            nudgeAdminP();
        }

        return somethingGotApproved;
    }

    /*-------------------------------------------------------------------------*/

    /**
     * Given the admin database, parse out the adminp actions awaiting approval.
     * We look in the view "PAAByAge" which has a column Action, and secondary column "Action performed on"
     *
     * @return list of PendingApproval objects
     */
    private Vector getPendingApprovals() {
        Vector pendingApprovals = new Vector();
        ViewEntryCollectionIterator veci = null;
        try {
            // Off the admin server adminpDatabase is null, so the view could not be read.
            if (!isAdminServer()) { // must be on admin server to be able to see anything
                return pendingApprovals;
            }

            View pendingApprovalsView = adminpDatabase.getView("PAAByAge");
            veci = new ViewEntryCollectionIterator(pendingApprovalsView);
            if (pendingApprovalsView == null) {
                return pendingApprovals;
            }
            // indexOf gives -1 when the view has no such column; without the action column no
            // request can be identified.
            int actionColumn = pendingApprovalsView.getColumnNames().indexOf("Action");
            if (actionColumn < 0) {
                return pendingApprovals;
            }
            // This column is optional; without it the target shows as "?", which is used only in
            // log labels.
            int actionPerformedOnColumn = pendingApprovalsView.getColumnNames().indexOf("Action performed on");

            ViewEntry ve = null;
            while ((ve = veci.nextViewEntry()) != null) {
                String noteID = ve.getNoteID();
                // Entries without a note ID are skipped, since approval is keyed by note ID.
                if ((noteID == null) || (noteID.length() == 0)) {
                    logger.info(logPrefix + "DEBUG: getPendingApprovals: Entry has no note id!");
                    continue;
                }
                Vector columnValues = ve.getColumnValues();
                // Rows with fewer values than the action column index are skipped rather than
                // failing.
                if (columnValues.size() > actionColumn) {
                    String approvalAction = columnValues.elementAt(actionColumn).toString();
                    String approvalActingOn = (actionPerformedOnColumn < 0) ? "?" : columnValues.elementAt(actionPerformedOnColumn).toString();
                    pendingApprovals.add(
                            new PendingApproval(noteID, approvalAction, approvalActingOn)
                    );
                }
            }
        } catch (NotesException e) {
            // A Notes failure mid-scan keeps what was already collected; the iterator is released
            // in finally either way.
            logger.log(Level.SEVERE, logPrefix + "getPendingApprovals", e);
            // already have all we were going to get
        } finally {
            DominoUtils.safeRecycle(veci);
        }

        return pendingApprovals;

    }

    /*-------------------------------------------------------------------------*/

    /**
     * Create an adminp request document, with canonical fields filled in.
     *
     * @param action           request action code
     * @param user             Domino name to be used - user who made the request.  If null, the
     *                         NotesSession user name is used
     * @param proxyServer      server to perform the request
     *                         (Sets to the canonical server name, or user name if there is no server name,
     *                         if not specified; the execution location of the request may override it)
     * @param proxyNameList    name(s) that the request applies to
     * @param proxyOriginatingOrganization  originating organization (defaults to the server's organization)
     * @return adminp request document - null if failure
     */
    public Document createAdminpRequestDocument(String action, String user, String proxyServer, String proxyNameList, String proxyOriginatingOrganization) {

        // Only the admin server writes requests; everywhere else the caller gets null.
        if (!isAdminServer()) {
            return null;
        }

        try {
            Document doc = adminpDatabase.createDocument();

            Session session = domSess.getSession();

            // A null user means the session's own user name fills every author item below.
            if (user == null) {
                user = session.getUserName();
            }
            String n = session.getServerName();
            // servername if set, else username for unattached session
            if ((n == null) || (n.length() == 0)) {
                // An unattached session has no server name, so the user name stands in.
                n = session.getUserName();
            }
            Name name = session.createName(n);
            if (proxyServer == null) {
                proxyServer = name.getCanonical();
            }
            // the execution location of the request decides where it is performed
            switch (getExecutionLocationForRequest(action)) {
                case 0:
                case 1:
                    proxyServer = "*";
                    break;
                case 2:
                case 3:
                    proxyServer = name.getCanonical();
                    break;
            }

            // The location is read again only for the log; the map is already built, so this is a
            // plain lookup.
            logger.info(logPrefix + "Creating Adminp request " + nameOfAdminpRequest(action) + ", ExecLoc = " + getExecutionLocationForRequest(action) + ", ProxyServer = " + proxyServer);

            if (proxyOriginatingOrganization == null) {
                proxyOriginatingOrganization = name.getOrganization();
            }

            DominoSession.replaceItemValue(doc, "Form", "AdminRequest", "PDU");
            DominoSession.replaceItemValue(doc, "Type", "AdminRequest", "PDU");

            DominoSession.replaceItemValue(doc, "ProxyAction", action, "PDSU");
            DominoSession.replaceItemValue(doc, "ProxyProcess", "Adminp", "PDSU");
            DominoSession.replaceItemValue(doc, "ProxyServer", proxyServer, "PDSU");
            DominoSession.replaceItemValue(doc, "ProxyAuthor", user, "PDSU");

            // The document's own UNID is recorded as the originating request, so the request
            // refers to itself.
            DominoSession.replaceItemValue(doc, "ProxyOriginatingRequestUNID", doc.getUniversalID(), "DU");
            DominoSession.replaceItemValue(doc, "ProxyOriginatingAuthor", user, "ADSU");
            // The timestamp is when the document is built, not when it is submitted.
            DominoSession.replaceItemValue(doc, "ProxyOriginatingTimeDate", session.createDateTime(Calendar.getInstance()), "DSU");

            DominoSession.replaceItemValue(doc, "$OnBehalfOf", user, "ADSU");
            DominoSession.replaceItemValue(doc, "FullName", user, "ADSU");
            DominoSession.replaceItemValue(doc, "$UpdatedBy", user, "NDU");

            // Optional items are written only when a value exists; on null the item is left
            // absent.
            if (proxyNameList != null) {
                DominoSession.replaceItemValue(doc, "ProxyNameList", proxyNameList, "PDSU");
            }

            if (proxyOriginatingOrganization != null) {
                DominoSession.replaceItemValue(doc, "ProxyOriginatingOrganization", proxyOriginatingOrganization, "ADSU");
            }

            // The caller owns the unsaved document and must submit or recycle it.
            return doc;

        } catch (NotesException e) {
            logger.log(Level.SEVERE, logPrefix + "Error creating document", e);
            return null;
        }
    }

    /*-------------------------------------------------------------------------*/

    /**
     * Create an adminp request document, with most fields filled in.
     *
     * @param action        request action code
     * @param proxyNameList name(s) that the request applies to
     * @return adminp request document - null if failure
     */
    public Document createAdminpRequestDocument(String action, String proxyNameList) {
        return createAdminpRequestDocument(action, null, "*", proxyNameList, null);
    }

    /*-------------------------------------------------------------------------*/

    /**
     * Submit a request document to admin4.nsf to invoke Adminp.
     *
     * @param doc the adminp request document to save and sign. May be null.
     */
    public void submitAdminpRequest(Document doc) {

        if (!isAdminServer()) {
            return;
        }

        // A local prefix shadowing the field, extended below with this request's action and name
        // list.
        String logPrefix = this.logPrefix + ".submitAdminpRequest: ";

        try {
            if (doc == null) {
                logger.warning(logPrefix + "doc = null!");
                return;
            }

            String v;
            v = doc.getItemValueString("ProxyAction");
            if ((v != null) && (v.length() > 0)) {
                // The numeric action is logged by its AdminpRequestIDs field name where one
                // matches.
                logPrefix += "Action: " + nameOfAdminpRequest(v) + " ";
            }
            v = doc.getItemValueString("ProxyNameList");
            if ((v != null) && (v.length() > 0)) {
                logPrefix += "Name list: " + v + " ";
            }

            DominoSession.setItemAttributes(doc.getItems(), "S"); // needed again to make sure ProxyDatabasePath etc. are summary

            // the document is saved and signed repeatedly
            //
            doc.save(true, false);
            doc.sign();
            // Each save(true, false) forces the save even if the document changed elsewhere and
            // does not make it a response document.
            doc.save(true, false);
            doc.sign();
            doc.save(true, false);

            logger.info(logPrefix + "Submitted OK");

            // alwaysNudge is true so adminp is nudged for this new request even when no approval
            // was pending, still under the suppression and 10-second rules.
            processAllPendingApprovals(true);

        } catch (NotesException e) {
            logger.log(Level.SEVERE, logPrefix + "Failed to submit", e);
        }

    }

    /*-------------------------------------------------------------------------*/

    /**
     * Get a description for the given request ID value.
     * This returns the name of the field in AdminpRequestIDs holding that value.
     *
     * @param proxyAction numerical adminp request ID
     * @return name, or the request ID itself if no field matches
     */
    public String nameOfAdminpRequest(String proxyAction) {
        // Only public fields are scanned; int XL fields never equal a String and are passed over.
        // proxyAction must not be null. If two fields hold the same value, whichever getFields
        // lists first wins.
        Field[] fields = AdminpRequestIDs.class.getFields();
        for (int i = 0; i < fields.length; i++) {
            try {
                Object o = fields[i].get(null);
                if (proxyAction.equals(o)) {
                    return fields[i].getName();
                }
            } catch (IllegalAccessException ignore) {
                ;
            }
        }
        return proxyAction;
    }

    /*-------------------------------------------------------------------------*/

    /**
     * Submit an adminp request to sign the given database.
     *
     * @return adminp request document
     */
    public Document submitAdminpRequestToSignDatabase(Database db) {

        Document doc = null;
        try {
            // The database title goes into the name list; off the admin server null comes back and
            // nothing is submitted.
            doc = createAdminpRequestDocument("101", db.getTitle());
            if (doc != null) {
                DominoSession.replaceItemValue(doc, "ProxyDatabasePath", db.getFilePath(), "PDSU");
                DominoSession.replaceItemValue(doc, "ProxyTextItem1", "0", "PDSU");
                submitAdminpRequest(doc);
            }
            return doc;
        } catch (NotesException e) {
            logger.log(Level.SEVERE, logPrefix + "Error creating and submitting adminp request", e);
            // On failure the document is released and null returned; on success the caller owns
            // it.
            DominoUtils.safeRecycle(doc);
            return null;
        }

    }

    /*-------------------------------------------------------------------------*/

    /**
     * Add or remove the roaming state for a user.
     *
     * @param username         The name of the user.
     * @param userRoamingPath  Where to place the roaming data.
     * @param upgrade          true when upgrading, false when reverting.
     *                         If we are "upgrading", then all the ProxyRoamingXX values are set to 0.
     *                         If we are "reverting", the ProxyRoamingXX values are not
     *                         set on the request.
     * @return true if ok
     */
    public boolean changeUserRoamingState(String username, String userRoamingPath, boolean upgrade) {
        Document doc = null;

        try {
            doc = createAdminpRequestDocument("133", username);
            if (doc == null) {
                logger.severe(logPrefix + "Failed to create adminp request: AdminpUpdateRoamingState");
                return false;
            }

            // adminServerName is set here, since a document is only created after isAdminServer
            // succeeded.
            DominoSession.replaceItemValue(doc, "ProxyRoamingServer", this.adminServerName.getCanonical(), "PDSU");
            DominoSession.replaceItemValue(doc, "ProxyRoamingDatabasePath", userRoamingPath, "PDSU");
            DominoSession.replaceItemValue(doc, "ProxyRoamingStateChange", (upgrade ? "2" : "0"), "PDSU");

            if (upgrade) {
                // all 5 ProxyRoamingXX items are set to 0
                //
                DominoSession.replaceItemValue(doc, "ProxyRoamingMode", "0", "PDSU");
                DominoSession.replaceItemValue(doc, "ProxyRoamingSetting", "0", "PDSU");
                DominoSession.replaceItemValue(doc, "ProxyRoamingCleanupPeriod", "0", "PDSU");
                DominoSession.replaceItemValue(doc, "ProxyRoamingIdInNab", "0", "PDSU");
                DominoSession.replaceItemValue(doc, "ProxyRoamingClientPrompt", "0", "PDSU");
            }

            submitAdminpRequest(doc);
            return true;

        } catch (NotesException e) {
            logger.log(Level.SEVERE, logPrefix + "Error creating and submitting adminp request", e);
            return false;
        } finally {
            // The document is recycled after submission on every path, so this method, unlike the
            // signing one, hands nothing back.
            DominoUtils.safeRecycle(doc);
        }

    }

    /*-------------------------------------------------------------------------*/

    /**
     * Query the execution location for an adminp request.
     * We look in the class AdminpRequestIDs for the request name.
     * If found, we then look in AdminpRequestIDs for an <i>identically-named</i> int field, with
     * XL at the end of the name, containing the execution location.
     * For instance, "AdminpUpdateRoamingStateXL" is the XL for "AdminpUpdateRoamingState"
     *
     * @param action Adminp action code
     * @return integer execution location code, 0 if can't find it
     */
    private int getExecutionLocationForRequest(String action) {
        // The map is built once, on first use, and shared by all instances.
        if (RequestToLocationMap == null) {
            RequestToLocationMap = new HashMap();

            Field[] fields = AdminpRequestIDs.class.getFields();
            for (int i = 0; i < fields.length; i++) {
                try {
                    Object o = fields[i].get(null);
                    // Only String-valued fields are request IDs; the int XL fields themselves are
                    // skipped here.
                    if (o instanceof String) {
                        String fieldName = fields[i].getName();
                        String xlFieldName = fieldName + "XL";

                        Field execLoc = null;
                        try {
                            execLoc = AdminpRequestIDs.class.getField(xlFieldName);
                        } catch (NoSuchFieldException ignore2) {
                            ;
                        }
                        if (execLoc == null) {
                            // A request ID without a matching XL field gets location 0.
                            RequestToLocationMap.put(o, new Integer(0));
                        } else {
                            // If two fields hold the same ID, the one visited later decides the
                            // location.
                            RequestToLocationMap.put(o, new Integer(execLoc.getInt(null)));
                        }

                    }
                } catch (IllegalAccessException ignore) {
                    ;
                }
            }
        }

        Integer execLoc = (Integer) RequestToLocationMap.get(action);
        if (execLoc == null) {
            // Unknown actions also get 0, which request creation treats like locations 0 and 1.
            return 0;
        } else {
            return execLoc.intValue();
        }

    }

}
