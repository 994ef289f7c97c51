/*
 * Installs a Domino database from the installer's files into the notes data directory, then
 * applies the shared modifications from DatabaseActionBase. The database is installed either by a
 * plain file copy or by creating it from a template. performAction resolves the source and
 * destination, and renames a template that would be installed onto itself to its .nsf counterpart.
 * An existing destination is design-updated, removed, or left in place, depending on the flags.
 * The update path copies the source to a temporary directory, runs an external design command on
 * the destination and deletes the copy afterwards; the helpers rely on the nbi field set at the
 * start of performAction.
 */
package com.zentatec.nbinstaller;

import com.zentatec.domino.DominoSession;
import com.zentatec.domino.DominoUtils;
import com.zentatec.utils.ExternalProcess;
import com.zentatec.utils.FileUtils;
import com.zentatec.utils.PropertyList;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import lotus.domino.Database;
import lotus.domino.NotesException;

public class InstallDatabaseAction extends DatabaseActionBase {
	
	private static Logger logger = Logger.getLogger("com.zentatec.nbinstaller.InstallDatabaseAction");
	
	/**
	 * Stored by performAction so that deleteTemporaryCopy can open databases; null until
	 * performAction first runs.
	 */
	private ZentatecBlueInstaller nbi;
	
	private static final String PROP_SRC = "src";
	private static final String PROP_DST = "dst";
	private static final String PROP_METHOD = "Method";
	private static final String PROP_METHOD_FILE_COPY = "FileCopy";
	private static final String PROP_METHOD_CREATE_FROM_TEMPLATE = "CreateFromTemplate";
	private static final String PROP_SIGN_SOURCE = "SignSource";
	private static final String PROP_REMOVE_BEFORE_INSTALL = "RemoveBeforeInstall";
	private static final String PROP_UPDATE_APP_IF_INSTALLED = "UpdateApplicationIfInstalled";
	private static final String PROP_MASTER_TEMPLATE_NAME = "MasterTemplateName";
	
	private static final String logPrefix = "ZentatecBlueInstaller: InstallDatabaseAction: ";
	
	public boolean performAction(PropertyList propList, ZentatecBlueInstaller nbi) {
		this.nbi = nbi;
		
		Properties props = propList.getSimpleProperties();
		String src = props.getProperty(PROP_SRC);
		if(src == null) {
			logger.info(logPrefix + "No '" + PROP_SRC + "' specified - halting install!");
			return false;
		}
		
		// The destination defaults to the source name and the method to FileCopy; any method value
		// other than the two constants halts the install further down.
		String dst = props.getProperty(PROP_DST, src);
		String method = props.getProperty(PROP_METHOD, PROP_METHOD_FILE_COPY);
		
		File srcFile = getFileLocation(src, nbi.getInstallDir());
		File dstFile = getFileLocation(dst, new File("/TWISTER/notesdata"));
		
		// A destination beginning with "%" is passed to Domino as the resolved absolute path; any
		// other destination is passed as written.
		String dstDbPath = dst.startsWith("%") ? dstFile.getAbsolutePath() : dst;
		
		// signSource defaults to true and the other two flags to false; each compares
		// case-insensitively, so "TRUE" counts and any other value means false.
		boolean signSource = props.getProperty(PROP_SIGN_SOURCE, "true").equalsIgnoreCase("true");
		boolean removeBeforeInstall = props.getProperty(PROP_REMOVE_BEFORE_INSTALL, "false").equalsIgnoreCase("true");
		boolean updateApplicationIfInstalled =
				props.getProperty(PROP_UPDATE_APP_IF_INSTALLED, "false").equalsIgnoreCase("true");
		String masterTemplateName = props.getProperty(PROP_MASTER_TEMPLATE_NAME); 

		if (srcFile.equals(dstFile)) {
			// Source and destination are the same file - if this is a template,
			// install to the matching database name instead.

			String srcPath = srcFile.getAbsolutePath();
			String dstPath = dstFile.getAbsolutePath();

			// Only an exact ".ntf" or ".NTF" suffix is swapped, e.g. "mail.ntf" becomes
			// "mail.nsf". A mixed-case suffix such as ".Ntf", or a name with no dot, leaves the
			// two files equal, which halts the install below.
			int index = srcPath.lastIndexOf('.');
			if (index >= 0) {
				String suffix = srcPath.substring(index);

				index = dstPath.lastIndexOf('.');
				if (index >= 0) {
					if (suffix.equals(".ntf")) {
						dstFile = new File(dstPath.substring(0, index) + ".nsf");
					}
					if (suffix.equals(".NTF")) {
						dstFile = new File(dstPath.substring(0, index) + ".NSF");
					}
				}
			}

			// Check to see if our name change made a difference
			if (srcFile.equals(dstFile)) {
				logger.severe(logPrefix + "Cannot install database " + srcFile + " to " +
						dstFile + " (same file) - halting install!");
				return false;
			}
			// After a rename, Domino calls use the new absolute path whatever form dst had.
			dstDbPath = dstFile.getAbsolutePath();
		}

		if(!makeDestinationDirs(dstFile)) return false;
		
		if (dstFile.exists()) {		// Destination DB exists...
			logger.info(logPrefix + "Destination database exists (" + dstDbPath + ")");
			
			Database db = null;
			try{
				db = nbi.getDbDirectory().openDatabase(dstDbPath);

				// The update path needs both this flag and a master template name. On a matching
				// template the method returns straight from the update, so neither the copy nor
				// performDatabaseModifications runs.
				if(updateApplicationIfInstalled) {
					if(masterTemplateName == null) {
						logger.severe(logPrefix + PROP_UPDATE_APP_IF_INSTALLED + " specified, but " +
								PROP_MASTER_TEMPLATE_NAME + " not supplied - halting install!");
						return false;
					}
					if(masterTemplateName.equals(db.getDesignTemplateName())) {
						// The handle is released and nulled before the update so the finally block
						// does not recycle it a second time.
						DominoUtils.safeRecycle(db); db = null;
						nbi.addUpdatedDatabase(dstDbPath);
						logger.info(logPrefix + "Performing update from " + srcFile + " to " + dstDbPath);
						return updateApplication(srcFile, dstDbPath);
					}
					
					else {
						logger.info(logPrefix + "Cannot perform update from " + srcFile + " to " + dstDbPath +
								", because its template (" + db.getDesignTemplateName() +
								") doesn't match the master template (" + masterTemplateName + 
								") - installing new copy");
					}
				}

				// Without this flag, an existing destination stays in place and the copy or
				// template creation below runs against it.
				if(removeBeforeInstall) {
					logger.info(logPrefix + "Removing destination database before installing new one");
					db.remove();
				}
			}
			catch(NotesException e) {
				logger.log(Level.SEVERE, logPrefix + "Cannot remove database " + dstFile + " - halting install!", e);
				return false;
			}
			finally {
				DominoUtils.safeRecycle(db);
			}
		}

		if(method.equals(PROP_METHOD_FILE_COPY)) {
			logger.info(logPrefix + "Copying database " + srcFile + " to " + dstFile + "...");
			if(!FileUtils.copyFile(srcFile, dstFile)) {
				logger.severe(logPrefix + "Failed to copy database " + srcFile + " to " +
						dstFile + " - halting install!");
				return false;
			}
			logger.info(logPrefix + "Copied database " + srcFile + " to " + dstFile);
		}
		
		else if(method.equals(PROP_METHOD_CREATE_FROM_TEMPLATE)) {
			logger.info(logPrefix + "Installing database " + srcFile + " to " + dstFile + "...");
			if(srcFile.getAbsolutePath() == null) {
				logger.severe(logPrefix + "srcFile.getAbsolutePath() == null!");
				return false;
			}
			// A result of DB_EXISTED still continues to the modifications; only DB_NOT_CREATED
			// stops with false.
			int result = nbi.createDbFromTemplate(srcFile.getAbsolutePath(), dstDbPath, "", signSource);
			switch(result) {
			
			case DominoSession.DB_CREATED:
				logger.info(logPrefix + "Installed database " + srcFile + " to " + dstFile);
				break;

			case DominoSession.DB_EXISTED:
				logger.info(logPrefix + "Did not install database " + srcFile + " to " +
						dstFile + ", because it already existed - installation continues");
				break;
					
			case DominoSession.DB_NOT_CREATED:
				logger.info(logPrefix + "Failed to install database " + srcFile + " to " + dstFile);
				return false;
			}
		
		}
		
		else {
			logger.severe(logPrefix + "Failed to install database " + srcFile + " to " +
					dstFile + " - unknown method (" + method +") - halting install!");
			return false;
		}
		
		// The modifications receive the absolute path of dstFile rather than dstDbPath.
		return performDatabaseModifications(propList, nbi, dstFile.getAbsolutePath());
	}
	
	/**
	 * Returns true only when the external design command exits with status 0. Any exception,
	 * including one from starting the process, gives false, and the temporary copy is deleted in
	 * every case.
	 */
	private boolean updateApplication(File srcFile, String dstDbPath) {
		File tempFile = null;
		try {
			tempFile = createTemporaryCopy(srcFile);
			if(tempFile == null) {
				logger.severe(logPrefix + "Could not create temporary copy of " + srcFile + " - halting install!");
				return false;
			}
			
			// Runs the design binary through /usr/bin/env with -F against the destination path;
			// its output goes to this class's logger.
			String[] designCommand = new String[] {"/usr/bin/env", "/opt/ibm/lotus/bin/design", "-F", dstDbPath};
			ExternalProcess ep = new ExternalProcess(designCommand);
			ep.setLogPrefix("ZentatecBlueInstaller");
			ep.setOutputLogging(true, true);
			ep.setOutputLogger(logger);
			ep.run();

			if(ep.getExitStatus() == 0) return true;
			logger.severe(logPrefix + "Design update of " + dstDbPath + " failed (bin/design exit status: " + ep.getExitStatus() + ") - halting install!");
			return false;

		} catch (Exception e) {
			logger.log(Level.SEVERE, logPrefix + "Design update of " + dstDbPath + " failed - halting install!", e);
			return false;
		} finally {
			deleteTemporaryCopy(tempFile);
		}
	}
	
	/**
	 * Copies under a ".$$$" name first and renames the file to the source's real name only after
	 * the copy succeeds, so a partial copy never carries the real name. Returns null after cleanup
	 * on any failure.
	 */
	private File createTemporaryCopy( File srcFile ) {
		// Copy to a temp file with a non-database extension in the notes data dir.
		File tempDir = new File("/TWISTER/notesdata", "nbi-temp-$$$");
		
		// The temporary directory sits under the fixed notes data path and is reused if it already
		// exists.
		if(!tempDir.isDirectory() && !tempDir.mkdirs()) {
			logger.severe(logPrefix + "Could not create temporary directory: " + tempDir);
			return null;
		}
		
		String actualName = srcFile.getName();
		File tempFile = new File(tempDir, actualName + ".$$$");

		if( !FileUtils.copyFile( srcFile, tempFile ) ) {
			logger.severe( logPrefix + "Could not create temporary copy of " + srcFile + " to " + tempFile );
			deleteTemporaryCopy( tempFile );
			return null;
		}

		// Give the completed copy its real file name
		File actualFile = new File(tempDir, actualName);

		if( !tempFile.renameTo( actualFile ) ) {
			logger.severe( logPrefix + "Could not rename temporary file " + tempFile + " to " + actualFile );
			deleteTemporaryCopy(tempFile);
			return null;
		}

		return actualFile;
	}

	/**
	 * Tries removal through Domino first, then a plain file delete, then removal of the parent
	 * directory; each step catches its own exception, so a failure is only logged and the next
	 * step still runs. The directory delete succeeds only when the directory is empty, because
	 * File.delete does not remove a directory with contents.
	 */
	private void deleteTemporaryCopy(File tempFile) {
		if(tempFile == null) return;

		// Best effort cleanup
	
		Database db = null;
		try {
			db = nbi.getDbDirectory().openDatabase( tempFile.getAbsolutePath() );
			db.remove();
		}
		catch( Exception e ) {
			logger.warning( logPrefix + "Could not delete temporary file as a database: " + tempFile );
		}
		finally {
			DominoUtils.safeRecycle(db);
		}
		
		try {
			if(tempFile.exists()) tempFile.delete();
		}
		catch(Exception e) {
			logger.warning(logPrefix + "Could not delete temporary file: " + tempFile);
		}
		
		try {
			tempFile.getParentFile().delete();
		}
		catch(Exception e) {
			logger.warning(logPrefix + "Could not delete temporary directory: " + tempFile.getParentFile());
		}
		
	}
}
