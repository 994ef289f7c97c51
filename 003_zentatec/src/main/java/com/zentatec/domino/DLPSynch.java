package com.zentatec.domino;

import com.zentatec.logging.StdoutHandler;
import com.zentatec.uniconf.UniConfClient;
import com.zentatec.uniconf.UniConfKeyCacheAdapter;
import com.zentatec.utils.ExternalProcess;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import lotus.domino.Database;
import lotus.domino.NotesException;

/**
 * Synchronize DLP's with Domino server version/covered languages.
 * <ul>
 *   <li>Which languages to install DLP's for are determined on command line</li>
 *   <li>A DLP matching the Domino version is chosen to re-install, else the
 *       highest version of that language</li>
 *   <li>In all cases, all installed languages are classified as follows:
 *       <ul>
 *         <li><b>did not</b> reinstall</li>
 *         <li>reinstalled successfully</li>
 *         <li>reinstall failed</li>
 *       </ul>
 *   <li>If all installed DLP's were nicely installed, then everything
 *       should be in "did not reinstall"</li>
 * </ul>
 */
public class DLPSynch
{
   
   private static Logger logger = Logger.getLogger("com.zentatec.domino.DLPSynch");
   
   /**
    * Set only by main before any instance method runs; -all and -none match case-insensitively.
    */
   private static boolean optionInstallAll = false;
   private static boolean optionInstallNone = false;
   /**
    * Command-line language names, compared with equals against installed and Domino languages, so
    * case must match.
    */
   private static Vector optionInstallLanguages = new Vector();
   
   // HashMap key == language, value == Vector of DLPInfo objects
   private HashMap installedDLPs = new HashMap();
   
   /**
    * Left empty if the version lookup fails; then no DLP matches exactly and selectBestDLP takes
    * the highest.
    */
   private String dominoVersion = "";
   
   // E.g., [english, french]
   private Vector dominoLanguages = new Vector();
   
   /**
    * Set once any installer has been copied into place, even if running it fails later; only this
    * flag decides whether postInstallSteps does anything.
    */
   private boolean dlpiInstallWasRun = false;
   
   private DLPSynch()
   {
   }

   /**
    * Get information on installed DLP's from uniconf.
    */
   private void getInstalledDLPInfo()
      throws IOException
   {
      UniConfClient uniConfClient = new UniConfClient("DLPSynch");
      if (!uniConfClient.connect(""))
      {
         throw new IOException("Unable to connect to uniconf daemon!");
      }

      // Synchronously fetch relevant keys from uniconf
      UniConfKeyCacheAdapter kca = uniConfClient.synchronousFetch(
         new String[] {"cfg/appexpress/*"}, 30000L);
      // The fetch waits up to 30000 ms (30 s); a fetch with any key missing is treated as a
      // timeout and ends the run with exit -1.
      if (!kca.areAllKeysAvailable())
      {
         throw new IOException("Timeout when determining installed DLP's!");
      }

      String keyPrefix = "cfg/appexpress/dlpi-";
      String[] keys = kca.getKeysStartingWith(keyPrefix);
      for (int i = 0; i < keys.length; i++)
      {
         // Keys look like cfg/appexpress/dlpi-<ID>/...; the ID is the text between the prefix and
         // the first slash, e.g. dlpi-french-852/x gives french-852.
         String ID = keys[i].substring(keyPrefix.length());
         int index = ID.indexOf('/');
         if (index >= 0)
         {
            ID = ID.substring(0, index);
         }
         DLPInfo di = new DLPInfo(ID);
         
         // Every list stored here gets at least one DLP, which selectBestDLP relies on when it
         // takes the last element.
         Vector v = (Vector) installedDLPs.get(di.getLanguage());
         if (v == null)
         {
            v = new Vector();
            installedDLPs.put(di.getLanguage(), v);
         }
         // One DLP has several keys under it, so the same ID comes up more than once; equals on
         // ID, language and version keeps one entry per DLP.
         if (!v.contains(di))
         {
            v.add(di);
         }
      }
      
      logger.info("DLPSynch: installedDLPs: " + installedDLPs);
   }
   
   /**
    * Determine Domino languages and version
    */
   private void getDominoInfo()
      throws IOException
   {
      DominoSession ds = new DominoSession(new DominoUserInfo(), 33);
      if (!ds.init())
      {
         throw new IOException("Failed to init DominoSession!");
      }
      Database db = null;
      try
      {
         dominoVersion = ds.getNotesVersionNormalized();

         Properties props = DominoUtils.getNotesIniProps();
         // Falls back to mail85.ntf when notes.ini has no DefaultMailTemplate; its languages are
         // used as Domino's languages.
         String defaultMailTemplate = props.getProperty("DefaultMailTemplate", "mail85.ntf");
         db = ds.getDbDirectory().openDatabase(defaultMailTemplate);
         if (db == null)
         {
            throw new IOException("Failed to open " + defaultMailTemplate + "!");
         }
         dominoLanguages = DominoUtils.getDatabaseLanguages(db);
      }
      catch (NotesException e)
      {
         logger.log(Level.SEVERE, "DLPSynch: Exception occurred.", e);
      }
      finally
      {
         // The database is released before the session it came from is terminated.
         DominoUtils.safeRecycle(db);
         if (ds != null)
         {
            ds.term();
         }
      }

      logger.info("DLPSynch: Domino version:   " + dominoVersion);
      logger.info("DLPSynch: Domino languages: " + dominoLanguages);
   }
   
   /**
    * Determine which DLP's to re-install, and do it.  If the server
    * language set matches the DLP installed languages, and
    * optionInstallAll != true, and optionInstallLanguages doesn't
    * explicitly specify the language, don't re-install it.
    */
   private void synchDLPs()
   {
      Vector languagesToReinstall = new Vector();
      Vector languagesNotToReinstall = new Vector();
      Iterator it = installedDLPs.keySet().iterator();
      while (it.hasNext())
      {
         String language = (String) it.next();
         // A language is left alone only if Domino already covers it and neither -all nor the
         // command line names it; installed languages that Domino lacks are always reinstalled.
         if (dominoLanguages.contains(language) &&
             !optionInstallAll &&
             !optionInstallLanguages.contains(language))
         {
            languagesNotToReinstall.add(language);
         }
         else
         {
            languagesToReinstall.add(language);
         }
      }
      
      it = optionInstallLanguages.iterator();
      while (it.hasNext())
      {
         String language = (String) it.next();
         // The reinstall list holds only installed languages, so a requested language with no
         // installed DLP only gets this warning.
         if (!languagesToReinstall.contains(language))
         {
            logger.info("DLPSynch: WARNING: DLP for [" + language + "] is not installed - cannot re-install it.");
         }
      }
      
      logger.info("DLPSynch: Languages to re-install:     " + languagesToReinstall);
      logger.info("DLPSynch: Languages not to re-install: " + languagesNotToReinstall);
      
      it = languagesToReinstall.iterator();
      while (it.hasNext())
      {
         String language = (String) it.next();
         Vector dlps = (Vector) installedDLPs.get(language);
         // Only the chosen DLP of each language is flagged; the other DLPs of that language are
         // reported as not reinstalled.
         DLPInfo di = selectBestDLP(dlps);
         di.reinstallAttempted = true;
         di.reinstallSucceeded = reinstallDLP(di);
      }
   }
   
   /**
    * Choose the best DLP to use from among the given ones for the
    * particular language.  If there is one with exactly the
    * appropriate version, select it.  Else, select the highest version.
    */
   private DLPInfo selectBestDLP(Vector dlps)
   {
      DLPInfo dis[] = (DLPInfo[]) dlps.toArray(new DLPInfo[dlps.size()]);
      // Sorting by language, then by numeric version, puts the last element at the highest
      // version.
      Arrays.sort(dis);
      for (int i = 0; i < dis.length; i++)
      {
         if (dis[i].getVersion().equals(dominoVersion))
         {
            return dis[i];
         }
      }

      // No DLP exactly matches the server version.  Select the highest one
      return dis[dis.length - 1];
   }
   
   private boolean reinstallDLP(DLPInfo di)
   {
      String what = "language pack [" + di.getLangVer() + "]";
      logger.info("DLPSynch: Attempting re-install of " + what);
      
      // Verify that the language pack directory exists, as well as the
      // installer script
      if (!di.getDirectory().exists())
      {
         logger.info("DLPSynch: Cannot re-install " + what +
                     " ... directory (" + di.getDirectory() + ") does not exist!");
         return false;
      }
      File dlpiInstall = new File(di.getDirectory(), "dlpi-install");
      if (!dlpiInstall.exists())
      {
         logger.info("DLPSynch: Cannot re-install " + what +
                     " ... install script (" + dlpiInstall + ") does not exist!");
         return false;
      }
      
      // Copy installer to /usr/local/bin
      ExternalProcess ep = new ExternalProcess("sudo cp " + dlpiInstall.getAbsolutePath() + " /usr/local/bin");
      ep.setLogPrefix("DLPSynch:[" + di.getLangVer() + "]:");
      ep.setOutputLogging(true, true);
      ep.setOutputLogger(logger);
      ep.run();
      // A failed copy returns before the flag is set, so this DLP alone never triggers the
      // post-install step.
      if (ep.getExitStatus() != 0)
      {
         logger.info("DLPSynch: Cannot re-install " + what +
                     " ... failed to copy " + dlpiInstall.getAbsolutePath() + " to /usr/local/bin");
         return false;
      }
      
      // Set before the installer runs, so postInstallSteps also runs when the installer exits
      // non-zero. Each DLP's installer overwrites the shared copy in /usr/local/bin, so the copy
      // must come just before the run.
      dlpiInstallWasRun = true;
      
      // Run installer
      ep = new ExternalProcess("sudo /usr/local/bin/dlpi-install -f");
      ep.setLogPrefix("DLPSynch:[" + di.getLangVer() + "]:");
      ep.setOutputLogging(true, true);
      ep.setOutputLogger(logger);
      ep.setSuppressBlankLines(true);
      ep.run();
      if (ep.getExitStatus() != 0)
      {
         logger.info("DLPSynch: Re-install of " + what + " failed!");
         return false;
      }
      
      logger.info("DLPSynch: Successfully re-installed " + what + ".");
      return true;
   }
   
   private void postInstallSteps()
   {
      // Errors here are logged and never abort the run or change the reinstall results.
      if (dlpiInstallWasRun)
      {
         DominoSession ds = new DominoSession(new DominoUserInfo(), DominoSession.COMMON_ACTION_DONT_WAIT_FOR_SERVER);
         try
         {
            if (!ds.init())
            {
               throw new IOException("Failed to init DominoSession!");
            }
            DominoUtils.updallDatabase(ds.getSession(), null, new Vector(), "DLPSynch");
         }
         catch (Exception e)
         {
            logger.log(Level.SEVERE, "DLPSynch: Exception occurred.", e);
         }
         finally
         {
            ds.term();
         }
      }
   }
   
   /**
    * Encapsulates location etc. of one DLP
    */
   private class DLPInfo implements Comparable
   {
      private final String ID;
      private String language = "";
      private String version = "";
      
      public boolean reinstallAttempted;
      public boolean reinstallSucceeded;
      
      public DLPInfo(String ID)
      {
         this.ID = ID;
         this.language = ID;

         // See if there is a version number at the end
         for (int i = ID.length() - 1; i >= 0; i--)
         {
            char c = ID.charAt(i);
            if (!Character.isDigit(c))
            {
               break;
            }
            this.version = c + this.version;
            this.language = this.language.substring(0, i);
         }
         // IDs without trailing digits get the fixed version "801", so they still compare and
         // match like versioned ones.
         if (this.version.length() == 0)
         {
            this.version = "801";
         }
         else if (this.language.endsWith("-"))
         {
            this.language = this.language.substring(0, this.language.length() - 1);
         }
      }
      
      public String getID()
      {
         return ID;
      }
      
      public File getDirectory()
      {
         return new File("/home/" + DominoTeamNames.getDataTeam() + "/domino-lpis/" + ID);
      }
      
      public String getLanguage()
      {
         return language;
      }
      
      public String getVersion()
      {
         return version;
      }
      
      @Override
      public boolean equals(Object obj)
      {
         if (!(obj instanceof DLPInfo))
         {
            return false;
         }
         DLPInfo other = (DLPInfo) obj;
         // Language and version are derived from ID, so equal IDs always give equal DLPs.
         return (this.ID.equals(other.ID) &&
                 this.language.equals(other.language) &&
                 this.version.equals(other.version));
      }
      
      /**
       * Orders by language, then by version as numbers (more digits is higher).
       */
      public int compareTo(Object obj)
      {
         DLPInfo other = (DLPInfo) obj;
         if (!this.language.equals(other.language))
         {
            return this.language.compareTo(other.language);
         }
         if (this.version.length() != other.version.length())
         {
            return this.version.length() - other.version.length();
         }
         return this.version.compareTo(other.version);
      }
      
      public String getLangVer()
      {
         return this.language + "-" + this.version;
      }
      
      @Override
	   public String toString()
	   {
	      // The file system is checked each time this is printed, so the log shows whether the
	      // directory exists at that moment.
	      return "DLP: " + getLangVer() +
	             " in " + getDirectory() + (getDirectory().isDirectory() ? "(exists)" : "(does not exist)");
	   }
   }
   
   /**
    * Write a summary of what happened to the log
    */
   private void reportResults()
   {
      Vector DLPsNotReinstalled = new Vector();
      Vector DLPsReinstalledOK = new Vector();
      Vector DLPsReinstallFailed = new Vector();
      
      // Classify languages
      Iterator it = installedDLPs.values().iterator();
      while (it.hasNext())
      {
         Vector dis = (Vector) it.next();
         Iterator it2 = dis.iterator();
         while (it2.hasNext())
         {
            DLPInfo di = (DLPInfo) it2.next();
            if (!di.reinstallAttempted)
            {
               DLPsNotReinstalled.add(di);
            }
            else if (di.reinstallSucceeded)
            {
               DLPsReinstalledOK.add(di);
            }
            else
            {
               DLPsReinstallFailed.add(di);
            }
         }
      }
      
      logger.info("DLPSynch: Summary:");
      logger.info("DLPSynch: DLP's not requiring re-installation: " + DLPVectorToString(DLPsNotReinstalled));
      logger.info("DLPSynch: DLP's re-installed:                  " + DLPVectorToString(DLPsReinstalledOK));
      logger.info("DLPSynch: DLP's whose re-installation failed:  " + DLPVectorToString(DLPsReinstallFailed));
   }
   
   private String DLPVectorToString(Vector dis)
   {
      // An empty list prints as none.
      if (dis.size() == 0)
      {
         return "none";
      }
      StringBuilder sb = new StringBuilder();
      Iterator it = dis.iterator();
      while (it.hasNext())
      {
         DLPInfo di = (DLPInfo) it.next();
         if (sb.length() > 0)
         {
            sb.append(", ");
         }
         sb.append(di.getLangVer());
      }
      return sb.toString();
   }
   
   public static void main(String[] args)
   {
      // Add stdout handler to the root logger
      StdoutHandler.modifyRootLogger();

      logger.info("DLPSynch: Begins...");
      DLPSynch ds = new DLPSynch();

      for (int i = 0; i < args.length; i++)
      {
         if (args[i].equalsIgnoreCase("-all"))
         {
            optionInstallAll = true;
         }
         else if (args[i].equalsIgnoreCase("-none"))
         {
            optionInstallNone = true;
         }
         else
         {
            // Any other argument, including an unknown option, is taken as a language name.
            optionInstallLanguages.add(args[i]);
         }
      }
      
      try
      {
         // Initialize Domino thread
         if (!DominoThreadManager.sinitThread("DLPSynch:"))
         {
            logger.severe("DLPSynch: Cannot initialize Domino thread!");
            System.exit(-1);
         }
         
         // Which DLPI's do we have installed?
         ds.getInstalledDLPInfo();
         
         // Get Domino languages etc. and the Domino version
         ds.getDominoInfo();
         
         // getDominoInfo runs first because selectBestDLP compares against dominoVersion. With
         // -none, installed and Domino info are still gathered and logged, but nothing is
         // reinstalled and no summary is written.
         if (!optionInstallNone)
         {
            // Do it
            ds.synchDLPs();
            
            // Post-install steps
            ds.postInstallSteps();

            // Write summary to log
            ds.reportResults();
         }
      }
      catch (Exception e)
      {
         // Failure to reach uniconf, a fetch timeout or a failed Domino session lands here with
         // exit status -1.
         logger.log(Level.SEVERE, "DLPSynch: Exception occurred.", e);
         
         System.exit(-1);
      }
      finally
      {
         DominoThreadManager.stermThread("DLPSynch:", true);
      }
      
      logger.info("DLPSynch: Done.");

      System.exit(0);
   }

}
