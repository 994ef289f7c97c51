package com.zentatec.nbinstaller;

import com.zentatec.utils.ExternalProcess;
import com.zentatec.utils.FileUtils;
import com.zentatec.utils.PropertyList;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import lotus.domino.Database;
import lotus.domino.NotesException;

/**
 * "RunAgent" action = used to run a Lotus notes agent (on the newly-installed
 * application install database, by definition)
 */

public class RunAgentAction extends InstallerAction
{
  private static Logger logger = Logger.getLogger("com.zentatec.nbinstaller.RunAgentAction");
  private static final String PROP_INSTALLDB = "installdb";
  private static final String PROP_AGENT = "agent";
  private static final String PROP_UPDATE_AGENT = "UpdateAgent";
  private static final String PROP_NOSIGN = "nosign";
  private static final String NO_AGENT_REQUIRED = "~none~";
  private static final String logPrefix = "ZentatecBlueInstaller: RunAgentAction: ";
  private final static String runAgentExeFile = "nativeDominoMethods";

  /**
   * Runs the "RunAgent" action - used to run the given agent in the given database.
   * When installing, the database is opened and (unless "nosign" is set)
   * signed before the agent is run.
   */
  public boolean performAction(PropertyList propList, ZentatecBlueInstaller nbi)
  {
    String context = nbi.isUninstall() ? "uninstall" : "install";

    Properties props = propList.getSimpleProperties();

    String nsfName = props.getProperty(PROP_INSTALLDB);

    // A database recorded as updated uses the UpdateAgent property instead of agent.
    boolean dbWasUpdated = nbi.wasDatabaseUpdated(nsfName);

    String agentPropName = dbWasUpdated ? PROP_UPDATE_AGENT : PROP_AGENT;
    String agentName = props.getProperty(agentPropName);

    if (agentName == null)
    {
      logger.severe(logPrefix + "No agent specified - must provide the '" + agentPropName + "' property - halting " + context);
      return false;
    }

    // The "~none~" sentinel skips running an agent and lets the install or uninstall continue.
    if (agentName.equals(NO_AGENT_REQUIRED))
    {
      logger.info(logPrefix + "Agent not required for " + (dbWasUpdated?"updated":"installed") + " database " + nsfName + " - continuing with " + context);
      return true;
    }

    String agentTypeAndName = (dbWasUpdated ? "update agent " : "agent ") + agentName;

    // Only the exact lowercase string "true" disables signing; a missing value means signing is
    // done.
    boolean noSign = props.getProperty(PROP_NOSIGN, "").equals("true");

    logger.info(logPrefix + "Running " + agentTypeAndName + " in database " + nsfName + "...");


    logger.info(logPrefix + "Opening application installation .nsf file...");

    // Sign the install database before the agent is run.
    if (!nbi.isUninstall())
    {
      Database installDb;
      try
      {
        installDb = nbi.getDbDirectory().openDatabase(nsfName);
      }
      catch (NotesException e)
      {
        logger.log(Level.SEVERE, logPrefix + "openDatabase(" + nsfName + ")", e);
        return false;
      }

      if (!noSign)
      {
        logger.info(logPrefix + "Signing installation file...");

        try
        {
          // A signing failure halts the action before the executable is extracted.
          if (!nbi.signDatabase(logger, installDb.getFilePath()))
          {
            recycleQuietly(installDb);
            return false;
          }
        }
        catch (NotesException e)
        {
          logger.log(Level.SEVERE, logPrefix + "sign(" + nsfName + ")", e);
          recycleQuietly(installDb);
          return false;
        }
      }
      recycleQuietly(installDb);
    } // not uninstalling

    // Extract the native executable from the jar file; the agent is run
    // through this executable.

    final File exeDir;
    try
    {
      exeDir = Files.createTempDirectory(runAgentExeFile).toFile();
    }
    catch (IOException e)
    {
      logger.log(Level.SEVERE, logPrefix + "createTempDirectory failed", e);
      return false;
    }
    String exePath = new File(exeDir, runAgentExeFile).getPath();

    // The executable goes to a newly created private temporary directory.
    if (!extractExecutable(nbi, exePath))
    {
      FileUtils.deleteFile( new File(exePath) );
      exeDir.delete();
      logger.log(Level.SEVERE, logPrefix + "Agent failed. See logs for details.");
      return false;
    }

    // The extracted executable is deleted once the agent has been run.
    try {

      // Execution of the exe - pass params
      if (!executeAgent(exePath, nsfName, agentName))
      {
        logger.log(Level.SEVERE, logPrefix + "Agent failed. See logs for details.");
        return false;
      }

      logger.info(logPrefix + "Agent completed successfully.");
      return true;

    } finally  {
        // Runs on both the success and failure paths, so the extracted file never outlives this
        // call.
        FileUtils.deleteFile( new File(exePath) );
        exeDir.delete();
    }
  
  }

  private static void recycleQuietly(Database db)
  {
    if (db == null)
      return;
    try
    {
      db.recycle();
    }
    catch (NotesException e)
    {
      logger.log(Level.WARNING, logPrefix + "recycle failed", e);
    }
  }

  /**
   * Does the extraction of executable RunAgentAction.runAgentExeFile
   * from the archived jar file to exePath.
   */

  public boolean extractExecutable(ZentatecBlueInstaller nbi, String exePath)
  {
    logger.info(logPrefix + "extractExecutable called" );

    // find the .jar file to extract from
    File jarLocation = new File(nbi.getInstallDir(), "nitixblue.jar");
    // Falls back to lfstart.jar when nitixblue.jar is absent from the install directory.
    if (!jarLocation.exists()) // but if it's not there, the old code for old packages ...
       jarLocation = new File(nbi.getInstallDir(), "lfstart.jar");

    // The entry is "com/zentatec/domino/nativeDominoMethods.bin" inside the jar.
    String jarEntryLocation = "com/zentatec/domino/" + runAgentExeFile + ".bin";

    try
    {
      FileUtils.extractJarFile(jarLocation.getAbsolutePath(), jarEntryLocation, exePath, true);
      return true;

    } catch (Exception e)
    {
      logger.log(Level.SEVERE, logPrefix + "extractExecutable failed", e);
      return false;
    }
  }
  
    /**
     * Protected method to isolate the runAgentAction execution
     */
  protected boolean executeAgent(String exePath, String nsfName, String agentName){

      // Used only for logging; the process itself gets cmdArray.
      String pargs = "1 " + nsfName + " " + agentName;

      logger.info(logPrefix + "Running 'nativeDominoMethods " + pargs + "'...");

      // Passing an array keeps a database or agent name containing spaces as a single argument.
      String [] cmdArray = new String [] {  exePath, "1", nsfName, agentName };

      String cmd = exePath + " " + pargs;

      // The executable runs with /local/notesdata as its working directory.
      ExternalProcess ep = new ExternalProcess(cmdArray, null, new File("/local/notesdata"));

      ep.setLogPrefix("ZentatecBlueInstaller: RunAgent External");
      ep.setOutputLogging(true, true);
      ep.setOutputLogger(logger);
      
      ep.run();

      // Any non-zero exit status counts as agent failure.
      if (ep.getExitStatus() != 0)
      {
        logger.severe(logPrefix + "Error running " + cmd + " (exit status: " + ep.getExitStatus() + ") - halting install!");
        return false;
      }

      return true;
  }

}
