package com.zentatec.nitixblue;

import com.zentatec.domino.DominoTeamNames;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Logger;

/**
 * Keeps POP user names in memory and renders the retchmail and tinymta config files under the data
 * team's home directory. Every write replaces the whole file.
 */
public class MailConfigManager
{
  /**
   * Class logger object
   */
  private static Logger logger =
      Logger.getLogger("com.zentatec.nitixblue.MailConfigManager");
  
  /**
   * Hashtable containing the username/password pairs.
   */
  private Hashtable users;
  
  /**
   * Password written for every POP account in the retchmail config file.
   */
  private String adminPassword;
  
  /**
   * Path to the tinymta config file
   */
  private static final String tinymtaCfgFilePath = "/home/" +
      DominoTeamNames.getDataTeam() + "/.tinymta";
  /**
   * The tinymta conf file
   */
  private File tinymtaCfgFile;
  
  /**
   * Path to the retchmail config file
   */
  private static final String retchmailCfgFilePath = "/home/" +
      DominoTeamNames.getDataTeam() + "/.retchmail/retchmail.conf";
  /**
   * The retchmail conf file
   */
  private File retchmailCfgFile;
  
  /**
   * IP address of the NITIXPOP server, which mail is downloaded from.
   */
  public static final String zentatecPopHost = "127.0.0.1";
  
  /**
   * Port of the NITIXPOP server, which mail is downloaded from.
   */
  public static final String zentatecPopPort = "1110";
  
  // IP address of the Domino SMTP service.
  public static final String dominoSmtpHost = "127.0.0.1";
  
  // Port of the Domino SMTP service
  private int dominoSMTPPort = -1;
  
  /**
   * Location of the tinymta program, used as the mail delivery agent.
   */
  private static final String zentatecMdaBin = "/usr/local/bin/tinymta";
  
  public MailConfigManager()
  {
    tinymtaCfgFile = new File(tinymtaCfgFilePath);
    retchmailCfgFile = new File(retchmailCfgFilePath);
    users = new Hashtable();
  }
  
  /**
   * Writes tinymta immediately. Until this is called the port stays -1 and tinymtaWriteConfig
   * writes nothing.
   */
  public void setDominoSMTPPort(int port)
  {
    this.dominoSMTPPort = port;
    tinymtaWriteConfig();
  }

  /**
   * Update a new user in the configuration and rewrite the config file (if requested).
   * @param user new/updated username
   * @param pw new/updated password
   * @param rewriteCfg Flag telling whether to rewrite the config file to disk.
   * @return True on success, false otherwise
   */
  public boolean updateUser(String user, String pw, boolean rewriteCfg)
  {
    // Don't do anything if either value is null
    if ((user == null) || (pw == null))
    {
      // A null user or password stores nothing and skips the write, but still returns true.
      rewriteCfg = false;
    }
    // Remove the user from our list if they have a NOLOGIN string as their
    // password.
    else if (pw.equals("NOLOGIN") || pw.startsWith("NOLOGIN:d:"))
    { 
      // Matches exactly "NOLOGIN" or the prefix "NOLOGIN:d:". Removing an absent user changes
      // nothing.
      users.remove(user);
    }
    // Otherwise, put the user in the list
    else
    {
      // Only user names reach the config file; each account is written with adminPassword.
      users.put(user, pw);
    }

    // With rewriteCfg false, disk is untouched, so callers can batch updates and then call
    // writeConfigFiles.
    return rewriteCfg ? retchmailWriteConfig() : true;
  }
  
  /**
   * Remove an existing user from the configuration and rewrite the config file.
   * @param user Username of the user to be deleted.
   * @return True on success, false otherwise. Operation also returns true when 
   * the username is null because that indicates there is nothing to remove.
   */
  public boolean deleteUser(String user)
  {
    if (user != null)
    {
      users.remove(user);
    }
    
    // Rewrite the config file
    return (user == null) ? true : retchmailWriteConfig();
  }
  
  /**
   * Write the user configuration to disk.
   *
   * Both tinymta and retchmail config files will be written.
   */
  public void writeConfigFiles()
  {
    retchmailWriteConfig();
    tinymtaWriteConfig();
  }
  
  /**
   * Actually write out the tinymta config file
   * @return True on success, false otherwise
   */
  private boolean tinymtaWriteConfig()
  {
    PrintStream out;
    
    // -1 means no port has been set; this returns success without creating a file.
    if(dominoSMTPPort == -1)
    {
    	return true;
    }
    
    try
    {
      // Make the folders to the right directory.
      File cfgFile = new File(tinymtaCfgFilePath);
      cfgFile.getParentFile().mkdirs();
      // Writes to a ".new" file and renames it over the real one, so the old file stays whole
      // until the rename.
      File tmpFile = new File(tinymtaCfgFilePath + ".new");
      
      out = new PrintStream(new FileOutputStream(tmpFile));
      out.println("host " + dominoSmtpHost);
      out.println("port " + dominoSMTPPort);
      out.close();
      tmpFile.renameTo(cfgFile);
      return true;
    }
    catch (Exception e)
    {
      logger.severe("tinymtaWriteConfig: Error writing config: " + e);
    }
    
    return false;
  }
  
  /**
   * Write out the retchmail config file.
   * @return True on success, false otherwise
   */
  private boolean retchmailWriteConfig()
  {
    PrintStream out;
    String user, pass;
    Iterator iter;
    File cfgFile, tmpFile;

    try
    {
      // Make the folders to the right directory.
      cfgFile = new File(retchmailCfgFilePath);
      cfgFile.getParentFile().mkdirs();
      tmpFile = new File(retchmailCfgFilePath + ".new");
      
      out = new PrintStream(new FileOutputStream(tmpFile));
      
      // Default user header
      out.println("[POP Servers]");
      // Ports are separated from host names with ':'
      for (iter = users.keySet().iterator(); iter.hasNext();)
      {
        user = iter.next().toString();
        
        // Every account uses the admin password
        pass = adminPassword;

        out.println(user + "@" + zentatecPopHost + ":" + zentatecPopPort + " = " + pass);
      }
      out.println("");
      
      // Username mapping section
      out.println("[POP Targets]");
      for (iter = users.keySet().iterator(); iter.hasNext();)
      {
        user = iter.next().toString();
        out.println(user + "@" + zentatecPopHost + ":" + zentatecPopPort + " = " + user);
      }
      out.println("");

      // Local delivery agent section
      out.println("[MDA Override]");
      for (iter = users.keySet().iterator(); iter.hasNext();)
      {
        user = iter.next().toString();
        out.println(user + "@" + zentatecPopHost + ":" + zentatecPopPort + " = " + zentatecMdaBin);
      }
      out.println("");
      
      // retchmail-specific section
      out.println("[retchmail]");
      out.println("safe mode = 1");
      // Leave an empty line at the end
      out.println("");

      out.close();

      // Finally, rename the temp file
      tmpFile.renameTo(cfgFile);

      return true;
    }
    catch (Exception e)
    {
      logger.severe("retchmailWriteConfig: Error writing config: " + e);
    }
    
    return false;
  }

  /**
   * Set the admin password. This function also writes a new retchmail config file
   * when the configured password is changed.
   * @param pw
   */
  public void setAdminPassword(String pw)
  {
    // do not accept null passwords, simply ignore them
    if (pw == null) {return;}
    
    // Against the initial null password this is true, so the first non-null call always rewrites
    // retchmail.
    boolean justChanged = !pw.equals(adminPassword);
    adminPassword = pw;
    
    if (justChanged)
    {
      // Admin password was just changed, rewrite retchmail config
      logger.info("MailConfigManager: Admin password changed, re-writing retchmail config file.");
      retchmailWriteConfig();
    }
    else if (!retchmailCfgFile.exists())
    {
      // Retchmail config file does not exist yet, write it
      logger.info("MailConfigManager: retchmail config file does not exist, re-writing it.");
      retchmailWriteConfig();
    }
    
    // Only written if missing, and still a no-op until a port has been set.
    if (!tinymtaCfgFile.exists())
    {
      // Tinymta config file does not exist yet, write it
      logger.info("MailConfigManager: tinymta config file does not exist, re-writing it.");
      tinymtaWriteConfig();
    }
  }
}
