package com.zentatec.nbinstaller;

import com.zentatec.domino.DominoTeamNames;
import com.zentatec.utils.ExternalProcess;
import com.zentatec.utils.Property;
import com.zentatec.utils.PropertyList;

import java.io.File;
import java.util.ListIterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the AddFile, RemoveFile and RemoveDirectory entries in list order, either straight on the
 * live filesystem with sudo or through fshadow.sh. A failed command aborts the whole action,
 * except a failed removal during an uninstall.
 */
public class ModifyFilesystemAction extends InstallerAction
{
	/**
	 * Simple class to disambiguate removeFile from removeDirectory
	 */
	protected static class IsDirectory
	{
		private boolean m_val;
		
		/**
		 * Constructor
		 * @param val true if we're removing a directory (as opposed to a file)
		 */
		IsDirectory(boolean val)
		{
			m_val = val;
		}
		
		/**
		 * Tell us whether we're removing a directory
		 * @return  true if we're removing a directory
		 */
		 boolean isDirectory()
		 {
			return m_val;
		 }
	}
	
	/**
	 * Simple class to know if this is a removeFile or removeDirectory command (command failures are tolerated during an uninstall)
	 */
	protected static class IsRemoveCommand
	{
		private boolean m_val;
		
		/**
		 * Constructor
		 * @param val true if we're removing a file/directory (as opposed to adding)
		 */
		IsRemoveCommand(boolean val)
		{
			m_val = val;
		}
		
		/**
		 * Tell us whether we're removing a file/directory
		 * @return  true if we're removing a file/directory (as opposed to adding)
		 */
		 boolean isRemoveCommand()
		 {
			return m_val;
		 }
	}
	
	/** Private logger for this class */
	private static Logger logger = Logger.getLogger("com.zentatec.nbinstaller.ModifyFilesystemAction");
	/** Installer we are operating on */
	protected ZentatecBlueInstaller m_nbi;
	
	/** Property which contains the source filename/directory */
	protected static final String PROP_SRC = "src";
	/** Property which contains the destination filename/directory */
	protected static final String PROP_DST = "dst";
	/** Property which contains the owner */
	protected static final String PROP_OWNER = "owner";
	/** Property which contains the UNIX-style permissions to apply (a 3-4 digit octal string as specified to chmod) */
	protected static final String PROP_PERMS = "perms";
	/** Property which contains the "rootfs" parameter to use when calling fshadow, overriding the default of "/" */
	protected static final String PROP_ROOTFS = "rootfs";
	/** Property which contains the "shadowfs" parameter to use when calling fshadow, overriding the default under the backup team's home directory */
	protected static final String PROP_SHADOWFS = "shadowfs";
	/** Property which, if "true", causes fshadow to not be used -- the file(s) will be installed directly on the filesystem */
	protected static final String PROP_NOSHADOW = "noshadow";
	
	/**
	 * The chown "user.group" form, with the data team as both user and group.
	 */
	private String defaultOwner = DominoTeamNames.getDataTeam() + "." + DominoTeamNames.getDataTeam();
	
	/**
	 * Do the given file system modifications.
	 * Each property of propList should be a PropertyList with property name "AddFile", "RemoveFile", or "RemoveDirectory" to do the corresponding operation.
	 * "AddFile" will copy the "src" file (by default the file name of "dst") to "dst", with optional permission settings specified by properties "owner" and "perms".  
	 * The latter two default to the data team (as user and group) and "775" respectively.
	 * Unless "noshadow" is true, the operation is done through fshadow.sh.
	 * Processing stops at the first failing operation.
	 */
	@Override
	public boolean performAction(PropertyList propList, ZentatecBlueInstaller nbi)
	{
		m_nbi = nbi;
		
		ListIterator lit = propList.listIterator();
		
		boolean success = true;
		
		// Stops at the first failed entry, and later entries are never run. Entries that are not
		// PropertyLists, or have unknown names, are skipped without failing.
		while (success  &&  lit.hasNext())
		{
			Property p = (Property)lit.next();
 			
			if (p.getValue() instanceof PropertyList)
			{
				String type = p.getName();
				Properties props = ((PropertyList)p.getValue()).getSimpleProperties();
				if (type.equals("AddFile"))
				{
					success = addFile(props);
				}
				else if (type.equals("RemoveFile"))
				{
					success = removeFile(props, new IsDirectory(false));
				}
				else if (type.equals("RemoveDirectory"))
				{
					success = removeDirectory(props);
				}
			}
		}		
		return success;
	}
	
	/** 
	 * Actually add a file
	 * @param props Properties read from the AddFile property list
	 * @return  true on success, false on failure (fatal)
	 */
	protected boolean addFile(Properties props)
	{
		String src = props.getProperty(PROP_SRC);
		String dst = props.getProperty(PROP_DST);
		boolean noshadow = isTrue(props.getProperty(PROP_NOSHADOW));
		IsRemoveCommand notRmCommand = new IsRemoveCommand(false);
		
		if (dst == null)
		{
			logger.severe("ZentatecBlueInstaller: ModifyFilesystemAction: Cannot add file: Missing '" + PROP_DST + "'!");
			return false;
		}
		else
		{
			if (src == null)
			{
				// With no src, the last path element of dst is used, e.g. dst "/opt/x/app.jar"
				// gives src "app.jar".
				src = new File(dst).getName();
			}
		}
		
		if (noshadow)  // Task to install/overwrite the live filesystem
		{
			String owner = props.getProperty(PROP_OWNER, defaultOwner);
			String perms = props.getProperty(PROP_PERMS, "775");
			// dst needs a directory part, because getParentFile() is dereferenced here.
			String [] mkdirCmd = {"sudo", "mkdir", "-p", new File(dst).getParentFile().toString()};
			// Removing first makes cp create a new file rather than write through an existing file
			// or symlink. With -f, a missing dst is not an error.
			String [] rmCmd = {"sudo", "rm", "-f", dst};
			String [] copyCmd = {"sudo", "cp", src, dst};
			String [] chownCmd = {"sudo", "chown", owner, dst};
			String [] chmodCmd = {"sudo", "chmod", perms, dst};
			// Short-circuits, so the steps after a failed one are skipped. A failure after rm
			// leaves dst absent.
			return runCommand(mkdirCmd, notRmCommand) && runCommand(rmCmd, notRmCommand) && runCommand(copyCmd, notRmCommand) && runCommand(chownCmd, notRmCommand) && runCommand(chmodCmd, notRmCommand);
		}			
		else  // Task to install/overwrite the shadow filesystem
		{
			String [] cmdArray = {"-c", "cp", "-f", src, "-d", dst};
			return doFshadowCommand(cmdArray, props, notRmCommand);
		}
	}
	
	/** 
	 * Actually remove a file or directory
	 * @param props Properties read from the RemoveFile/RemoveDirectory property list
	 * @param fileType Whether we're trying to remove a file or a directory
	 * @return  true on success, false on failure (fatal)
	 */
	protected boolean removeFile(Properties props, IsDirectory fileType)
	{
		String dst = props.getProperty(PROP_DST);
		boolean noshadow = isTrue(props.getProperty(PROP_NOSHADOW));
		IsRemoveCommand rmCommand = new IsRemoveCommand(true);
		
		if (dst == null)
		{
			logger.severe("ZentatecBlueInstaller: ModifyFilesystemAction: Cannot remove file: Missing '" + PROP_DST + "'!");
			return false;
		}
		else
		{
			if (fileType.isDirectory())
			{
				File dir = new File(dst);
				
				// A directory that is already gone counts as removed.
				if (!dir.exists())
				{
					logger.info("ZentatecBlueInstaller: ModifyFilesystemAction: " + dst + " not found. Skipping delete.");
					return true;
				}
				if (!dir.isDirectory())
				{
					logger.severe("ZentatecBlueInstaller: ModifyFilesystemAction: Was expecting a directory: " + dst);
					return false;
				}
				
				try
				{
					String [] members = dir.list();
					
					// list() returns null when the directory cannot be read.
					if (members == null)
					{
						logger.severe("ZentatecBlueInstaller: ModifyFilesystemAction: error reading directory " + dst);
						return false;
					}
						
					// Only empty directories are deleted, and always on the live filesystem. A
					// non-empty one is left in place and still reports success.
					if (members.length == 0) 
					{
						noshadow = true;  // If it's empty after the uninstall, then don't bother with fshadow business
					}
					else
					{
						logger.info("ZentatecBlueInstaller: ModifyFilesystemAction: directory " + dst + " is not empty. Skipping delete.");
						return true;
					}
				}				
				catch(Exception e)
				{
					logger.log(Level.SEVERE, "ZentatecBlueInstaller: ModifyFilesystemAction: Caught exception trying to list files.", e);
					return false;
				}
			}
		}
		
		// RemoveFile does no existence check, and rm -f/-rf does not fail on a missing path.
		if (noshadow)  // Task to remove from the live filesystem
		{
			String [] rmCmd = {"sudo", "rm", "-rf", dst};
			return runCommand(rmCmd, rmCommand);
		}
		else // Task to remove from the shadow filesystem
		{
			return doFshadowCommand(new String [] {"-c", "rm", "-d", dst}, props, rmCommand);
		}
	}
	
	/**
	 * Process some file using fshadow
	 * @param basicCommand The command to perform (e.g. copy foo to bar, remove foo)
	 * @param commonProps The properties to use to construct the rest of the fshadow.sh command line (owner, shadow filesystem, etc.)
	 * @param isRm Whether this command is to remove (as opposed to add) something
	 * @return  true on success, false on failure
	 */
	private boolean doFshadowCommand(String [] basicCommand, Properties commonProps, IsRemoveCommand isRm)
	{
		String owner = commonProps.getProperty(PROP_OWNER, defaultOwner);
		String perms = commonProps.getProperty(PROP_PERMS, "775");
		String rootfs = commonProps.getProperty(PROP_ROOTFS, "/");
		// Only the shadow path is built from the backup team; owner defaults to the data team.
		String shadowfs = commonProps.getProperty(PROP_SHADOWFS, "/home/" + DominoTeamNames.getBackupTeam() + "/shadow-filesystem");
			
		// 2 leading elements ("sudo" and the script) plus 4 option pairs give 10. E.g. the
		// 4-element rm command makes a 14-element array.
		String [] combinedCommand = new String[10 + basicCommand.length];
			
		int index = 0;
		combinedCommand[index++] ="sudo";
		combinedCommand[index++] ="/sandbox-tools/fshadow.sh";
		for (int ii = 0; ii < basicCommand.length; ii++)
		{
			combinedCommand[index++] = basicCommand[ii];
		}
		combinedCommand[index++] = "-o";
		combinedCommand[index++] = owner;
		combinedCommand[index++] = "-p";
		combinedCommand[index++] = perms;
		combinedCommand[index++] = "-r";
		combinedCommand[index++] = rootfs;
		combinedCommand[index++] = "-s";
		combinedCommand[index++] = shadowfs;
			
		return runCommand(combinedCommand, isRm);
	}
	
	/** 
	 * Remove a directory
	 * @param props Properties read from the RemoveDirectory property list
	 * @return  true on success, false on failure (fatal)
	 */
	protected boolean removeDirectory(Properties props)
	{
		return removeFile(props, new IsDirectory(true));
	}
	
	/**
	 * Run an actual command
	 * @param cmd The command and its arguments
	 * @param command An object indicating whether this is a file or directory removal command
	 * @return  true on success, false on failure (fatal)
	 */
	private boolean runCommand(String [] cmd, IsRemoveCommand command)
	{
		ExternalProcess ep = new ExternalProcess(cmd, null, m_nbi.getInstallDir());
		ep.setLogPrefix("ZentatecBlueInstaller");
		ep.setOutputLogging(true, true);
		ep.setOutputLogger(logger);
		
		String toRun = "";
		for (int i = 0; i < cmd.length; i++)
		{
			if (toRun.length() > 0)
			{
				toRun += " ";
			}
			toRun += cmd[i];			
		}
			
		logger.info("ZentatecBlueInstaller: ModifyFilesystemAction: Running external command: " + toRun);
		ep.run();
		boolean success = true;
		// Any non-zero exit status counts as failure.
		if (ep.getExitStatus() != 0)
		{
			success = false;
		}
			
		if (!success)
		{
			String errorString = "ZentatecBlueInstaller: ModifyFilesystemAction: Error running " + toRun + " (exit status: " + ep.getExitStatus() + ")";

			// During an uninstall a failed removal is logged at info and reported as success, so
			// the remaining removals still run.
			if (m_nbi.isUninstall() && command.isRemoveCommand()) 
			{
				logger.info(errorString);  // Failing to remove something during an uninstall is not fatal
			}
			else
			{
				logger.severe(errorString);
				return false;
			}
		}
		
		return true;
	}	
	
}
