/*
 * Scans a directory for subdirectories ending in "_INSTALL", builds one ClientSetup per directory,
 * and installs each setup for users. For each user, a setup fills its stored template with the
 * user's credentials, the server data and localized texts, writing one or more batch files. It
 * then runs the setup's copy script through sudo with the userid and the batch file or directory.
 * Finally it appends the userid to that setup's InstalledUsers.list. checkClientSetups uses those
 * lists to skip users already done, while installClientSetupsForUser runs every setup regardless.
 */
package com.zentatec.csi;

import com.zentatec.uniconf.LanguageCodeMapping;
import com.zentatec.uniconf.ZentatecLocale;
import com.zentatec.utils.ExternalProcess;
import com.zentatec.utils.FileUtils;
import com.zentatec.utils.ObjectFilter;
import com.zentatec.utils.Property;
import com.zentatec.utils.PropertyList;
import com.zentatec.utils.UserAccountWaiter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ClientSetupInstaller {
	
	private static Logger logger = Logger.getLogger("com.zentatec.csi.ClientSetupInstaller");
	
	private final String hostname;
	private final String serverName;
	private final String mailDomainName;
	private final String organizationName;
	/**
	 * Not final because setServerIPAddress may replace it; each later doSetupForUser reads the
	 * current value when it builds its writer.
	 */
	private String serverIPAddress;
	
	private final String installerSearchDir;
	
	/**
	 * Rebuilt by rescanInstallerSearchDir; an empty array when the search directory cannot be
	 * listed, so the loops over it then do nothing.
	 */
	private ClientSetup[] clientSetups;
	
	/**
	 * Maps a userid to the value written for <USERNAME>; may be null, in which case the username
	 * is an empty string.
	 */
	private final ObjectFilter usernameLookupFilter;
	
	public static class UserInfo {
		public String userid;
		public String password;
		public String language;
		
		public UserInfo(String userid, String password, String language) {
			this.userid		= userid;
			this.password	= password;
			// A null language falls back to the current Zentatec locale code mapped through
			// LanguageCodeMapping.
			if (language==null)
				this.language = LanguageCodeMapping.mapZentatecToDomino(ZentatecLocale.getZentatecLocaleCode());
			else
				this.language	= language;
		}
	}
	
	/**
	 * One installable client, described by files inside its _INSTALL directory; each file is
	 * optional, and its presence decides which steps doSetupForUser performs.
	 */
	private class ClientSetup {
		
		private String			clientName;			// The _INSTALL directory name without the "_INSTALL" suffix
		private File			setupTemplateBat;	// <clientName>_SETUP.TEMPLATE.BAT
		private File			copyScript;			// copy-<clientName>-files
		private File			installedUsersList;	// InstalledUsers.list
		
		private File			setupTemplateProps;	// <clientName>_SETUP.TEMPLATE.BAT.properties
		
		// If this is not null, multiple batch files are generated (using the
		// data from the setupFilesPropList), and the copy script gets the
		// name of the directory instead of a file.
		private PropertyList	setupFilesPropList;
		
		public ClientSetup(File dir) {
			clientName = dir.getName();
			// Strips the suffix, e.g. "Mail_INSTALL" becomes "Mail"; rescanInstallerSearchDir only
			// passes names ending in "_INSTALL", so the substring length never goes negative.
			clientName = clientName.substring(0, clientName.length()-"_INSTALL".length()); 

			setupTemplateBat	= new File(dir, clientName + "_SETUP.TEMPLATE.BAT");
			setupTemplateProps	= new File(dir, clientName + "_SETUP.TEMPLATE.BAT.properties");
			copyScript			= new File(dir, "copy-"+clientName+"-files");
			installedUsersList	= new File(dir, "InstalledUsers.list");

			File setupFiles		= new File(dir, clientName + "_SETUP.FILES");
			if (setupFiles.exists()) {
				// Read the .FILES propertylist
				try {
					PropertyList propList = new PropertyList();
					InputStream is = new FileInputStream(setupFiles);
					boolean propListLoaded;
					try {
						// A false result or an exception only logs; setupFilesPropList then stays
						// null and the client writes a single batch file instead of several.
						propListLoaded = propList.readFrom(is);
					} finally {
						is.close();
					}
					if (!propListLoaded) {
						logger.severe("ClientSetupInstaller: Failed to load files script for "+clientName+" from '"+setupFiles+"'!");
					} else {
						setupFilesPropList = propList;
					}
				}
				catch(Exception e) {
					logger.log(Level.SEVERE, "ClientSetupInstaller: Exception reading '"+setupFiles+"'!", e);
				}
			}

			// The template goes into SetupBatchFileWriter's static table under clientName, and
			// doSetupForUser later passes that same name to writeBatchFile.
			if (setupTemplateBat.exists()) {
				// Stores the template in the writer's shared template table
				SetupBatchFileWriter.storeBatchTemplate(clientName, setupTemplateBat);
			}
		}
		
		/**
		 * Returns false if writing the batch files or running the copy script fails, and in that
		 * case the user is not recorded; otherwise it returns true, even when the record cannot be
		 * appended.
		 */
		public boolean doSetupForUser(UserInfo userInfo, boolean testBeforeCopy) {
			
			String logPrefix = "ClientSetupInstaller("+clientName+") for "+userInfo.userid+": ";
			
			logger.info(logPrefix+"Begin...");
			
			File tmpFileOrDir = null;
			if (setupTemplateBat.exists()) {
				// Picks the properties file for the user's language; if no bundle can be loaded,
				// bundle stays null and only the other replacements apply.
				String resFilename = ZentatecLocale.getLocalizedFile(
						setupTemplateProps.getAbsolutePath(), userInfo.language);

				PropertyResourceBundle bundle = null;
				try {
					bundle = ZentatecLocale.getBundleFromFile(resFilename);
				} catch(Exception e) {
					logger.info(logPrefix+"No resources found for locale ("+resFilename+")");
				}

				String username = "";
				if (usernameLookupFilter!=null) {
					Object o = usernameLookupFilter.filter(userInfo.userid);
					if (o!=null)
						username = o.toString();
				}
				SetupBatchFileWriter sbfw = new SetupBatchFileWriter(
							userInfo.userid, username, userInfo.password,
							userInfo.language, serverIPAddress, hostname,
							serverName, mailDomainName, organizationName);

				// The batch files hold the user's password, so they are written in a new directory that
				// only this process's user can enter.
				if (setupFilesPropList == null) {
					try {
						// Each call creates a fresh temp directory, e.g. for client Mail and user
						// user1 the file is Mail_user1.bat inside a new directory whose name
						// starts with Mail.
						tmpFileOrDir = new File(Files.createTempDirectory(clientName).toFile(), clientName+"_"+userInfo.userid+".bat");
						sbfw.writeBatchFile(clientName, bundle, null, tmpFileOrDir);
					}
					catch(IOException e) {
						logger.log(Level.SEVERE, logPrefix+"Failed: Error writing batch file '"+tmpFileOrDir+"'", e);
						return false;
					}

				} else {
					try {
						// This subdirectory does not exist yet, so the mkdirs below creates it;
						// one batch file per installable entry of the .FILES list goes inside.
						tmpFileOrDir = new File(Files.createTempDirectory(clientName).toFile(), clientName+"_"+userInfo.userid);
					}
					catch(IOException e) {
						logger.log(Level.SEVERE, logPrefix+"Failed: Error creating temp dir for batch files", e);
						return false;
					}
					if (!tmpFileOrDir.isDirectory() && !tmpFileOrDir.mkdirs()) {
						logger.severe(logPrefix+"Failed: Error creating temp dir for batch files '"+tmpFileOrDir+"'");
						return false;
					}
					if (!writeMultipleBatchFiles(logPrefix, userInfo, tmpFileOrDir, sbfw, bundle)) {
						logger.severe(logPrefix+"Failed: Error creating batch files in '"+tmpFileOrDir+"'");
						return false;
					}
				}
			}

			// Without a copy script, the written batch files stay in the temp directory and the
			// user is still recorded as installed.
			if (copyScript.exists()) {
				// Wait for the user's account to be ready before copying.
				if (!waitForUserAccount(logPrefix, userInfo.userid, 10)) {
					logger.log(Level.WARNING, logPrefix+"Home directory of user ("+userInfo.userid+") does not exist - copy script may fail.");
				}
				// The command line is e.g. "sudo <copyScript> user1 <temp path> test-before-copy";
				// with no template or no flag those arguments become empty strings.
				ExternalProcess ep = new ExternalProcess(
						 // The second argument is the optional batch file or directory
						"sudo "+copyScript+" "+userInfo.userid+" "+ ((tmpFileOrDir!=null) ? tmpFileOrDir.toString() : "")+ " " +
						( testBeforeCopy ? "test-before-copy" : ""));
				ep.setLogPrefix(logPrefix);
				ep.setOutputLogging(true, true);
				ep.setOutputLogger(logger);
				ep.run();
				// A non-zero exit leaves InstalledUsers.list untouched, so checkClientSetups tries
				// this user again on its next call.
				if (ep.getExitStatus()!=0) {
					logger.log(Level.WARNING, logPrefix+"Failed: Copy script returned failure ("+ep.getExitStatus()+").");
					return false;
				}
			}
			
			// Copy was OK => Record the just installed user
			try {
				// Opened in append mode, so each successful run adds one line; the same userid can
				// appear more than once when setups are regenerated.
				PrintStream out = new PrintStream(new FileOutputStream(installedUsersList, true));
				out.println(userInfo.userid);
				out.close();
			}
			catch(FileNotFoundException e) {
				// Failure to record only logs and the method still returns true, so the next
				// checkClientSetups call repeats this setup for the user.
				logger.log(Level.WARNING, logPrefix+"Failed to add user to "+installedUsersList, e);
			}
			
			logger.info(logPrefix+"Done OK.");
			return true;
		}

		
		/**
		 * Delegates to UserAccountWaiter with secondsToWait as its first argument and returns its
		 * result; doSetupForUser treats false as a warning only.
		 */
		private boolean waitForUserAccount(String logPrefix, String userid, int secondsToWait) {
			UserAccountWaiter uaw = new UserAccountWaiter(secondsToWait, true, true);
			uaw.setLogPrefix(logPrefix);
			return uaw.waitFor(userid);
		}
		
		
		/**
		 * Returns false at the first batch file that cannot be written; files written before it
		 * stay in tmpDir.
		 */
		private boolean writeMultipleBatchFiles(String logPrefix, UserInfo userInfo,
									File tmpDir, SetupBatchFileWriter sbfw, 
									PropertyResourceBundle bundle) {
			for(ListIterator lit = setupFilesPropList.listIterator(); lit.hasNext(); ) {
				Property p = (Property)lit.next();
				
				// Look for the compulsory tags
				if (!(p.getValue() instanceof PropertyList))
					continue;
				Properties props = ((PropertyList)p.getValue()).getSimpleProperties();
				if (!p.getName().equals(props.getProperty("Installable", "")))
					continue;
				
				// Now take the language specific names out of props
				setLanguageSpecificValues(props, userInfo.language);
				// Language values are resolved first, so BatchFilename may itself be a localized
				// key and may refer to localized properties in <name> form.
				String batchFilename = replaceProps(props.getProperty("BatchFilename", ""), props);

				// Now dump the batchfile
				File batchFile = new File(tmpDir, batchFilename);
				try {
					sbfw.writeBatchFile(clientName, bundle, props, batchFile);
				}
				catch(IOException e) {
					logger.log(Level.SEVERE, logPrefix+"Failed: Error writing batch file '"+batchFile+"'", e);
					return false;
				}			
			}
			// All done, fine
			return true;
		}
		
		
		
		// The language specific lines should look like this: "<MyLine>[xx]=<Value>",
		// where xx = language code.
		private void setLanguageSpecificValues(Properties props, String userLanguage) {
			String otherForm = LanguageCodeMapping.getOtherCode(userLanguage); 
			Properties newProps = new Properties();
			for(Iterator it = props.keySet().iterator(); it.hasNext(); ) {
				String name = (String)it.next();
				int index = name.indexOf('[');
				if (index<0)
					continue;
				// Keys without a bracket are left alone; for "Title[de]" the base name is "Title",
				// whose resolved value becomes the plain Title property.
				name = name.substring(0, index);
				
				// Example with language de: Title[de]=Hallo gives Title=Hallo; if Title[de] is
				// missing, the other code form is tried; if that is missing or empty too and
				// Title[en]=Hello exists, Title=Hello; with none of them, Title is not set.
				String value = props.getProperty(name+'['+userLanguage+']');
				if (value==null)
					value = props.getProperty(name+'['+otherForm+']');
				// If not found or empty, use English as default.
				if (value==null || value.length()==0)
					value = props.getProperty(name+"[en]");
				if (value!=null)
					newProps.setProperty(name, value);
			}
			// Include the overriding properties and return
			props.putAll(newProps);
		}
		
		/**
		 * Replaces the leftmost <name> on each pass with the property value, or with nothing if it
		 * is unset, and stops once no '<' comes before a '>'; e.g. "setup_<Lang>.bat" with Lang=de
		 * gives "setup_de.bat".
		 */
		private String replaceProps(String input, Properties props) {
			int indexL, indexR;

			while(true) {
				indexL = input.indexOf('<');
				indexR = input.indexOf('>');
				if (indexL<0 || indexR<0 || indexL>indexR)
					return input;
				String name = input.substring(indexL+1, indexR);

				String value = props.getProperty(name, "");
				input = input.substring(0, indexL) + value + input.substring(indexR+1);
			}
		}
		
		

	    /**
	     * Runs this setup for each user not yet in InstalledUsers.list, or for every user when
	     * regenerateForInstalledUsers is set, with testBeforeCopy false, and counts the successful
	     * runs; a null result from reading the list counts as an empty list.
	     */
	    public int checkClientSetups(UserInfo[] users, boolean regenerateForInstalledUsers) {
	    	Vector installedUsers = FileUtils.readFileIntoVector(installedUsersList);
	    	if (installedUsers==null)
	    		installedUsers = new Vector();
	    	int numInstallationsPerformed = 0;

	    	for(int i=0; i<users.length; i++) {
	    		if (regenerateForInstalledUsers || !installedUsers.contains(users[i].userid)) {
	    			if (doSetupForUser(users[i], false))
	    				numInstallationsPerformed++;
	    		}
	    	}
	    	return numInstallationsPerformed;
	    }
	}
	
	public ClientSetupInstaller(String hostname, String serverName, String mailDomainName,
			String organizationName, String serverIPAddress, String installerSearchDir,
			ObjectFilter usernameLookupFilter) {
		this.hostname				= hostname;
		this.serverName				= serverName;
		this.mailDomainName			= mailDomainName;
		this.organizationName		= organizationName;
		this.serverIPAddress		= serverIPAddress;
		this.installerSearchDir		= installerSearchDir;
		this.usernameLookupFilter	= usernameLookupFilter;
		
		// Scanning here makes the setups ready before the first install call; each new ClientSetup
		// also loads its template into SetupBatchFileWriter.
		rescanInstallerSearchDir();
	}
	
	
	/**
	 * Replaces clientSetups with one ClientSetup per subdirectory whose name ends in "_INSTALL";
	 * the filter rejects plain files with that suffix.
	 */
	public void rescanInstallerSearchDir() {
		File[] dirs = (new File(installerSearchDir)).listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				if (!name.endsWith("_INSTALL"))
					return false;
				File f = new File(dir, name);
				if (!f.isDirectory())
					return false;
				return true;
			}
		});

		// listFiles returns null when the path is not a directory or cannot be read.
		if (dirs==null) {
			logger.warning("Could not list files in "+installerSearchDir);
			clientSetups = new ClientSetup[0];
		} else {
			Vector temp = new Vector();
			for(int i=0; i<dirs.length; i++) {
				temp.add(new ClientSetup(dirs[i]));
			}
			clientSetups = (ClientSetup[])temp.toArray(new ClientSetup[temp.size()]);
		}
	}

	
	public void setServerIPAddress(String serverIPAddress) {
		this.serverIPAddress = serverIPAddress;
	}
	
	
	/**
	 * Every setup runs even after one fails; the result is true only if all succeeded, and also
	 * true when there are no setups.
	 */
	public boolean installClientSetupsForUser(UserInfo userInfo, boolean testBeforeCopy) {
		boolean allSuccessful = true;
		for (int i=0; i<clientSetups.length; i++) {
			if (!clientSetups[i].doSetupForUser(userInfo, testBeforeCopy))
				allSuccessful = false;
		}
		return allSuccessful;
	}
	

	
    /**
     * This method checks for non-installed Client-Setups for all users.
     * The installed user list is updated for each client setup separately,
     * so an interrupted run is caught up on the next call.
     *
     * @return the number of installations performed
     */
    public int checkClientSetups(UserInfo[] users, boolean regenerateForInstalledUsers) {
		logger.info("ClientSetupInstaller.checkClientSetups("+users.length+" users)");
		int numInstallationsPerformed = 0;
		// Each setup keeps its own InstalledUsers.list, so one call may install a user for one
		// setup and skip that user for another.
		for (int i=0; i<clientSetups.length; i++) {
			numInstallationsPerformed += clientSetups[i].checkClientSetups(users, regenerateForInstalledUsers);
		}
		logger.info("ClientSetupInstaller.checkClientSetups("+users.length+" users): "+numInstallationsPerformed+" installations performed");
		return numInstallationsPerformed;
    }
}
