package com.zentatec.domino;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import lotus.domino.Agent;
import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NotesException;

/**
 * This class sets up Domino for SSL.
 * It signs the SSL setup database and runs its setup agent,
 *  passing the server details in a parameter document.
 */
public class DominoSSLSetup extends DominoSession {
    private static Logger logger = Logger.getLogger("com.zentatec.domino.DominoSSLSetup");

    private static final String sslSetupDbName = "sslsetup.nsf";         // local copy
    private static final String sslSetupAgentName = "SSLSetup";
    private Database sslSetupDatabase;

    private DominoServerInfo dsi;
       // the admin user info from dsi supplies the password passed to the agent

    public DominoSSLSetup(DominoUserInfo dui) {
        super(dui, COMMON_ACTION_GET_DBDIR);
    }

    public DominoSSLSetup() {
        this(new DominoUserInfo());
    }

    public String toString() {
        return "DominoSSLSetup:"+dsi;
    }

    // returns true IFF the SSL setup database is present in the data directory
    public static boolean isSSLSetupFeatureEnabled() {
        // The SSL setup feature is switched on purely by sslsetup.nsf being present in
        // /local/notesdata.
        return (new File("/local/notesdata", sslSetupDbName)).exists();
    }

    // returns true IFF the SSL files have not yet been created.  they're created by the agent within this DB
    // ie., if these files don't exist, we want to run the agent to create the CMS keyfile and enable SSL
    public static boolean sslSetupRequired() {
        if (isSSLSetupFeatureEnabled()==false)
            return false;
        // The presence of keyfile.kyr marks setup as done. Without the feature database, setup is
        // never required.
        return !(new File("/local/notesdata", "keyfile.kyr")).exists();
    }

    // our init() method, called late
    public boolean init(DominoServerInfo dsi) {
        // The parent init must succeed first; nothing else is set up if it fails.
        if (super.init()==false)
            return false;

        this.dsi = dsi;

        // With the feature absent, init still succeeds but leaves sslSetupDatabase null, so
        // doSSLSetup later returns false.
        if (isSSLSetupFeatureEnabled()==false)
            return true;

        try {
            // The name here must match sslSetupDbName, which isSSLSetupFeatureEnabled checks for.
            sslSetupDatabase = getDbDirectory().openDatabase("sslsetup.nsf");
            if (sslSetupDatabase==null)
                logger.severe("DominoSSLSetup: openDatabase(sslsetup.nsf) => null");
        } catch (NotesException e) {
            logger.log(Level.SEVERE, "DominoSSLSetup: openDatabase(sslsetup.nsf)", e);
        }

        return (sslSetupDatabase!=null);
    }

    /**
     * The database is recycled and cleared before super.term() runs, so a repeated term does not
     * recycle it twice.
     */
    public void term() {
        DominoUtils.safeRecycle(sslSetupDatabase);
        sslSetupDatabase = null;

        super.term();
    }

    // sign the setup database, then run its agent
    public boolean doSSLSetup() {
        if (sslSetupDatabase==null)
            return false;
        // The && short-circuits, so the agent runs only after signing succeeded.
        return (signIt(sslSetupDatabase)
                && runIt(sslSetupDatabase)
                );
    }

    // sign the specified database
    private boolean signIt(Database db) {
        try {
            (new DominoNative()).signDatabase(logger, db.getFilePath());
            logger.info("DominoSSLSetup: Database signed OK");
        } catch (NotesException e) {
            logger.log(Level.SEVERE, "DominoSSLSetup: Database signing failed", e);
            return false;
        }
        return true;
    }

    // run the setup agent with a parameter document
    private boolean runIt(Database db) {
        Agent agent = null;
        try {
            agent = db.getAgent(sslSetupAgentName);
            if (agent==null) {
                logger.severe("DominoSSLSetup: agent not found: '"+sslSetupAgentName+"', cannot run it!");
                return false;
            }
            logger.info("DominoSSLSetup: got agent '"+sslSetupAgentName+"'");
        } catch (NotesException e) {
            logger.log(Level.SEVERE, "DominoSSLSetup: agent not found: '"+sslSetupAgentName+"', cannot run it!");
            return false;
        }

        String parameterDocID;
        try {
            Document parameterDoc = db.createDocument();
                                       // The parameters for the agent are items in this document:
            parameterDoc.replaceItemValue("Password", dsi.getAdminUserInfo().getPassword());
            parameterDoc.replaceItemValue("HostName", dsi.getHostname());
            parameterDoc.replaceItemValue("DomainName", dsi.getDominoMailDomainName());
            parameterDoc.replaceItemValue("OrgName", dsi.getOrganizationName());

            // The document is saved before its note ID is read, because the agent receives only
            // that ID.
            parameterDoc.save();
            parameterDocID = parameterDoc.getNoteID();
        } catch (NotesException e) {
            logger.log(Level.SEVERE, "DominoSSLSetup: failed to create parameter document!", e);
            return false;
        }

        try {
            logger.info("DominoSSLSetup: running agent '"+sslSetupAgentName+"' with parameter doc: "+parameterDocID);
            agent.run(parameterDocID);
            logger.info("DominoSSLSetup: agent '"+sslSetupAgentName+"' ran OK");
        } catch (NotesException e) {
            logger.log(Level.SEVERE, "DominoSSLSetup: agent '"+sslSetupAgentName+"' failed to run!", e);
            return false;
        }

        return true;
    }
}
