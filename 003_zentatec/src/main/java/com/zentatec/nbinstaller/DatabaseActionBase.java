/*
 * Applies configured changes to a Domino database. The name-based overload does nothing unless
 * hasModifyingAction finds a ModifyACL, JavaCLI or DominoCLI entry; otherwise it opens the
 * database through the installer's DbDirectory and hands it to the Database overload. That
 * overload walks the property list in order. ModifyACL entries go to modifyACL, which edits roles
 * and entries on one ACL and saves it at the end. Literal JavaCLI or DominoCLI entries run their
 * script lines with the entry's simple properties and the database exposed as "db". The first
 * failure returns false and stops later entries. Helpers for resolving file paths and creating
 * directories are also provided for subclasses.
 */
package com.zentatec.nbinstaller;

import com.zentatec.domino.DominoCLI;
import com.zentatec.domino.DominoUtils;
import com.zentatec.utils.JavaCLI;
import com.zentatec.utils.Property;
import com.zentatec.utils.PropertyList;

import java.io.File;
import java.util.Hashtable;
import java.util.ListIterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import lotus.domino.ACL;
import lotus.domino.ACLEntry;
import lotus.domino.Database;
import lotus.domino.DbDirectory;
import lotus.domino.NotesException;

/*
 * Base class for actions that require a generic database as a target for
 * modification.
 */
public abstract class DatabaseActionBase extends InstallerAction
{
	private static Logger logger = Logger.getLogger("com.zentatec.nbinstaller.DatabaseActionBase");

	/**
	 * Prefix recognised by getFileLocation; the text after it is placed under the fixed data
	 * directory.
	 */
	private static final String notesdataMarker = "%notesdata%";

	protected DatabaseActionBase()
	{
	}

	// Apply the ACL and CLI modifications listed in propList to the database.
	protected boolean performDatabaseModifications(PropertyList propList, ZentatecBlueInstaller nbi, Database db)
	{
	ListIterator	lit = propList.listIterator();

		// Entries whose value is not a nested PropertyList are ignored. Processing stops at the
		// first failing entry, and changes made by earlier entries stay in place.
		while (lit.hasNext())
		{
		Property	p = (Property)lit.next();

			if (!(p.getValue() instanceof PropertyList))
				continue;
		
		PropertyList	pl = (PropertyList)p.getValue();
		
			// ModifyACL is matched by name before the literal test, so its list is always treated
			// as structured ACL operations rather than script lines.
			if (p.getName().equals("ModifyACL"))
			{
				if (!modifyACL(pl, nbi, db))
					return false;
			}
			else if (pl.isLiteral())
			{
			// Declared outside the try so the finally block can terminate the DominoCLI on every
			// exit, including the init failure and a false from handleCommands.
			DominoCLI	dcli = null;

				try
				{
				JavaCLI	jcli = null;
				
					if (p.getName().equals("JavaCLI"))
						jcli = new JavaCLI();
					else if (p.getName().equals("DominoCLI"))
					{
						dcli = new DominoCLI();
						if (!dcli.init())
						{
							logger.severe("ZentatecBlueInstaller: DatabaseActionBase: Failed to init DominoCLI!");
							return false;
						}
						jcli = dcli.getJavaCLI();
					}
					// A literal list under any other name is skipped without error.
					if (jcli == null)
						continue;
					// Scripts can refer to the entry's simple properties and to the open database
					// as "db".
					jcli.addAllReferable(pl.getSimpleProperties());
					jcli.addReferableObject((Object)db, "db");
					if (!jcli.handleCommands(pl.getLiteralLines()))
						return false;
				}
				catch (Exception e)
				{
					logger.log(Level.SEVERE, "ZentatecBlueInstaller: DatabaseActionBase: Caught ", e);
					return false;
				}
				finally
				{
					if (dcli != null)
						dcli.term();
				}
			}
		}
		return true;
	}
	
	/**
	 * Returns true without opening anything when no entry would change the database. A failure to
	 * open returns false. Otherwise the handle is recycled whatever the modification outcome.
	 */
	protected boolean performDatabaseModifications(PropertyList propList, ZentatecBlueInstaller nbi, String dbName)
	{
		if (!hasModifyingAction(propList))
			return true;

	DbDirectory	dbDirectory = nbi.getDbDirectory();
	Database	db = null;

		logger.info("ZentatecBlueInstaller: Modifying database " + dbName + "...");

		logger.info("ZentatecBlueInstaller: Opening database " + dbName + "...");
		
		try
		{
			db = dbDirectory.openDatabase(dbName);
		}
		catch (NotesException e)
		{
			logger.log(Level.SEVERE, "ZentatecBlueInstaller: DatabaseActionBase: openDatabase(" + dbName + ")", e);
			return false;
		}
		boolean success = performDatabaseModifications(propList, nbi, db);
		DominoUtils.safeRecycle(db);
		if (success)
			logger.info("ZentatecBlueInstaller: Finished modifying database " + dbName);
		else
			logger.severe("ZentatecBlueInstaller: DatabaseActionBase: Failure modifying database " + dbName + " (while making modifications)");

		return success;
	}

	// See if there are any practical group actions to perform.
	protected boolean hasModifyingAction(PropertyList propList)
	{
	ListIterator	lit = propList.listIterator();

		while (lit.hasNext())
		{
		Property	p = (Property)lit.next();

			if (!(p.getValue() instanceof PropertyList))
				continue;
		
		PropertyList	pl = (PropertyList)p.getValue();
		
			// These names and the literal test mirror the dispatch in
			// performDatabaseModifications, so a list that would change nothing is reported as
			// false and the database is never opened. Both places must change together.
			if (p.getName().equals("ModifyACL"))
				return true;
			else if (pl.isLiteral())
			{
				if (p.getName().equals("JavaCLI"))
					return true;
				else if (p.getName().equals("DominoCLI"))
					return true;
			}
		}
		return false;
	}

	/**
	 * An empty list returns true without fetching the ACL. Operations run in list order, and
	 * nested literal script lists under each operation run after it. Any early return false skips
	 * acl.save(). A NotesException is reported through success = false, and the ACL is recycled in
	 * every case.
	 */
	private boolean modifyACL(PropertyList propList, ZentatecBlueInstaller nbi, Database db)
	{
	ListIterator	lit = propList.listIterator();

		if (!lit.hasNext())
			return true;
		
	ACL	acl = null;
	boolean	success = true;
		
		try
		{
			logger.info("ZentatecBlueInstaller: Modifying ACL of database " + db.getFilePath() + "...");

			acl = db.getACL();
			
			while (lit.hasNext())
			{
			Property	p = (Property)lit.next();

				if (!(p.getValue() instanceof PropertyList))
					continue;
		
			String		name = p.getName();
			PropertyList	pl = (PropertyList)p.getValue();
			Properties	props = pl.getSimpleProperties();
			Hashtable 	jcliProps = new Hashtable(); // for anything we override (like "aclEntry")
				
				if (name.equals("addRole"))
				{
				String	rolename = props.getProperty("name");

					acl.addRole(rolename);
				}
				else if (name.equals("deleteRole"))
				{
				String	rolename = props.getProperty("name");

					acl.deleteRole(rolename);
				}
				else if (name.equals("renameRole"))
				{
				String	oldname = props.getProperty("oldname");
				String	newname = props.getProperty("newname");

					acl.renameRole(oldname, newname);
				}
				else if (name.equals("createACLEntry") || name.equals("modifyACLEntry"))
				{
				String 	nameprop = props.getProperty("name");
					
					if (nameprop == null)
					{
						logger.severe("ZentatecBlueInstaller: DatabaseActionBase: Cannot " + name + ", missing 'name' property!");
						return false;
					}
					String username = nameprop;
					// if this is a hierarchal name, make it canonical
					if (username.endsWith("/O="))
						username = nbi.getDominoServerInfo().getCanonicalUsername(nameprop);
					String	level = props.getProperty("level");
					// levelStringToInt maps a missing level to no access, so this check only fails
					// for an unrecognised level name, and that aborts the whole ACL change.
					int intLevel = levelStringToInt(level);
					
					if (intLevel < 0)
						return false;
					ACLEntry aclEntry = null;
					if (name.equals("createACLEntry"))
					{
						// Creating an entry needs an explicit level. Without one, the entry is
						// skipped with a warning, and the continue also skips any nested scripts
						// for it.
						if (level == null)
						{
							logger.warning("ZentatecBlueInstaller: DatabaseActionBase: Cannot create ACL entry for " +
									      "(" + nameprop + ") in database " + db.getFilePath() + "..." +
									      "no 'level' was specified");
							continue;
						}

						// An existing entry is reused and only its level is set, so running the
						// same create again does not fail.
						aclEntry = acl.getEntry(username);

						if (aclEntry == null) {
							aclEntry = acl.createACLEntry(username, intLevel);
						} else if (level != null) {
							aclEntry.setLevel(intLevel);
						}
					}
					else
					{
						aclEntry = acl.getEntry(username);
						if (aclEntry == null) {
							// Falls back to the name exactly as written, for entries stored
							// without the canonical form.
							aclEntry = acl.getEntry(nameprop);
						}
						if (aclEntry == null)
						{
							logger.warning("ZentatecBlueInstaller: DatabaseActionBase: Cannot modify ACL entry for " +
									      "(" + nameprop + ") in database " + db.getFilePath() + "..." +
									      "entry not found");
							// A missing entry is only a warning; its nested scripts are skipped
							// and the remaining operations still run.
							continue;
						}
						if (level != null)
						{
							aclEntry.setLevel(intLevel);
						}
					}
					
					// Lets nested scripts address the created or modified entry as "aclEntry".
					jcliProps.put("aclEntry", aclEntry);
				}
				else if (name.equals("removeACLEntry"))
				{
				String 	nameprop = props.getProperty("name");
				
					if (nameprop == null)
					{
						logger.severe("ZentatecBlueInstaller: DatabaseActionBase: Cannot " + name + ", missing 'name' property!");
						return false;
					}
				String 	username = nameprop;

					// if this is a hierarchical type name, make it canonical
					if (username.endsWith("/O="))
						username = nbi.getDominoServerInfo().getCanonicalUsername(nameprop);
					acl.removeACLEntry(username);
				}

				// Each nested literal JavaCLI or DominoCLI list runs with the operation's simple
				// properties, "db", and the extra objects in jcliProps added last.
				ListIterator	jlit = pl.listIterator();
				while (jlit.hasNext())
				{
				DominoCLI	dcli = null;
	
					try
					{
					Property	jp = (Property)jlit.next();

						if (!(jp.getValue() instanceof PropertyList))
							continue;

					PropertyList	jpl = (PropertyList)jp.getValue();
					
						if (!jpl.isLiteral())
							continue;
						
					JavaCLI	jcli = null;

						if (jp.getName().equals("JavaCLI"))
							jcli = new JavaCLI();
						else if (jp.getName().equals("DominoCLI"))
						{
							dcli = new DominoCLI();
							if (!dcli.init())
							{
								logger.severe("ZentatecBlueInstaller: DatabaseActionBase: Failed to init DominoCLI!");
								return false;
							}
							jcli = dcli.getJavaCLI();
						}
						if (jcli == null)
							continue;
						jcli.addAllReferable(pl.getSimpleProperties());
						jcli.addReferableObject((Object)db, "db");
						jcli.addAllReferable(jcliProps);
						if (!jcli.handleCommands(jpl.getLiteralLines()))
							return false;
					}
					catch (Exception e)
					{
						logger.log(Level.SEVERE, "ZentatecBlueInstaller: DatabaseActionBase: Caught ", e);
						return false;
					}
					finally
					{
						if (dcli != null)
							dcli.term();
					}
				}
			}
			// Reached only when every operation and script succeeded; the ACL is saved once for
			// the whole list.
			acl.save();
		}
		catch (NotesException e)
		{
			logger.log(Level.SEVERE, "ZentatecBlueInstaller: DatabaseActionBase: Error modifying ACL", e);
			success = false;
		}
		finally
		{
			DominoUtils.safeRecycle(acl);
		}
		return success;
	}

	/**
	 * Case-insensitive mapping of level names to ACL constants. Null gives LEVEL_NOACCESS, and an
	 * unknown name is logged and gives -1. Example: "editor" gives ACL.LEVEL_EDITOR.
	 */
	private int levelStringToInt(String level)
	{
	int intLevel = 0;
		
		if (level == null || level.equalsIgnoreCase("NoAccess"))
			intLevel = ACL.LEVEL_NOACCESS;
		else if (level.equalsIgnoreCase("Depositor"))
			intLevel = ACL.LEVEL_DEPOSITOR;
		else if (level.equalsIgnoreCase("Reader"))
			intLevel = ACL.LEVEL_READER;
		else if (level.equalsIgnoreCase("Author"))
			intLevel = ACL.LEVEL_AUTHOR;
		else if (level.equalsIgnoreCase("Editor"))
			intLevel = ACL.LEVEL_EDITOR;
		else if (level.equalsIgnoreCase("Designer"))
			intLevel = ACL.LEVEL_DESIGNER;
		else if (level.equalsIgnoreCase("Manager"))
			intLevel = ACL.LEVEL_MANAGER;
		else
		{
			logger.severe("ZentatecBlueInstaller: DatabaseActionBase: Unknown ACL level: " + level);
			intLevel = -1;
		}
		
		return intLevel;
	}
	
	/**
	 * Resolves a file name in three ways. A "%notesdata%" prefix is dropped and the rest is placed
	 * under /TWISTER/notesdata. An absolute path is returned as is. Anything else is taken
	 * relative to defaultDir, so "x.nsf" with defaultDir /opt gives /opt/x.nsf.
	 */
	protected File getFileLocation(String filename, File defaultDir)
	{
	File	f;
	
		// paths starting with the marker are relative to the Domino data directory
		if (filename.startsWith(notesdataMarker))
		{
			return new File("/TWISTER/notesdata", filename.substring(notesdataMarker.length()));
		}

		f = new File(filename);
		if (f.isAbsolute())
			return f;
		return new File(defaultDir, filename);
	}

	/**
	 * Creates any missing parent directories of dstFile. Returns true when there is no parent or
	 * it already exists, and false when mkdirs reports failure or throws.
	 */
	protected boolean makeDestinationDirs(File dstFile)
	{
	File	dstDir;
	
		dstDir = dstFile.getParentFile();
		if (dstDir != null && !dstDir.exists())
		{
			logger.info("ZentatecBlueInstaller: Creating path to destination database " + dstFile + "...");
			try
			{
				if (!dstDir.mkdirs())
				{
					logger.severe("ZentatecBlueInstaller: mkdirs(" + dstDir + ") failed");
					return false;
				}
			}
			catch (Exception e)
			{
				logger.log(Level.SEVERE, "ZentatecBlueInstaller: mkdirs(" + dstDir + ")", e);
				return false;
			}
		}
		return true;
	}
}
