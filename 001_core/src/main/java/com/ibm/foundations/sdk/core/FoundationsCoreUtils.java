/*
 * Static helpers that read per-project DominoConfiguration objects from a registry, turn selected
 * applications into numbered resource-bundle keys, copy streams into folder trees, list files, and
 * build a default ini text with its CRC32 checksum. The class keeps no mutable state of its own.
 * The only shared value is DEPENDENCY_COMPARISON_OPERATORS, which is built once when the class
 * loads and searched in reverse by getDependencyComparisonOperatorKey. getMailInDocDescriptions
 * and getDominoAppTitles walk components and selected apps in the same order with the same
 * counter, so a key suffix names the same application in both maps.
 * getDefaultNotesIniContentsChecksum hashes the text from
 * getDefaultNotesIniContentsForBranchOffice, and the two shouldShow methods reread the properties
 * file through getFoundationsProperties on every call.
 */
package com.ibm.foundations.sdk.core;

import com.ibm.bbp.appregistries.DominoConfigurationRegistry;
import com.ibm.bbp.sdk.core.ISolutionComponent;
import com.ibm.bbp.sdk.core.utils.BBPCoreUtilities;
import com.ibm.bbp.sdk.models.solution.BBPSolutionModel;
import com.ibm.eec.fef.core.models.ModelRegistry;
import com.ibm.jsdt.common.CommonConstants;
import com.ibm.jsdt.eclipse.dominoapp.DominoApplication;
import com.ibm.jsdt.eclipse.dominoapp.DominoConfiguration;
import com.ibm.jsdt.eclipse.dominoapp.DominoServerNotesIniProcessor;
import com.ibm.jsdt.eclipse.dominoapp.NotesIniConfigurableEntry;
import com.ibm.jsdt.eclipse.dominoapp.NotesIniTask;
import com.ibm.jsdt.eclipse.main.MainPlugin;
import com.ibm.jsdt.eclipse.main.models.application.ApplicationModel;
import com.ibm.jsdt.eclipse.main.models.application.ProgramModel;
import com.ibm.jsdt.eclipse.main.models.application.ProgramsModel;
import com.ibm.jsdt.fileaccess.FileAccessor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.CRC32;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class FoundationsCoreUtils {

	public static final String copyright = "(C) Copyright Example Corporation 2008, 2010.";

	/**
	 * The values carry no data or behaviour, and this class only declares them.
	 */
	public static enum DependencyOptionSelections {
		PRODUCT_REQUIRED,
		PRODUCT_REQUIRED_SPECIFY_VERSION_INFO,
		PRODUCT_MUST_NOT_BE_INSTALLED,
		PRODUCT_MUST_NOT_BE_INSTALLED_SPECIFY_VERSION_INFO,
		PRODUCT_MAYBE_INSTALLED
	}

	/**
	 * Line ending for all text built in this class, fixed to \n whatever the platform.
	 */
	public static final String NEWLINE = "\n";
	
	public static final String FOUNDATIONS_INSTALL_CFG_REGENERATION_PREFERENCE = "foundationsInstallCfgRegenerationPref";
	public static final String FOUNDATIONS_UNINSTALL_CFG_REGENERATION_PREFERENCE = "foundationsUninstallCfgRegenerationPref";
	public static final String FOUNDATIONS_MODIFY_UNINSTALL_CFG_PREFERENCE = "foundationsModifyUninstallCfgPreference";
	public static final String FOUNDATIONS_TEST_WITHOUT_LICENSES_PREFERENCE = "foundationsTestWithOutLicensesPref";	
	
	/**
	 * Name of the file that getFoundationsProperties loads from the solution enabler install
	 * directory; the two keys below are read from it by the shouldShow methods.
	 */
	public static final String FOUNDATIONS_PROPERTIES_FILE = "foundations.properties";
	public static String FOUNDATIONS_BRANCH_ENABLEMENT_PROPERTY = "enableFoundationsBranchOffice";
	public static String FOUNDATIONS_LICENSE_SUPPORT_PROPERTY = "enableFoundationsLicenses";
	
	// Dictionary value keys
	public static final String MAIL_IN_DOC_BUNDLE_BASE_KEY = "MailInDocDescForSelectedApp";
	/**
	 * Like MAIL_IN_DOC_BUNDLE_BASE_KEY above, this is a base that gets a 1-based counter appended,
	 * e.g. the second selected app gives DominoAppTitleForSelectedApp2.
	 */
	public static final String TITLE_BUNDLE_BASE_KEY = "DominoAppTitleForSelectedApp";
	
	public static final String[] HTML_EXTENSIONS = {".html", ".htm"};
	
	public static final String FORWARD_SLASH = "/";
	/**
	 * Fixed Linux locations; isFoundationsMachine tests only whether FOUNDATIONS_AUTOINSTALL_DIR
	 * can be listed.
	 */
	public static final String FOUNDATIONS_START_DOMINO_DATA_DIR = "/local/notesdata";
	public static final String FOUNDATIONS_START_DOMINO_PROGRAM_DIR = "/opt/ibm/lotus/notes/latest/linux";
	public static final String FOUNDATIONS_AUTOINSTALL_DIR = "/home/autoinstall";
	public static final String NAMES_NSF = "names.nsf";
	public static final String ADMIN_4_NSF = "admin4.nsf";
	public static final String SERVER_FILES_DIR = "serverFiles";

	/**
	 * Only the first five symbols are keys of DEPENDENCY_COMPARISON_OPERATORS; NOT_EQUAL_SYMBOL
	 * and DOUBLE_EQUAL have no label there, so reverse lookup never returns them.
	 */
	public static final String EQUAL_SYMBOL = "=";
	public static final String GREATER_THAN_OR_EQUAL_SYMBOL = ">=";
	public static final String GREATER_THAN_SYMBOL = ">";
	public static final String LESS_THAN_OR_EQUAL_SYMBOL = "<=";
	public static final String LESS_THAN_SYMBOL = "<";
	public static final String NOT_EQUAL_SYMBOL = "!=";
	public static final String DOUBLE_EQUAL = "==";
	
	// This string will not appear in a version string, and it indicates that there is no version dependency
	public static final String NO_VERSION_DEPENDENCY_CODE = "0";

	// Keys used for dependency sentences.
	public static final String DEPENDENCY_AND = "\tAND\t";
	/**
	 * Like DEPENDENCY_AND, wrapped in a tab character on each side rather than spaces.
	 */
	public static final String DEPENDENCY_OR = "\tOR\t";
	
	// Mandatory or Optional answer file entries
	public static final String COMPANY_NAME_KEY = "CompanyName";
	/**
	 * Each of these key strings also appears as a line key in
	 * getDefaultNotesIniContentsForBranchOffice, e.g. CompanyName= and
	 * ServerKeyFileName_Owner=%FQ_SERVER_NAME%.
	 */
	public static final String TIMEZONE_KEY = "Timezone";
	public static final String DST_KEY = "DST";
	public static final String DST_LAW_KEY = "DSTLAW";
	public static final String EXISTING_SERVER_NAME_KEY = "ExistingServerName";
	public static final String KEY_FILE_NAME_KEY = "KeyFileName";
	public static final String KEY_FILE_NAME_OWNER_KEY = "KeyFileName_Owner";
	public static final String SERVER_KEY_FILE_NAME_KEY = "ServerKeyFileName";
	public static final String MAIL_SERVER_KEY = "MailServer";
	public static final String DOMAIN_KEY = "Domain";
	public static final String ADMIN_KEY = "Admin";
	public static final String SERVER_KEY_FILE_NAME_OWNER_KEY = "ServerKeyFileName_Owner";
	public static final String SERVER_NAME_KEY = "ServerName";
	
	/**
	 * Reverse lookup from localized label to symbol, e.g. the greaterThan resource string yields
	 * ">". It returns null when no label matches, including for a null value. HashMap order is
	 * unspecified, so if two labels were equal the symbol returned could be either one.
	 */
	public static String getDependencyComparisonOperatorKey(String value) {
		String key = null;
		for (String item : DEPENDENCY_COMPARISON_OPERATORS.keySet()) {
			if (DEPENDENCY_COMPARISON_OPERATORS.get(item).equals(value)) {
				key = item;
				break;
			}
		}
		return key;
	}
	/**
	 * The instance-initializer block fills the map once during class initialization, reading each
	 * label from the plugin resources at that moment. The method above can use it although it is
	 * declared later, because static fields are set before any static method runs.
	 */
	public static final Map<String, String> DEPENDENCY_COMPARISON_OPERATORS = new HashMap<String, String>() {
		{
			put(EQUAL_SYMBOL, FoundationsCorePlugin.getResourceString("equalTo"));
			put(GREATER_THAN_SYMBOL, FoundationsCorePlugin.getResourceString("greaterThan"));
			put(GREATER_THAN_OR_EQUAL_SYMBOL, FoundationsCorePlugin.getResourceString("greaterThanOrEqual"));
			put(LESS_THAN_SYMBOL, FoundationsCorePlugin.getResourceString("lessThan"));
			put(LESS_THAN_OR_EQUAL_SYMBOL, FoundationsCorePlugin.getResourceString("lessThanOrEqual"));
		}
	};

	/**
	 * Looks up the registered configuration by project name and casts it; an entry of any other
	 * type would make the cast throw ClassCastException.
	 */
	public static DominoConfiguration getDominoConfiguration(String projectName) {
		return (DominoConfiguration)DominoConfigurationRegistry.getInstance().getComponentConfiguration(projectName);
	}
	
	// Inserts "_" + language code before the file extension
	public static String getLanguageFile(String javascriptfile, String languagecode) {
		// Splits at the last dot, so "help.min.js" with "fr" gives "help.min_fr.js". A name
		// without a dot makes lastIndexOf return -1, and substring then throws.
		String ext = javascriptfile.substring(javascriptfile.lastIndexOf("."), javascriptfile.length());
		return javascriptfile.substring(0, javascriptfile.lastIndexOf(".")) + "_" + languagecode + ext;
	}
	
	/**
	 * Keys come from MAIL_IN_DOC_BUNDLE_BASE_KEY plus a counter that advances for every selected
	 * app, even those skipped, so keys can have gaps. With three apps where only the second
	 * creates a mail-in document, the only key is MailInDocDescForSelectedApp2. A null description
	 * is stored as an empty string.
	 */
	@SuppressWarnings("unchecked") 
	public static Map<String, String> getMailInDocDescriptions(BBPSolutionModel bbpSolutionModel)
	{
		Map<String, String> mailInDocDescriptions = new HashMap<String, String>();

		int counter = 1;
		
		// Components are fetched by factory id for the start contexts; getDominoAppTitles runs the
		// same query, which keeps the two counters aligned.
		for (ISolutionComponent component : bbpSolutionModel.getComponentsOfType("com.ibm.bbp.dominoapp.dominoAppComponentFactory", BBPCoreUtilities.getFoundationsStartContexts()))
		{
			DominoConfiguration config = FoundationsCoreUtils.getDominoConfiguration(component.getProject());
			
			// getMailInDatabaseDocument is called for every selected app before the flag is
			// checked, so it must return an object even for apps that create no mail-in document.
			for (DominoApplication selectedApp : config.getSelectedApps()) {
				// Only show mail-in documents for those that are configured to have one
		        	String description = selectedApp.getMailInDatabaseDocument().getDescriptionToConfigure();

				if(selectedApp.getFinalCreateMailInDoc())		
					mailInDocDescriptions.put(MAIL_IN_DOC_BUNDLE_BASE_KEY + counter, description == null ? "" : description);

				counter++;
			}
		}
		
		return mailInDocDescriptions;
	}
		
	/**
	 * Same walk and counter as getMailInDocDescriptions. An app whose final name is null or empty
	 * still uses up its number, so DominoAppTitleForSelectedAppN and MailInDocDescForSelectedAppN
	 * refer to the same app.
	 */
	public static Map<String, String> getDominoAppTitles(BBPSolutionModel bbpSolutionModel)
	{
		Map<String, String> titles = new HashMap<String, String>();

		int counter = 1;

		for (ISolutionComponent component : bbpSolutionModel.getComponentsOfType("com.ibm.bbp.dominoapp.dominoAppComponentFactory", BBPCoreUtilities.getFoundationsStartContexts()))
		{
			DominoConfiguration config = FoundationsCoreUtils.getDominoConfiguration(component.getProject());
			
			for (DominoApplication selectedApp : config.getSelectedApps()) {
					
				String title = selectedApp.getFinalName();
				
				if(title != null && !title.equals(""))
					titles.put(TITLE_BUNDLE_BASE_KEY + counter, title);

				counter++;
			}
		}
		
		return titles;
	}

	// Replaces Windows paths separators with Linux path separators
	public static String normalizePath(String playgroundPath) {
		return playgroundPath.replaceAll("\\\\", FORWARD_SLASH);
	}

   	/**
    	 * Copies an InputStream to an output file.
    	 * @param inputStream - The input stream that will be written to an output file
    	 * @param filename - The relative path to the output file (w.r.t targetDir).  Must be in the Linux path format.
    	 * @param targetDir - The directory containing the relative file path.
    	 * @throws Exception
    	 */
	public static void copyFile(InputStream inputStream, String filename, String targetDir) throws Exception {
		// Passes a fileLength of -1 and no monitor, so no progress text is produced and the length
		// is never shown.
		copyFile(inputStream, filename, targetDir, -1, null);
	}

   	/**
    	 * Copies an InputStream to an output file.
    	 * @param inputStream - The input stream that will be written to an output file
    	 * @param filename - The relative path to the output file (w.r.t targetDir).  Must be in the Linux path format.
    	 * @param targetDir - The directory containing the relative file path.
    	 * @param fileLength - The length of the file (used to display progress)
    	 * @param monitor - The progress monitor used to display progress as the file is being written to disk
    	 * @throws Exception
    	 */
	public static void copyFile(InputStream inputStream, String filename, String targetDir, long fileLength, IProgressMonitor monitor) throws Exception {
		// Make sure that the necessary directories exist...
		String dirs = filename.indexOf("/") == -1 ? targetDir : targetDir + "/" + filename.substring(0, filename.lastIndexOf("/"));
		new File(dirs).mkdirs();
		  
		BufferedInputStream in = null;
		BufferedOutputStream out = null;

		try {
			in = new BufferedInputStream(inputStream);
			
			long bytesRead = 0;
			
			// Opening the output truncates any file already at that path.
			out = new BufferedOutputStream(new FileOutputStream(new File(targetDir, filename)));
			
			byte[] buf = new byte[4096];
			int len = 0;
			// The counter is checked before it is incremented, so the first sub-task message comes
			// on the 11th read and then on every 10th read; with full 4096-byte buffers that is
			// about every 40 KB.
			int progressCtr = 0;
			// Loops until read returns -1 at end of stream; a chunk may be shorter than the
			// buffer, so only len bytes are written.
			while ((len = in.read(buf, 0, buf.length)) > 0) {
				bytesRead += len;

				if( monitor != null ) {
					if( progressCtr == 10 ) {
						monitor.subTask(FoundationsCorePlugin.getResourceString(
								"copy_progress", new String[] {filename, String.valueOf(bytesRead), String.valueOf(fileLength)})
						);
						progressCtr = 0;
					}
					progressCtr++;
				}
				
				out.write(buf, 0, len);
				// Cancellation is checked after the current chunk is written. Returning here still
				// runs the finally block and leaves a partial file on disk.
				if( monitor != null && monitor.isCanceled() ) return;
			}

		} catch (Exception ex) {

			// The rethrown message puts the filename first, e.g. "a/b/c.txt: " followed by the
			// original message, so a caller copying many files can tell which one failed.
			throw new Exception(filename+": "+ex.getMessage(), ex.getCause());
			
		} finally {
			// Each close has its own try, so a failure closing one stream, or a null out when the
			// FileOutputStream could not be opened, is swallowed without skipping the other close.
			// Closing the BufferedInputStream also closes the caller's inputStream.
			try {
				in.close();
			} catch (Exception ex2) {
			}
			try {
				out.close();
			} catch (Exception ex2) {
			}			
		}
	}
	
	// Utility method for obtaining the contents of a directory (just the files, not the folders)
	public static List<String> listRelativeFilePaths(File directory, String root) {
		// Relative paths are made by cutting root.length() characters off each absolute path, so
		// root must be the absolute-path prefix of directory. With root /w/p, the file
		// /w/p/src/a.txt yields /src/a.txt, keeping the leading slash. Backslashes become slashes,
		// and an argument that is not a directory gives an empty list.
		List<String> filesOnly = new ArrayList<String>();
		
		if (directory.isDirectory()) {
			// Every entry that is not a plain file is recursed into; for anything that is not a
			// directory either, the isDirectory check returns an empty list.
			for (File file : directory.listFiles()) {
				if (file.isFile()) {
					String rawPath = file.getAbsolutePath();
					String relPath = rawPath.substring(root.length(), rawPath.length()).replaceAll("\\\\", "/");
					filesOnly.add(relPath);
				} else {
					List<String> subdirFiles = listRelativeFilePaths(file, root);
					filesOnly.addAll(subdirFiles);
				}
			}
		}

		return filesOnly;
	}
	
	// Utility method for obtaining the contents of a directory (just the files, not the folders)
	public static List<File> listFilesRecursively(File directory) {
		// Same walk as listRelativeFilePaths but returns File objects; order within a folder
		// follows listFiles, which gives no ordering guarantee.
		List<File> filesOnly = new ArrayList<File>();
	
		if (directory.isDirectory()) {
			for (File file : directory.listFiles()) {
				if (file.isFile()) {
					filesOnly.add(file);
				} else {
					List<File> subdirFiles = listFilesRecursively(file);
					filesOnly.addAll(subdirFiles);
				}
			}
		}
	
		return filesOnly;
	}

	// Check whether the machine is the Foundations machine
	public static boolean isFoundationsMachine(FileAccessor remoteFileAccessor){
		// Uses the accessor to list the directory on the remote side, or lists it locally when the
		// accessor is null. Locally, a missing directory makes listFiles return null and
		// Arrays.asList throws on a null array, so the catch yields false; any exception from the
		// accessor also yields false.
		boolean isFoundations = false;
		List remoteFiles;
		try {
			if (remoteFileAccessor != null) {
				remoteFiles = remoteFileAccessor.listFiles(FOUNDATIONS_AUTOINSTALL_DIR);
			} else {
				remoteFiles = Arrays.asList((new File(FOUNDATIONS_AUTOINSTALL_DIR)).listFiles());
			}

			// An empty but existing directory still counts, because only a null list is rejected.
			if(remoteFiles != null) isFoundations = true;
		}
		catch (Exception e1) {

		}
		return isFoundations;
	}
		
	public static List<String> getPropertiesFileList(IProject project) {
		File propDir = project.getLocation().toFile();

		// The prefix is the project name cut to 14 characters plus an underscore:
		// MyLongProjectName1 gives MyLongProjectN_, and ab gives ab_. The prefix match is
		// case-sensitive, but the .properties ending is not.
		String nameStem = project.getName();
		if( nameStem.length() > 14 )
			nameStem = nameStem.substring(0, 14);
		nameStem = nameStem + "_";
		
		final String prefix = nameStem;
		final List<String> filenames = new ArrayList<String>();
		
		// The filter is only used to add all of the matching filenames to the list
		if(propDir != null && propDir.exists()) {
			  // The filter runs only for its side effect of adding matches to filenames, and the
			  // array returned by listFiles is discarded. Only bare names come back, and only from
			  // the project folder itself, not from subfolders.
			  propDir.listFiles( 
				  new FileFilter() {
					  public boolean accept(File file) {
						  if( file.isFile() && file.getName().startsWith(prefix) && file.getName().toLowerCase().endsWith(".properties") ) {
							  filenames.add(file.getName());
						  }
						  return true;
					  } });
		}
		  
		return filenames;
	}

	/**
	 * Pads 0 to 9 with one zero: 7 gives 07Entry/, 12 gives 12Entry/ and 123 gives 123Entry/.
	 */
	public static String getClickThroughEntryNumber(int numberAsInt)
	{
		return (numberAsInt < 10 ? "0" : "") + Integer.toString(numberAsInt) + "Entry/";
	}
	
	
	/**
	 * Reads src/<project>/application.axml in the component's project and sums the installTime of
	 * attached programs, treating each value as minutes. A value that is missing or not an integer
	 * counts as 15 minutes, so attached programs with 4, missing and 2 give 240 + 900 + 120 = 1260
	 * seconds; unattached programs add nothing.
	 */
	public static int getInstallTimeInSeconds(ISolutionComponent component) {
		int timeInSeconds = 0;
		 
		IProject applicationProject = ResourcesPlugin.getWorkspace().getRoot().getProject(component.getProject());
		ApplicationModel appModel = (ApplicationModel) ModelRegistry.getPopulatedModel(applicationProject.getFolder("src").getFolder(applicationProject.getName()).getFile("application.axml"));
		ProgramsModel programsModel = (ProgramsModel) appModel.getChild("programs");
		Vector<ProgramModel> programModels = programsModel.getChildren("list");
		for(ProgramModel model : programModels) {
			if(! model.isAttached()) continue;
			int programInstallTime = (Integer.parseInt("15") * 60);
			try {
				// Any failure here, whether a missing child, a null value or non-numeric text,
				// leaves the 900-second default in place.
				programInstallTime = (Integer.parseInt((String) model.getChild("installTime").getValue()) * 60);
			}
			catch (Exception e) {}
			timeInSeconds += programInstallTime;
		}
	
		return timeInSeconds;
	}

	/**
	 * Replaces the file with the default text by deleting it first and then creating it. FORCE
	 * lets create overwrite a file already on disk that the workspace does not know about. A
	 * CoreException from either step is logged and not rethrown, so the file can be left deleted.
	 */
	public static void createDefaultNotesIniFileForBranchOffice(IFile iniFile)
	{
		try {	
			// Delete the pre-existing default notes.ini for the Branch Office
			if (iniFile.exists()) {
				iniFile.delete(true, null);
			}
			
			// There should never be a pre-existing notes.ini that hasn't been deleted yet at this point but just in case...
			if (!iniFile.exists()) {
				// getBytes uses the platform default charset; the default text is plain ASCII, so
				// these bytes match the UTF-8 bytes that getChecksum hashes.
				iniFile.create(new ByteArrayInputStream(getDefaultNotesIniContentsForBranchOffice().getBytes()), IResource.FORCE, null);
			} 
		} catch (CoreException e) {
			FoundationsCorePlugin.getDefault().logException(e);
		}
	}

	/**
	 * Offers a fixed set of sixteen tasks, each marked selected when its name appears in the
	 * file's ServerTasks value. That value is lowercased and split on commas with any surrounding
	 * whitespace, so "Router, calconn ,HTTP" gives router, calconn and http, and only CalConn and
	 * HTTP come out selected. Tasks in the file that are outside this set are not represented.
	 */
	public static NotesIniConfigurableEntry getBranchOfficeServerTasksToDisplay(File iniFile) {		
		NotesIniConfigurableEntry serverTasks = new NotesIniConfigurableEntry("ServerTasks"); //$NON-NLS-1$       	

		DominoServerNotesIniProcessor notesIniProcessor = new DominoServerNotesIniProcessor(iniFile);
		String[] serverTasksValuesInNotesIni = (String[])null;
		if(notesIniProcessor != null) {
			String serverTasksValuesInNotesIniString = notesIniProcessor.getValue("ServerTasks");
			serverTasksValuesInNotesIniString = serverTasksValuesInNotesIniString.toLowerCase(); //for case-insensitive checking
			serverTasksValuesInNotesIni = serverTasksValuesInNotesIniString.split("\\s*,\\s*");
		}
		
		Map<String,NotesIniTask> serverTaskItems = new HashMap<String,NotesIniTask>();
		serverTaskItems.put("CalConn", new NotesIniTask("CalConn", serverTasks, FoundationsCorePlugin.getResourceString("calendarConnector"), isTaskSelected("CalConn", serverTasksValuesInNotesIni), null, null)); 
		serverTaskItems.put("Sched", new NotesIniTask("Sched", serverTasks, FoundationsCorePlugin.getResourceString("scheduleManager"), isTaskSelected("Sched", serverTasksValuesInNotesIni), null, null)); 
		serverTaskItems.put("Statlog", new NotesIniTask("Statlog", serverTasks, FoundationsCorePlugin.getResourceString("statistics"), isTaskSelected("Statlog", serverTasksValuesInNotesIni), null, null));
		serverTaskItems.put("DIIOP", new NotesIniTask("DIIOP", serverTasks, FoundationsCorePlugin.getResourceString("diiopCorba"), isTaskSelected("DIIOP", serverTasksValuesInNotesIni), null, null));
		// The last constructor argument maps an ini key to a list of values tied to the task; for
		// DECS that is EXTMGR_ADDINS with decsext.
		Map<String,List<String>> associatedEntriesToAppendDecs = new HashMap<String,List<String>>();
		associatedEntriesToAppendDecs.put("EXTMGR_ADDINS",new ArrayList<String>());
		associatedEntriesToAppendDecs.get("EXTMGR_ADDINS").add("decsext");
		serverTaskItems.put("DECS", new NotesIniTask("DECS", serverTasks, FoundationsCorePlugin.getResourceString("enterpriseConnectionServices"), isTaskSelected("DECS", serverTasksValuesInNotesIni), null, associatedEntriesToAppendDecs));
		serverTaskItems.put("Billing", new NotesIniTask("Billing", serverTasks, FoundationsCorePlugin.getResourceString("billing"), isTaskSelected("Billing", serverTasksValuesInNotesIni), null, null));
		// HTTP, and ChangeMan further down, pass the fifth argument instead, which holds key-value
		// pairs tied to the task, e.g. HTTPJVMMaxHeapSize=256M and SETUP_CHANGEMAN=6051.
		Map<String,String> associatedEntriesToSetHttp = new HashMap<String,String>(); 
		associatedEntriesToSetHttp.put("HTTPJVMMaxHeapSize", "256M");
		associatedEntriesToSetHttp.put("WebAdminSetup", "850");
		associatedEntriesToSetHttp.put("DominoConfigLevel", "1");
		serverTaskItems.put("HTTP", new NotesIniTask("HTTP", serverTasks, FoundationsCorePlugin.getResourceString("httpServer"), isTaskSelected("HTTP", serverTasksValuesInNotesIni), associatedEntriesToSetHttp, null));
		serverTaskItems.put("IMAP", new NotesIniTask("IMAP", serverTasks, FoundationsCorePlugin.getResourceString("imapServer"), isTaskSelected("IMAP", serverTasksValuesInNotesIni), null, null));
		// ISPY is the one task whose label is its literal name rather than a resource string.
		serverTaskItems.put("ISPY", new NotesIniTask("ISPY", serverTasks, "ISPY", isTaskSelected("ISPY", serverTasksValuesInNotesIni), null, null));
		serverTaskItems.put("LDAP", new NotesIniTask("LDAP", serverTasks, FoundationsCorePlugin.getResourceString("ldapServer"), isTaskSelected("LDAP", serverTasksValuesInNotesIni), null, null));
		serverTaskItems.put("POP3", new NotesIniTask("POP3", serverTasks, FoundationsCorePlugin.getResourceString("popServer"), isTaskSelected("POP3", serverTasksValuesInNotesIni), null, null));
		serverTaskItems.put("Rdebug", new NotesIniTask("Rdebug", serverTasks, FoundationsCorePlugin.getResourceString("remoteDebugServer"), isTaskSelected("Rdebug", serverTasksValuesInNotesIni), null, null));
		serverTaskItems.put("Stats", new NotesIniTask("Stats", serverTasks, FoundationsCorePlugin.getResourceString("stats"), isTaskSelected("Stats", serverTasksValuesInNotesIni), null, null));
		serverTaskItems.put("Collect", new NotesIniTask("Collect", serverTasks, FoundationsCorePlugin.getResourceString("statCollector"), isTaskSelected("Collect", serverTasksValuesInNotesIni), null, null));
		Map<String,String> associatedEntriesToSetChangeMan = new HashMap<String,String>();
		associatedEntriesToSetChangeMan.put("SETUP_CHANGEMAN", "6051");
		serverTaskItems.put("ChangeMan", new NotesIniTask("ChangeMan", serverTasks, FoundationsCorePlugin.getResourceString("changeManager"), isTaskSelected("ChangeMan", serverTasksValuesInNotesIni), associatedEntriesToSetChangeMan, null));
		serverTaskItems.put("RnRMgr", new NotesIniTask("RnRMgr", serverTasks, FoundationsCorePlugin.getResourceString("roomsAndResources"), isTaskSelected("RnRMgr", serverTasksValuesInNotesIni), null, null));

		serverTasks.setTasks(serverTaskItems);			
		return serverTasks;
	}
   
	/**
	 * Only taskName is lowercased before an exact list match, so the entries must already be
	 * lowercase, as getBranchOfficeServerTasksToDisplay makes them. Null entries means the task is
	 * not selected.
	 */
	public static boolean isTaskSelected(String taskName, String[] entries) {
		boolean contains = false;
		
		if(entries != null) {		
			List<String> list = Arrays.asList(entries);
			contains = list.contains(taskName.toLowerCase());
		}
		return contains;
	}
	 
	/**
	 * Writes one key=value per line, and every line ends in \n, including the last. Tokens in
	 * percent signs such as %SERVER_NAME% are written literally.
	 * getDefaultNotesIniContentsChecksum hashes this exact text, so changing any line, its order
	 * or its spacing changes that checksum.
	 */
	public static String getDefaultNotesIniContentsForBranchOffice() {		
		StringBuilder sb = new StringBuilder();
		// default setup
		sb.append(addLinePlusNewLine("[Notes]"));
		sb.append(addLinePlusNewLine("CompanyName="));
		sb.append(addLinePlusNewLine("Timezone="));
		sb.append(addLinePlusNewLine("DST="));
		sb.append(addLinePlusNewLine("DSTLAW="));
		sb.append(addLinePlusNewLine("SHARED_MAIL=0"));
		sb.append(addLinePlusNewLine("DisableLDAPOnAdmin=0"));
		sb.append(addLinePlusNewLine("Passthru_LogLevel=0"));
		sb.append(addLinePlusNewLine("Console_LogLevel=2"));
		sb.append(addLinePlusNewLine("DefaultMailTemplate=%DefaultMailTemplate%"));
		sb.append(addLinePlusNewLine("Preferences=32"));
		// If getBranchOfficeServerTasksToDisplay read this value, it would select CalConn, Sched,
		// LDAP and RnRMgr; Update, Replica, Router, AMgr and AdminP are not among the tasks it
		// offers.
		sb.append(addLinePlusNewLine("ServerTasks=Update,Replica,Router,AMgr,AdminP,CalConn,Sched,LDAP,RnRMgr"));
		sb.append(addLinePlusNewLine("ServerTasksAt1=Catalog,Design"));
		sb.append(addLinePlusNewLine("ServerTasksAt2=UpdAll"));
		sb.append(addLinePlusNewLine("ServerTasksAt5=Statlog"));
		sb.append(addLinePlusNewLine("TCPIP=TCP, 0, 15, 0"));
		sb.append(addLinePlusNewLine("MailType=0"));
		sb.append(addLinePlusNewLine("$$HasLANPort=1"));
		sb.append(addLinePlusNewLine("Ports=TCPIP"));
		sb.append(addLinePlusNewLine("LOG_REPLICATION=1"));
		sb.append(addLinePlusNewLine("LOG_SESSIONS=1"));
		// user settings
		sb.append(addLinePlusNewLine("ExistingServerName=%PRIMARY_SERVER%"));
		sb.append(addLinePlusNewLine("KeyFileName=%Directory%/%ID_FILE%"));
		sb.append(addLinePlusNewLine("KeyFileName_Owner=%FQ_SERVER_NAME%"));
		sb.append(addLinePlusNewLine("ServerKeyFileName=%ID_FILE%"));
		sb.append(addLinePlusNewLine("MailServer=%FQ_SERVER_NAME%"));
		sb.append(addLinePlusNewLine("Domain=%DOMAIN%"));
		sb.append(addLinePlusNewLine("Admin=%FQ_ADMIN%"));
		sb.append(addLinePlusNewLine("TemplateSetup=%TemplateSetup%"));
		sb.append(addLinePlusNewLine("Setup=%Setup%"));
		sb.append(addLinePlusNewLine("ServerSetup=%ServerSetup%"));
		sb.append(addLinePlusNewLine("ServerKeyFileName_Owner=%FQ_SERVER_NAME%"));
		sb.append(addLinePlusNewLine("PhoneLog=2"));
		sb.append(addLinePlusNewLine("Log=log.nsf, 1, 0, 7, 40000"));
		sb.append(addLinePlusNewLine("NAMELOOKUP_TRUST_DIRCAT=0"));
		sb.append(addLinePlusNewLine("CleanSetup=1"));
		sb.append(addLinePlusNewLine("CLEANUP_EVENTS4_ON_FIRST_NIGHT=1"));
		sb.append(addLinePlusNewLine("ServerName=%SERVER_NAME%"));
		sb.append(addLinePlusNewLine("DAOSDeferredDeleteInterval=30"));
		sb.append(addLinePlusNewLine("DAOSBasePath=DAOS"));
		sb.append(addLinePlusNewLine("DAOSMinObjSize=4096"));
		sb.append(addLinePlusNewLine("DAOSEnable=0"));
		sb.append(addLinePlusNewLine("DB2QUERYVIEWROWLIMIT=500"));
		sb.append(addLinePlusNewLine("DB2_PW_EXP_ALARM_DAYS_PRIOR=15"));
		sb.append(addLinePlusNewLine("DB2_DBS_PER_SCHEMA=10"));
		sb.append(addLinePlusNewLine("FormulaTimeout=120"));
		sb.append(addLinePlusNewLine("NSF_QUOTA_METHOD=2"));
		sb.append(addLinePlusNewLine("TRANSLOG_AutoFixup=1"));
		sb.append(addLinePlusNewLine("TRANSLOG_UseAll=0"));
		sb.append(addLinePlusNewLine("TRANSLOG_Style=0"));
		sb.append(addLinePlusNewLine("TRANSLOG_Performance=2"));
		sb.append(addLinePlusNewLine("TRANSLOG_Status=0"));
		sb.append(addLinePlusNewLine("ServerController=0"));
		sb.append(addLinePlusNewLine("SCHEDULE_DB_BOSS=1"));
		sb.append(addLinePlusNewLine("SCHEDULE_VERSION=4"));
		sb.append(addLinePlusNewLine("SCHEDULE_VERSION_MINOR=10"));
		sb.append(addLinePlusNewLine("MTEnabled=0"));
		sb.append(addLinePlusNewLine("JrnlEnbld=0"));
		sb.append(addLinePlusNewLine("LDAPNoAutoStartRepairDIT=1"));
		sb.append(addLinePlusNewLine("LDAPSERVER=ldap://%X_FQHN%:389"));
		sb.append(addLinePlusNewLine("LDAPSERVERSSL=ldap://%X_FQHN%:0"));
		sb.append(addLinePlusNewLine("EventSetup=%EventSetup%"));
		sb.append(addLinePlusNewLine("DDMSetup=%DDMSetup%"));
		sb.append(addLinePlusNewLine("CATALOG_UPDATED_BY_BUILD=511"));
		sb.append(addLinePlusNewLine("CRASH_REMOVE_DATA=0"));
		sb.append(addLinePlusNewLine("CRASH_MSGSIZE_MB=20"));
		sb.append(addLinePlusNewLine("CRASH_NSDSIZE_MB=10"));
		sb.append(addLinePlusNewLine("CRASH_LOGFILE_KB=10240"));
		sb.append(addLinePlusNewLine("FILE_RETENTION_DAYS=365"));
		
		return sb.toString();
	}
    
    /**
     * Rewrites a slash-separated name into CN=, OU= and O= parts, adding C= last when
     * containsCountryCode is set. With the flag, a/b/c/de gives CN=a/OU=b/O=c/C=de, but there must
     * be at least three tokens and the last must be exactly two characters, or the input comes
     * back unchanged. Without the flag, a/b/c gives CN=a/OU=b/O=c, and a single token is returned
     * as is.
     */
    public static String getCanonicalDominoHierarchyPath(String input, boolean containsCountryCode) {
    	String returnStr = input;
    	String [] tokens = input.split("/");
    	
    	if(containsCountryCode) {
	    	if(tokens.length >= 3 && tokens[tokens.length-1].length() == 2) { //must have a country code
		    	returnStr = "CN=" + tokens[0] + "/";
		    	// Only the tokens between the first and the organization become OU parts; with
		    	// exactly three tokens the loop does not run, so a/c/de gives CN=a/O=c/C=de.
		    	for(int i=1; i < tokens.length - 2; i++) {
		    		returnStr = returnStr + "OU=" + tokens[i] + "/";
		    	}
		    	returnStr = returnStr + "O=" + tokens[tokens.length - 2] + "/";
		    	returnStr = returnStr + "C=" + tokens[tokens.length - 1]; 
	    	}
	    	else {
	    		returnStr = input;
	    	}
    	}     	
    	else {
	    	if(tokens.length >= 2) { //must have an organization at least        		
		    	returnStr = "CN=" + tokens[0] + "/";
		    	for(int i=1; i < tokens.length - 1; i++) {
		    		returnStr = returnStr + "OU=" + tokens[i] + "/";
		    	}
		    	returnStr = returnStr + "O=" + tokens[tokens.length - 1]; 
	    	}
	    	else {
	    		returnStr = input;
	    	}
    	}

    	return returnStr;
    }
    
    public static String addLinePlusNewLine(String line) {
    	return line + NEWLINE;
    }
    
    
    /**
     * Computes a CRC32 over the UTF-8 bytes and returns it as an unsigned decimal string from 0 to
     * 4294967295, because getValue holds the 32-bit value in a long. Java always supports UTF-8,
     * so the empty catch is not reached.
     */
    public static String getChecksum(String str) {
    	CRC32 checksum = new CRC32();

    	try {
    		checksum.update(str.getBytes("UTF-8"));
    	} catch (UnsupportedEncodingException e) {}

    	return Long.toString(checksum.getValue());
    }
    
    public static String getDefaultNotesIniContentsChecksum() {
    	return FoundationsCoreUtils.getChecksum(FoundationsCoreUtils.getDefaultNotesIniContentsForBranchOffice());
    }
    
   /**
    * Reads the stream as UTF-8 line by line and rejoins the lines with \n, so CRLF endings become
    * LF and the result ends with a newline whenever any line was read. A null stream gives an
    * empty string. Read errors are logged and the text read so far is returned, and the caller's
    * stream is closed here.
    */
   public static String convertStreamToString(java.io.InputStream is) {
       StringBuilder sb = new StringBuilder();
       BufferedReader reader = null;
       try {
    	   if (is != null) {
    		   reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
    		   String line;
    		   while ((line = reader.readLine()) != null) {
    			   sb.append(line).append(NEWLINE);
    		   }
    	   }        	
       } catch (Exception e) {
    	   FoundationsCorePlugin.getDefault().logException(e);
       } finally {
           try {
               if (is != null) { is.close(); }
               if (reader != null) { reader.close(); }
           } catch (Exception e) {}
       }   	   
       
       return sb.toString();
   }
   
   /**
    * Saves the value as a decimal string under id in the project's properties through MainPlugin.
    * A CoreException is logged, not thrown, so callers cannot tell that the store failed.
    */
   public static void storeChecksum(IProject project, String id, long checksumValue) {
       try {
           // Store the computed checksum onto the project
           MainPlugin.getDefault().setProjectProperty(project, id, Long.toString(checksumValue));
       } catch (CoreException e) {
           FoundationsCorePlugin.getDefault().logException(e);
       }
   }
    
   /**
    * Loads the file from the solution enabler install directory on every call. It returns an empty
    * Properties when the file does not exist but null when opening or loading fails, so callers
    * have to handle both cases.
    */
   public static Properties getFoundationsProperties() {
	   Properties foundationsProperties = new Properties();
	   
	   String solutionEnablerInstallDir = MainPlugin.getDefault().getSolutionEnablerInstallDir();
	   File propertiesFile = new File(solutionEnablerInstallDir + CommonConstants.SLASH + FOUNDATIONS_PROPERTIES_FILE);
	
	   if (propertiesFile.exists()) {
		   FileInputStream in = null;
		   try {
			   in = new FileInputStream(propertiesFile);
			   foundationsProperties.load(in);
		   } catch (Exception e) {
			   foundationsProperties = null;
		  } finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e1) {
			}
		  }
	   }
	   
	   return foundationsProperties;
   }
   
   /**
    * True only when the key is present and Boolean.parseBoolean accepts its value, i.e. true in
    * any letter case. A missing file, a null result or any other value gives false.
    */
   public static boolean shouldShowBranchOptions() {
	   boolean shouldShowPage = false;
	   
	   Properties foundationsProperties = FoundationsCoreUtils.getFoundationsProperties();
	   
	   // If the setting exists and it has value 'true', then the branch options are shown
	   if (foundationsProperties != null && foundationsProperties.containsKey(FOUNDATIONS_BRANCH_ENABLEMENT_PROPERTY)) {
		   String isEnabled = foundationsProperties.getProperty(FOUNDATIONS_BRANCH_ENABLEMENT_PROPERTY);
		   if (Boolean.parseBoolean(isEnabled)) {
			   shouldShowPage = true;
		   }
	   }
	   
	   return shouldShowPage;
   }
      
   /**
    * Same rule as shouldShowBranchOptions, applied to FOUNDATIONS_LICENSE_SUPPORT_PROPERTY:
    * enableFoundationsLicenses=TRUE shows the page, and yes does not.
    */
   public static boolean shouldShowFoundationsStartLicensePage() {
	   boolean shouldShowPage = false;
	   
	   Properties foundationsProperties = FoundationsCoreUtils.getFoundationsProperties();
	   
	   // If the setting exists and it has value 'true', then the license page is shown
	   if (foundationsProperties != null && foundationsProperties.containsKey(FOUNDATIONS_LICENSE_SUPPORT_PROPERTY)) {
		   String isEnabled = foundationsProperties.getProperty(FOUNDATIONS_LICENSE_SUPPORT_PROPERTY);
		   if (Boolean.parseBoolean(isEnabled)) {
			   shouldShowPage = true;
		   }
	   }
	   
	   return shouldShowPage;
   }
}
