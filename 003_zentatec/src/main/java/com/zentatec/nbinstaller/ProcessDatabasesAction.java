package com.zentatec.nbinstaller;

import com.zentatec.domino.ACLRecorder;
import com.zentatec.domino.DominoUtils;
import com.zentatec.utils.Convert;
import com.zentatec.utils.ExternalProcess;
import com.zentatec.utils.Property;
import com.zentatec.utils.PropertyList;
import com.zentatec.utils.Stopwatch;

import java.io.File;
import java.util.ListIterator;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.NotesException;

/**
 * "ProcessDatabases" action - used to sign and enforce ACL on one or more
 * databases
 */

public class ProcessDatabasesAction extends DatabaseActionBase
{
  /**
   * Shared logger for this action; every message also carries the "ZentatecBlueInstaller" prefix.
   */
  private static Logger logger = Logger.getLogger("com.zentatec.nbinstaller.ProcessDatabasesAction");

  /**
   * Reset to true in signDatabases before waiting, and cleared by checkResultOfDatabaseSigning
   * when an adminp response carries an ErrorFlag.
   */
  private boolean allDatabasesSignedSuccessfully;

  /**
   * Processes the "ProcessDatabases" action.
   */
  public boolean performAction(PropertyList propList, ZentatecBlueInstaller nbi)
  {
    // Names are only collected in this loop; signing and ACL capture run after every entry has
    // been processed.
    Vector enforceACLList = new Vector();
    Vector signList = new Vector();
    
    int numModificationsFailed = 0;

    // Go through each "Database" entry and process it.

    for ( ListIterator lit = propList.listIterator(); lit.hasNext(); )
    {
      Property p = (Property)lit.next();

      // Only nested entries named "Database" are processed; simple properties and other tags are
      // skipped.
      if (!(p.getValue() instanceof PropertyList))
        continue;

      if (!p.getName().equals("Database"))
        continue;

      PropertyList pl = (PropertyList)p.getValue();

      Properties props = pl.getSimpleProperties();

      String name = props.getProperty("Name");
      String enforceACL = props.getProperty("EnforceACL");
      String sign = props.getProperty("Sign");
      String temp = props.getProperty("RunUpdall");
      boolean runUpdall = false;
      String updallArgs = "";

      if (temp != null)
      {
        temp = temp.trim();
        // The check is case-insensitive and everything after the first four characters becomes
        // updall arguments, e.g. "TRUE -R -c" gives runUpdall true and updallArgs "-R -c".
        if (temp.toLowerCase().startsWith("true"))
        {
          runUpdall = true;
          updallArgs = temp.substring(4).trim();
        }
      }

      // An entry with no name is skipped before it can be added to either list or modified.
      if (name == null || name.length() == 0)
      {
        logger.warning("ZentatecBlueInstaller: ProcessDatabasesAction: Missing Name attribute - ignoring!");
        continue;
      }

      if (isTrue(enforceACL))
        enforceACLList.add(name);

      if (isTrue(sign))
        signList.add(name);

      // A failed modification does not stop the loop; failures are counted and checked once all
      // entries are done.
      if (!performDatabaseModifications(pl, nbi, name))
        ++numModificationsFailed;

      if (runUpdall)
      {
        // Temporarily set Update_No_Views to "0" while updall runs; the old value is restored afterwards.

        String oldUNV = null;
        try
        {
          // The true argument selects the system notes.ini variable rather than the "$"-prefixed
          // user one.
          oldUNV = nbi.getSession().getEnvironmentString("Update_No_Views", true);
          nbi.getSession().setEnvironmentVar("Update_No_Views", "0", true);
        }
        catch (NotesException e)
        {
          logger.warning("Couldn't get/set Domino env vars: " + e);
        }

        logger.info("ZentatecBlueInstaller: ProcessDatabasesAction: Running 'updall " + updallArgs + " " + name + "'...");

        // The child environment is built from the JVM system properties, not from System.getenv().
        String [] env = Convert.propertiesToStringArray(System.getProperties());

        String cmd = "/usr/bin/env /opt/ibm/lotus/bin/updall " + updallArgs + " " + name; 
        // updall runs with /local/notesdata as its working directory.
        ExternalProcess ep = new ExternalProcess(cmd, env, new File("/local/notesdata"));

        ep.setLogPrefix("ZentatecBlueInstaller");
        ep.setOutputLogging(true, true);
        ep.setOutputLogger(logger);

        ep.run();
    
        try
        {
          // If reading the old value failed, oldUNV stays null and nothing is written back.
          if (oldUNV != null)
          {
            nbi.getSession().setEnvironmentVar("Update_No_Views", oldUNV, true);
          }
        }
        catch (NotesException e)
        {
          logger.warning("Couldn't get/set Domino env vars: " + e);
        }

        // Unlike modification failures, an updall failure ends the action at once, leaving later
        // entries unprocessed and nothing signed.
        if (ep.getExitStatus() != 0)
        {
          logger.severe("ZentatecBlueInstaller: ProcessDatabasesAction: Error running " + cmd +
                          " (exit status: " + ep.getExitStatus() + ") - halting install!");
          return false;
        }

      } // runUpdall
    }

    // Any modification failure stops the action before databases are signed or ACLs are saved.
    if (numModificationsFailed > 0)
    {
      logger.severe("ZentatecBlueInstaller: ProcessDatabasesAction: Database modifications failed (" + numModificationsFailed + ") - ending installation!");
      return false;
    }

    // Signing is done before ACLs are captured/stored.
    if (!signDatabases(nbi, signList))
      return false;

    // LicenseFilename is read from the action's own simple properties, not from a Database entry.
    return saveACLs(nbi, propList.getSimpleProperties().getProperty("LicenseFilename"), enforceACLList);
  }

  /**
   * Called to sign the databases in the given signList.  An attempt is made to submit each database
   * to adminp to be signed.  Those that cannot be signed this way are signed directly.
   *
   * @param nbi ZentatecBlueInstaller object in context
   * @param signList List of names of the databases to be signed
   * @return true if signing completed successfully, false otherwise
   */
  private boolean signDatabases(ZentatecBlueInstaller nbi, Vector signList)
  {
    // Request documents kept here stay open until checkResultOfDatabaseSigning recycles them.
    Vector adminpSignRequests = new Vector();
    boolean directSigningFailed = false;

    // we wait ten minutes for each adminp request to be processed.

    Stopwatch signingStopwatch = new Stopwatch();
    signingStopwatch.start();

    for (ListIterator lit = signList.listIterator(); lit.hasNext();)
    {
      String dbName = (String)lit.next();

      logger.log(Level.INFO, "ZentatecBlueInstaller: Signing database " + dbName);

      Database signDb = null;

      try
      {
        signDb = nbi.getDbDirectory().openDatabase(dbName);
        // Opening or submit errors are logged and the loop moves on to the next database.
        Document requestDoc = nbi.submitAdminpRequestToSignDatabase(signDb);
        // if requestDoc is null, no adminp request was submitted, so the database is
        // signed directly.
        if (requestDoc == null)
        {
          if (!nbi.signDatabase(logger, signDb.getFilePath()))
            directSigningFailed = true;
        }
        else
          adminpSignRequests.add(requestDoc);
      }
      catch (NotesException e)
      {
        logger.log(Level.WARNING, "ZentatecBlueInstaller: ProcessDatabasesAction: Failed signing database " + dbName + ": ", e);
        directSigningFailed = true;
      }
      finally
      {
        // Only the database handle is recycled here; requestDoc is still needed for the wait
        // below.
        DominoUtils.safeRecycle(signDb);
      }
    }

    // The wait scales with the number of adminp requests, e.g. 3 requests give 30 minutes, or
    // 1,800,000 ms.
    int waitMinutes = 10*adminpSignRequests.size();
    // Must be set before waiting, because the response handler may clear it during the wait.
    allDatabasesSignedSuccessfully = true;

    DominoUtils.awaitResponseDocuments(adminpSignRequests,
                                       60000*waitMinutes,
                                       new DominoUtils.DocumentResponseHandler()
                                       {
                                         public void documentGotResponse(Document doc)
                                         {
                                           checkResultOfDatabaseSigning(doc);
                                         }
                                       }
                                      );

    signingStopwatch.stop();

    // The stopwatch reading is in milliseconds, e.g. 95000 becomes 95 seconds.
    String signingTime = Convert.secondsToString((int)(signingStopwatch.read()/1000));

    // Requests still in the vector after the wait are reported as unanswered; this only logs a
    // warning and does not change the return value.
    if (adminpSignRequests.size() > 0)
    {
      logger.warning("ZentatecBlueInstaller: ProcessDatabasesAction: Database signing incomplete after " + signingTime + 
                        ": no response was received for the signing of " +
                        adminpSignRequests.size() + " databases.");
    }
    else
      logger.info("ZentatecBlueInstaller: Database signing completed in " + signingTime);

    return allDatabasesSignedSuccessfully && !directSigningFailed;
  }

  /**
   * Called with a request document that got a response from adminp.  We check the response document
   * to see whether an error occurred on the server end.
   *
   * @param doc Request document submitted to adminp to sign a database
   */
  private void checkResultOfDatabaseSigning(Document doc)
  {
    DocumentCollection dc = null;
    Document responseDoc = null;
    try
    {
      // Only the first response document is examined.
      dc = doc.getResponses();
      responseDoc = dc.getFirstDocument();
      // The presence of an ErrorFlag item alone marks the signing as failed.
      if (responseDoc.hasItem("ErrorFlag"))
      {
        String proxyStatus = responseDoc.getItemValueString("ProxyStatus");
        String proxyStatusCodes = responseDoc.getItemValueString("ProxyStatusCodes");
        logger.severe("ZentatecBlueInstaller: ProcessDatabasesAction: Failed to sign database: ProxyStatus: " +
                             proxyStatus + " ProxyStatusCodes: " + proxyStatusCodes);
        allDatabasesSignedSuccessfully = false;
      }
      else
        logger.info("ZentatecBlueInstaller: Signed database OK:" + responseDoc.getItemValueString("ProxyDbList"));
    }
    catch (Exception e)
    {
      logger.log(Level.SEVERE, "ZentatecBlueInstaller: ProcessDatabasesAction: Error checking result of database signing",e);
    }
    finally
    {
      DominoUtils.safeRecycle(responseDoc);
      DominoUtils.safeRecycle(dc);
      // The request document is recycled here, including when checking throws.
      DominoUtils.safeRecycle(doc);
    }
  }

  /**
   * Called to capture and save the ACLs for the databases in "list" - they are stored in the
   * file returned by ZentatecBlueInstaller.getLicenseManager().getEnforcedACLFilename(licenseFile).
   *
   * @param nbi ZentatecBlueInstaller object in context
   * @param licenseFile Name of the license file
   * @param list List of databases (Vector of String objects) to capture and save the ACLs of
   * @return true if successful in capturing and storing ACLs, false otherwise
   */

  private boolean saveACLs(ZentatecBlueInstaller nbi, String licenseFile, Vector list)
  {
    // With nothing to enforce, success is returned without requiring a license file.
    if (list.size() == 0)
      return true;

    if (licenseFile == null)
    {
      logger.severe("ZentatecBlueInstaller: ProcessDatabasesAction: Missing LicenseFile for saving ACLs: " + list);
      return false;
    }

    logger.log(Level.INFO, "ZentatecBlueInstaller: Saving ACLs: " + list);

    // The enforce-ACL flag is set before capture, whether or not capture and store later succeed.
    nbi.getLicenseDef().setEnforceACL(true);

    String aclFile = nbi.getLicenseManager().getEnforcedACLFilename(licenseFile);

    String [] dbs = (String [])list.toArray(new String [] {});

    ACLRecorder aclr = new ACLRecorder(licenseFile, dbs, aclFile);

    // store runs only if capture succeeded.
    return aclr.capture(nbi.getSession(), nbi.getDbDirectory()) && aclr.store();
  }
}
