/*
 * Keeps a map from database path to exported ACL DXL text, which capture fills and restore writes
 * back. The map and the name are saved to and read from a file with Java serialization through
 * utility stream wrappers. Saving runs: construct with a name, databases and a file, then capture,
 * then store. Restoring runs: construct with only the file, then load, then restore. Each of these
 * steps logs its progress and returns false on any Throwable instead of throwing.
 */
package com.zentatec.domino;

import com.zentatec.utils.ObfuscatedInputStream;
import com.zentatec.utils.ObfuscatedOutputStream;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import lotus.domino.Database;
import lotus.domino.DbDirectory;
import lotus.domino.DxlExporter;
import lotus.domino.DxlImporter;
import lotus.domino.NoteCollection;
import lotus.domino.NotesException;
import lotus.domino.Session;

/**
This class is to "record" a set of Domino database ACLs (not designs) and to
save and restore the ACLs as DXL.

<p>Use this class to store and restore database ACLs while doing (say) a database
archive.
*/
public class ACLRecorder {

	private static Logger logger = Logger.getLogger("com.zentatec.domino.ACLRecorder");

	private String name = "ACLRecorder";
	private String storageFile;
	/**
	 * Keys are database paths as passed to DbDirectory.openDatabase. Values are DXL strings, or an
	 * empty string before capture. The map is raw, so restore casts each value back to String.
	 */
	private HashMap acls = new HashMap();

	/**
	Use this constructor when saving / serializing state.
	*/
	public ACLRecorder(String name, String [] databases, String storageFile) {
		setName(name);
		setStorageFile(storageFile);
		setDatabases(databases);
	}

	/**
	Use this constructor when restoring the saved ACLs. The name and databases are read from
	the storageFile location and need not be specified.
	*/
	public ACLRecorder(String storageFile) {
		setStorageFile(storageFile);
	}

	public void setName(String name) {this.name = name; }
	public String getName() {return name; }
	public void setStorageFile(String storageFile) {this.storageFile = storageFile; }
	public String getStorageFile() {return storageFile; }

	public void setDatabases(String [] databases) {
		// Replaces the map, so any DXL captured earlier is dropped. Null array entries are
		// skipped.
		acls = new HashMap();
		if (databases != null)
			for (int i = 0;i < databases.length;i++)
				addDatabase(databases[i]);
	}

	public void addDatabase(String database) {
		// A duplicate path collapses to one key, and re-adding a path resets its entry to empty.
		if (database != null) 
			acls.put(database,"");
	}
	
	public String[] getDatabases() {
		// The sorted copy gives capture, restore and dump a stable order; for example, keys b.nsf
		// and a.nsf come back as a.nsf, b.nsf.
		Vector temp = new Vector(acls.keySet());
		String[] databases = (String[])temp.toArray(new String[temp.size()]);
		Arrays.sort(databases);
		return databases;
	}

	public void dump() {
		System.out.println("ACLRecorder ("+name+") contents:");
		String[] databases = getDatabases();
		for (int i = 0;i < databases.length;i++) {
			System.out.println("ACLRecorder ("+name+") database ("+databases[i]+") ACL:");
			System.out.println(""+acls.get(databases[i]));
			System.out.println("-----------------------------------------------------------------------------");
		}
	}

	public boolean load() {
		String logPrefix = "ACLRecorder: "+name+": load("+storageFile+"): ";
		logger.info(logPrefix+"...");
		try {
			// Objects are read in the order store writes them: name first, then the map. If
			// reading the map fails, the name may already have been replaced.
			ObjectInputStream in = new ObjectInputStream(new ObfuscatedInputStream(new FileInputStream(storageFile)));
			name = (String) in.readObject();
			acls = (HashMap) in.readObject();
			in.close();
			logger.info(logPrefix+"OK");
			return true;
		}
		catch (Throwable t) {
			logger.log(Level.SEVERE,logPrefix+"Error",t);
			logger.info(logPrefix+"Failed");
			return false;
		}
	}

	public boolean store() {
		String logPrefix = "ACLRecorder: "+name+": store("+storageFile+"): ";
		logger.info(logPrefix+"...");
		try {
			// Overwrites storageFile, and the write order must match what load reads.
			ObjectOutputStream out = new ObjectOutputStream(new ObfuscatedOutputStream(new FileOutputStream(storageFile)));
			out.writeObject(name);
			out.writeObject(acls);
			out.close();
			logger.info(logPrefix+"OK");
			return true;
		}
		catch (Throwable t) {
			logger.log(Level.SEVERE,logPrefix+"Error",t);
			logger.info(logPrefix+"Failed");
			return false;
		}
	}

	public boolean capture(Session session, DbDirectory dbDirectory) {
		String logPrefix = "ACLRecorder: "+name+": capture(): ";
		logger.info(logPrefix+"...");
		try {
			String databases[] = getDatabases();
			// One failing database stops the loop. Earlier entries keep their new DXL, and later
			// ones keep their old value.
			for (int i =0;i < databases.length;i++) {
				String aclDXL = getACLDXL(session, dbDirectory, databases[i]);
				acls.put(databases[i],aclDXL);
			}
			logger.info(logPrefix+"OK");
			return true;
		}
		catch (Throwable t) {
			logger.log(Level.SEVERE,logPrefix+"Error",t);
			logger.info(logPrefix+"Failed");
			return false;
		}
	}

	/**
	Static method for getting the ACL DXL for a database using an passed-in DbDirectory 
	and Session objects.
	*/
	public static String getACLDXL(Session session, DbDirectory dbDirectory, String database) throws NotesException {
		Database db = null;
		NoteCollection nc = null;
		DxlExporter de = null;

		try {
			db = dbDirectory.openDatabase(database);
			// The collection starts empty (false) and selects only the ACL, so the export holds
			// neither design nor documents.
			nc = db.createNoteCollection(false);
			nc.setSelectAcl(true);
			nc.buildCollection();
			de = session.createDxlExporter();
			de.setExitOnFirstFatalError(true);
			try 
			{
				String aclDXL = de.exportDxl(nc);
				return aclDXL;
			}
			catch (NotesException e) {
				// The exporter's log is read here, before the finally block recycles the exporter.
				// The exception is rethrown so the caller stops.
				logger.warning("Error exporting DXL from ("+database+"), log is: "+de.getLog());
				throw e;
			}
		}
		finally {
			// Recycled in reverse order of creation. Any of them may still be null if an earlier
			// step threw.
			DominoUtils.safeRecycle(de);
			DominoUtils.safeRecycle(nc);
			DominoUtils.safeRecycle(db);
		}

	}

	public boolean restore(Session session, DbDirectory dbDirectory) {
		String logPrefix = "ACLRecorder: "+name+": restore(): ";
		logger.info(logPrefix+"...");
		try {
			String databases[] = getDatabases();
			for (int i = 0;i < databases.length;i++) {
				// A database that was never captured yields an empty string, and that string is
				// passed to the importer unchanged.
				String aclDXL = (String) acls.get(databases[i]);
				putACLDXL(session, dbDirectory, databases[i], aclDXL);
			}
			logger.info(logPrefix+"OK");
			return true;
		}
		catch (Throwable t) {
			logger.log(Level.SEVERE,logPrefix+"Error",t);
			logger.info(logPrefix+"Failed");
			return false;
		}
	}

	public static void putACLDXL(Session session, DbDirectory dbDirectory, String database, String aclDXL) throws NotesException {
		Database db = null;
		DxlImporter di = null;

		try {
			db = dbDirectory.openDatabase(database);
			di = session.createDxlImporter();
			di.setExitOnFirstFatalError(true);
			// These option values are passed to the importer as given and must be set before
			// importDxl runs.
			di.setAclImportOption(5);
			di.setDesignImportOption(1);
			di.setDocumentImportOption(1);
			try 
			{
				di.importDxl(aclDXL, db);
			}
			catch (NotesException e) {
				// As in getACLDXL, the importer's log is recorded before recycling, and the
				// rethrow makes restore stop at this database.
				logger.warning("Error importing DXL to ("+database+"), log is: "+di.getLog());
				throw e;
			}
		}
		finally {
			DominoUtils.safeRecycle(di);
			DominoUtils.safeRecycle(db);
		}
	}

}
