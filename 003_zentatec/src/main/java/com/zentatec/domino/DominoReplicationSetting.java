package com.zentatec.domino;

import java.util.logging.Level;
import java.util.logging.Logger;

import lotus.domino.Database;
import lotus.domino.NotesException;
import lotus.domino.NotesFactory;
import lotus.domino.NotesThread;
import lotus.domino.Replication;
import lotus.domino.Session;

/**
 * This thread is responsible for enabling/disabling/displaying the replication of databases.
 */
public class DominoReplicationSetting extends NotesThread {
    /** Enable or disable replication */    
    public static final String ENABLE = "-enable";
    public static final String DISABLE = "-disable";
    
    /** Display replication */    
    public static final String DISPLAY = "-display";
    
    /** Logger */
    private static Logger logger = Logger.getLogger(DominoReplicationSetting.class.getName());

    /** List of databases to enable or disable */
    private String[] databaseNames = null;
    
    /** Command to run.  Acceptable commands are ENABLE, DISABLE, & DISPLAY. */
    private String command = ENABLE;
    
    /** Domino Session */
    private Session session = null;


    /**
     * Runs an instance of DominoReplicationSetting.
     *
     * @param args  <command> <databaseNames>
     */
    public static void main (String[] args) {
        // Needs a command plus at least one database name. The command is matched against the
        // three constants ignoring case. Anything else only prints usage and starts no thread.
        if ((args.length < 2) || (args[0] == null) ||
            ((!args[0].equalsIgnoreCase(ENABLE)) && (!args[0].equalsIgnoreCase(DISABLE)) &&
             (!args[0].equalsIgnoreCase(DISPLAY))) ) {
            printUsage();    
        } else {
            String command = args[0];
            // Every argument after the command is a database name, in order. For example,
            // "-disable a.nsf b.nsf" gives a dbs of length 2.
            String[] dbs = new String[args.length-1];
            for (int i = 0; (i+1) < args.length; i++)
                dbs[i] = args[i+1];

            DominoReplicationSetting repl = new DominoReplicationSetting();
            repl.setDatabaseNames(dbs);
            repl.setCommand(command);
            // start() runs runNotes() on the new Notes thread, so all Domino work happens there
            // rather than in main.
            repl.start();
        }   
    }


    /**
     * Print the usage of this program.
     */    
    public static void printUsage() {
        System.out.println("");
        System.out.println("Usage:");
        System.out.println("\tjava "+DominoReplicationSetting.class.getName() + " "+ENABLE+"|"+DISABLE+"|"+DISPLAY+" <space seperated list of database names>");
        System.out.println("");
        System.out.println("Example:");
        System.out.println("\tjava "+DominoReplicationSetting.class.getName() + " "+DISABLE+" journal6.ntf");
        System.out.println("");
    }

    
    /**
     * Instantiate DominoReplicationSetting object 
     */
    public DominoReplicationSetting() {
    }
    
    
    /**
     * Instantiate DominoReplicationSetting object with a session.
     * @param session   Domino session to use for any Domino types.
     */
    public DominoReplicationSetting(Session session) {
    	this.session = session;
    }
    
    
    /**
     * Runs the command required.  Acceptable commands are ENABLE, DISABLE, DISPLAY. 
     * @see NotesThread#runNotes()
     */
    public void runNotes() {
        try {            
            // runNotes always creates a new session, replacing any session passed to the
            // constructor.
            session = NotesFactory.createSession();
            setReplicationSetting();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "DominoReplicationSetting: Error attempting to create Domino Session.", e);
        }
    }    


    /**
     * Run the command.  Acceptable commands are ENABLE, DISABLE, DISPLAY.
     */
    public void setReplicationSetting() {
        try {            
            // databaseNames must be set before this runs. A null list ends in the catch below and
            // is only logged.
            for (int i = 0; i < databaseNames.length; i++) {
                // The command is compared ignoring case. An unrecognised command skips every
                // database without logging anything.
                if (command.equalsIgnoreCase(ENABLE))
                    enableReplication(databaseNames[i], true);
                else if (command.equalsIgnoreCase(DISABLE))
                        enableReplication(databaseNames[i], false);
                else if (command.equalsIgnoreCase(DISPLAY))
                    displayReplication(databaseNames[i]);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "DominoReplicationSetting: Error attempting to modify replication settings.", e);
        }
    }
    

    /**
     * Enable or disable replication for a database.
     * @param databaseName  Database to enable or disable.
     * @param enable        Enable or disable replication.  True = Enable,  False = Disable
     * @return              True=Successful, False=Unsuccessful
     * @throws NotesException
     */
    protected boolean enableReplication(String databaseName, boolean enable) throws NotesException {    	
        boolean success = false;
    	try {
    	    // The session is created lazily so these methods also work when called directly,
    	    // without runNotes.
    	    if (session == null)
    	        session = NotesFactory.createSession();
            
            // A null server name opens the database on the local server.
            Database db = session.getDatabase(null, databaseName);
            Replication replication = db.getReplicationInfo();            
    	    boolean oldValue = replication.isDisabled();
            // Replication history is cleared on every enable or disable, even when the disabled
            // flag already has the requested value.
            replication.clearHistory();
            replication.setDisabled(!enable);
            int rtnValue = replication.save();
            // The flag is read again after save so the log shows the stored state next to save's
            // return code.
            boolean newValue = replication.isDisabled();
            logger.info("DominoReplicationSetting: Changed replication for database " + databaseName + " from Disabled:"+oldValue+" to Disabled:"+newValue+". Rtn: " + rtnValue);
            
            // Success only means no exception was thrown; rtnValue is logged but not checked.
            success = true;
    	} catch (Exception e) {
    	    logger.log(Level.SEVERE, "DominoReplicationSetting: Error setting replication for database " + databaseName+".", e);
    	}
    	
    	// Errors are logged and reported as false rather than thrown, so setReplicationSetting
    	// goes on to the next database.
    	return success;        
    }


    /**
     * Display the replication of a database.
     * @param databaseName  Database to display.
     * @throws NotesException
     */
    protected void displayReplication(String databaseName) throws NotesException {    	
    	try {
            if (session == null)
                session = NotesFactory.createSession();
            
            Database db = session.getDatabase(null, databaseName);
            Replication replication = db.getReplicationInfo();
            boolean currentValue = replication.isDisabled();
            logger.info("DominoReplicationSetting: Replication for database " + databaseName + " is Disabled:"+currentValue+".");
    	} catch (Exception e) {
    	    // As with enableReplication, a failure for one database is logged and does not stop
    	    // the remaining ones.
    	    logger.log(Level.SEVERE, "DominoReplicationSetting: Error getting replication for database " + databaseName+".", e);
    	}
    }


    /**
     * Set the command to run.  Acceptable commands are ENABLE, DISABLE, DISPLAY.
     * @param command   Command to run for the database.
     */
    public void setCommand(String command) {
        this.command = command;
    }


    /**
     * Set the list of databases to perform the command on.
     * @param databasesToChange A list of databases to change or display.
     */
    public void setDatabaseNames(String[] databasesToChange) {
        this.databaseNames = databasesToChange;
    }
}
