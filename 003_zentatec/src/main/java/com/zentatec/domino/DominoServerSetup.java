/*
 * Prepares a Domino server's first configuration. It checks notes.ini to see whether setup is
 * still needed and reads optional override properties from the backup team's home directory. Both
 * public setup methods delegate to performServerSetup, which copies a profile template into the
 * data team's home and runs an external profile editor jar to fill in that copy. It then runs the
 * server binary in silent mode against the copy. On success it writes the chosen names back into
 * the server info and saves passwords and the server ID through PasswordAndIDManager. Every step's
 * failure is reported as false rather than thrown.
 */
package com.zentatec.domino;

import com.zentatec.utils.ExternalProcess;
import com.zentatec.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Utility methods for setting up a new Domino server
  */
public class DominoServerSetup
  {
  private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger("com.zentatec.domino.DominoServerSetup");

  /**
   * Template file names, relative to the data team's home directory, that copyProfile duplicates
   * for each server.
   */
  private static final String FirstServerProfile      = "FirstServer.pds";
  private static final String AdditionalServerProfile = "AdditionalServer.pds";

  /**
   * Keys of the override properties; addArg also uses each one, prefixed with a dash, as the
   * profile editor's option name.
   */
  public static final String SSP_AdminFirstName              = "AdminFirstName";
  public static final String SSP_AdminIDFile                 = "AdminIDFile";
  public static final String SSP_AdminLastName               = "AdminLastName";
  public static final String SSP_AdminMiddleName             = "AdminMiddleName";
  public static final String SSP_AdminPassword               = "AdminPassword";
  public static final String SSP_CountryCode                 = "CountryCode";
  public static final String SSP_DominoDomainName            = "DominoDomainName";
  public static final String SSP_HostName                    = "HostName";
  public static final String SSP_OrgUnitIDFile               = "OrgUnitIDFile";
  public static final String SSP_OrgUnitName                 = "OrgUnitName";
  public static final String SSP_OrgUnitPassword             = "OrgUnitPassword";
  public static final String SSP_OrganizationIDFile          = "OrganizationIDFile";
  public static final String SSP_OrganizationName            = "OrganizationName";
  public static final String SSP_OrganizationPassword        = "OrganizationPassword";
  public static final String SSP_OtherDirectoryServerAddress = "OtherDirectoryServerAddress";
  public static final String SSP_OtherDirectoryServerName    = "OtherDirectoryServerName";
  public static final String SSP_ServerIDFile                = "ServerIDFile";
  public static final String SSP_ServerName                  = "ServerName";
  public static final String SSP_ServerPassword              = "ServerPassword";
  public static final String SSP_SystemDatabasePath          = "SystemDatabasePath";


  /**
   * Returns true when notes.ini has no ServerSetup entry, when the entry is 0, or when it is not
   * an integer; any other integer, such as 1 or -2, returns false.
   */
  public static boolean isServerSetupNecessary()
    {
    Properties notesini = DominoUtils.getNotesIniProps();
    String value = notesini.getProperty("ServerSetup", "0");
    try
      {
      return Integer.parseInt(value) == 0;
      }
    catch(Exception e)
      {
      return true;
      }
    }

  

  /**
   * Never returns null: an empty Properties comes back when the backup team's home under /home is
   * missing or the file is absent, and a load error is logged while keeping any entries read
   * before it.
   */
  public static Properties loadServerSetupProfileProperties()
    {
    Properties p = new Properties();

    File f = new File("/home", DominoTeamNames.getBackupTeam());
    if ( ! f.isDirectory() ) return p;

    f = new File(f, "ServerSetupProfile.properties");

    FileInputStream fis = null;
    try
      {
      if ( f.exists() )
        {
        fis = new FileInputStream(f);
        p.load(fis);
        }
      }
    catch(Exception e)
      {
      logger.log(Level.SEVERE, "Error loading " + f, e);
      }
    finally
      {
      if ( fis != null )
        {
        try { fis.close(); } catch(Exception e) { }
        }
      }

    return p;
    }

  /**
   * Passing null for both other-server values makes performServerSetup use the flat server name
   * and skip the other-server options.
   */
  public boolean performFirstServerSetup(DominoServerInfo dsi, Properties props)
    {
    logger.info("DominoServerSetup: Performing first server setup of: " + dsi);
    return performServerSetup(dsi, props, FirstServerProfile,      null, null, null);
    }

  

  /**
   * Unset other-server properties default to empty strings, not null, so the organization is still
   * appended to the server name and both options are still passed; only a property value of "null"
   * turns them off.
   */
  public boolean performAdditionalServerSetup(DominoServerInfo dsi, Properties props, File serverIDFile)
    {
    String otherDirectoryServerAddress = getProp(props, SSP_OtherDirectoryServerAddress, "");
    String otherDirectoryServerName    = getProp(props, SSP_OtherDirectoryServerName   , "");
    logger.info("DominoServerSetup: Performing additional server setup of: " + dsi + ", with other server ("
                + otherDirectoryServerAddress + "/" + otherDirectoryServerName + ")");
    return performServerSetup(dsi, props, AdditionalServerProfile, otherDirectoryServerAddress, otherDirectoryServerName, serverIDFile);
    }

  

  /**
   * Returns true only after the profile copy, the profile editor and silent setup have all
   * succeeded.
   */
  private boolean performServerSetup(DominoServerInfo dsiThisServer, Properties props, String serverProfileTemplate, String otherDirectoryServerAddress, String otherDirectoryServerName, File serverIDFile)
    {
    if ( dsiThisServer == null )
      {
      logger.severe("DominoServerSetup.performServerSetup() invoked when it should not have been!");
      return false;
      }

    try
      {
      // The copy is named from the server info's current names, before any override is applied.
      File profile = copyProfile(serverProfileTemplate, dsiThisServer);
      if ( profile == null )
        throw new Exception("Error copying profile template!");

      // The admin password also serves as the default organization password.
      String adminUsername     = dsiThisServer.getAdminUserInfo().getUsername();
      String certifierUsername = adminUsername;
      String adminPassword     = dsiThisServer.getAdminUserInfo().getPassword();
      String orgPassword       = adminPassword;
      String serverPassword    = "SERVER_ID_PASSWORD";

      // Resolved once, so the editor receives the same three names that are later stored back into
      // dsiThisServer.
      String dominoServerName  = getProp(props, SSP_ServerName      , dsiThisServer.getServerName());
      String dominoDomainName  = getProp(props, SSP_DominoDomainName, dsiThisServer.getDominoDomainName());
      String dominoOrgName     = getProp(props, SSP_OrganizationName, dsiThisServer.getOrganizationName());

      // Build the command line for the profile editor.
      Vector args = ExternalProcess.createJavaArgs("DominoServerProfileEdit", null,
                      new String[] { "/usr/local/bin/DominoServerProfileEdit.jar",
                                     "/opt/ibm/lotus/notes/latest/linux/cfgdomserver.jar" });
      // With empty props this emits, for example, "-AdminFirstName" "" and "-AdminLastName"
      // followed by the admin username.
      addArg(args, SSP_AdminFirstName      , getProp(props, SSP_AdminFirstName      , ""));
      addArg(args, SSP_AdminMiddleName     , getProp(props, SSP_AdminMiddleName     , ""));
      addArg(args, SSP_AdminLastName       , getProp(props, SSP_AdminLastName       , adminUsername));
      addArg(args, SSP_AdminPassword       , getProp(props, SSP_AdminPassword       , adminPassword));
      addArg(args, SSP_DominoDomainName    , dominoDomainName);
      addArg(args, SSP_HostName            , getProp(props, SSP_HostName            , dsiThisServer.getFullyQualifiedHostname()));
      addArg(args, SSP_OrganizationName    , dominoOrgName);
      addArg(args, SSP_OrganizationPassword, getProp(props, SSP_OrganizationPassword, orgPassword));
      // Additional servers get a hierarchical name within the organization.
      if ( otherDirectoryServerAddress == null )
        addArg(args, SSP_ServerName, dominoServerName);
      else
        addArg(args, SSP_ServerName, dominoServerName + "/" + dominoOrgName);
      // Optional options are added only when a value exists; a ServerPassword property of "null"
      // or an absent one omits it.
      if ( serverIDFile != null )
        addArg(args, SSP_ServerIDFile, serverIDFile.getAbsolutePath());
      String pw = getProp(props, SSP_ServerPassword, null);
      if ( pw != null )
        addArg(args, SSP_ServerPassword, pw);
      if ( otherDirectoryServerAddress != null )
        addArg(args, SSP_OtherDirectoryServerAddress, otherDirectoryServerAddress);
      if ( otherDirectoryServerName != null )
        addArg(args, SSP_OtherDirectoryServerName, otherDirectoryServerName);
      // The profile path must be the last argument, after all option pairs.
      args.add(profile.getAbsolutePath());

      // A nonzero exit stops here, before the server is started in silent mode.
      if ( runDominoServerProfileEdit(args) != 0 )
        throw new Exception("Error running DominoServerProfileEdit!");

      if ( runDominoServerInSilentSetupMode(profile) != 0 )
        throw new Exception("Error running Domino server in silent setup mode!");

      // The names are written back only after both external steps have succeeded.
      dsiThisServer.setServerName(dominoServerName);
      dsiThisServer.setDominoDomainName(dominoDomainName);
      dsiThisServer.setOrganizationName(dominoOrgName);

      // The same getProp lookups as in the editor arguments, so the saved passwords match the
      // configured ones.
      PasswordAndIDManager.saveCertifierPassword(getProp(props, SSP_OrganizationPassword, orgPassword));
      PasswordAndIDManager.saveUserPassword(adminUsername, getProp(props, SSP_AdminPassword, adminPassword));

      // Set the password on the generated server ID.
      File serverId = new File("/local/notesdata", "server.id");
      // sinit/sterm bracket the native call; stermThread with force ends the thread's Domino
      // session whatever its nesting count.
      if ( serverId.exists() )
        {
        DominoThreadManager.sinitThread("DominoServerSetup");
        new DominoNative().changePassword(logger, serverId.getAbsolutePath(), serverPassword, null);
        DominoThreadManager.stermThread("DominoServerSetup", true);
        }
      // Runs even when no server.id was found.
      PasswordAndIDManager.saveServerIDFile();

      logger.info("DominoServerSetup: Done.");
      return true;
      }
    catch(Exception e)
      {
      logger.log(Level.SEVERE, "DominoServerSetup: Failure performing server setup!", e);
      return false;
      }
    }

  /** Copy the given profile template to a server specific profile file.
    *
    * @return the copied profile, or null on failure.
    */
  private File copyProfile(String whichProfile, DominoServerInfo dsiThisServer)
    {
    // For example, server "mail1" in domain "Dom" with the first-server template gives
    // "mail1-Dom-FirstServer.pds".
    File notesDir = new File("/home/" + DominoTeamNames.getDataTeam());
    File src      = new File(notesDir, whichProfile);
    File dst      = new File(notesDir, dsiThisServer.getServerName() + "-" + dsiThisServer.getDominoDomainName() + "-" + whichProfile);
    if ( ! FileUtils.copyFile(src, dst) )
      {
      logger.severe("DominoServerSetup: Failed to copy (" + src + ") to (" + dst + ")!");
      return null;
      }
    return dst;
    }

  /**
   * The value is added as given, so an empty string stays an empty argument and a null from
   * getProp lands in the vector as null.
   */
  private void addArg(Vector args, String argName, String argValue)
    {
    args.add("-" + argName);
    args.add(argValue);
    }

  /** Look up a property; "*default" selects the default value and "null" yields null.
    */
  private String getProp(Properties props, String propName, String defaultValue)
    {
    // A missing key or "*default" yields defaultValue, and "null" yields null; if defaultValue is
    // itself "null", that also becomes null.
    String prop = props.getProperty(propName, defaultValue);
    if ( "*default".equals(prop) ) prop = defaultValue;
    if ( "null".equals(prop) )     prop = null;
    return prop;
    }

  /**
   * The process output is logged through this class's logger, and the returned exit status is
   * treated as success only when it is 0.
   */
  private int runDominoServerProfileEdit(Vector args)
    {
    ExternalProcess ep = new ExternalProcess(args);
    ep.setLogPrefix("DominoServerSetup");
    ep.setOutputLogging(true, true);
    ep.setOutputLogger(logger);
    logger.info("DominoServerSetup: Running DominoServerProfileEdit...");
    ep.run();
    logger.info("DominoServerSetup: DominoServerProfileEdit -> " + ep.getExitStatus());
    return ep.getExitStatus();
    }

  private int runDominoServerInSilentSetupMode(File profile)
    {
    // The server binary is started through /usr/bin/env with -silent and the profile path.
    ExternalProcess ep = new ExternalProcess(new String[] { "/usr/bin/env", "/opt/ibm/lotus/bin/server", "-silent", profile.getAbsolutePath() });
    ep.setLogPrefix("DominoServerSetup");
    ep.setOutputLogging(true, true);
    ep.setOutputLogger(logger);
    logger.info("DominoServerSetup: Running Domino server silent setup...");
    ep.run();
    logger.info("DominoServerSetup: Domino server silent setup -> " + ep.getExitStatus());
    return ep.getExitStatus();
    }
  }
