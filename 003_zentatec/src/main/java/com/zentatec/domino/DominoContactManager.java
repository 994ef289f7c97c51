/*
 * Imports a list of contacts into one user's mail database and skips contacts that already exist
 * there. A FormCache holding the FullName values of existing Person documents is loaded first, so
 * a database search runs only for a contact whose full name is already known. The name of each
 * contact created is added to the cache, so a later contact in the same batch with that name is
 * also checked. init must succeed before importContacts, which opens the database through the
 * session.
 */
package com.zentatec.domino;

import com.zentatec.utils.Convert;
import com.zentatec.utils.Stopwatch;

import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.NotesException;

public class DominoContactManager extends DominoSession
{
	private static Logger logger = Logger.getLogger("com.zentatec.domino.DominoContactManager");

	private String hostname;
	private String organizationName;
	private String domainName;
	private static final String formCacheKeyField = "FullName";
	
	public DominoContactManager(DominoUserInfo dui) {
		super(dui, COMMON_ACTION_OPEN_NAMES_DB);
	}

	public String toString() {
		return "DominoContactManager:" + getIdentity();
	}
	
	/**
	 * Returns false without storing the names when the session's own init fails.
	 */
	public boolean init(String hostname, String organizationName, String domainName) {
		if (!super.init()) {
			return false;
		}
		this.hostname = hostname;
		this.organizationName = organizationName;
		this.domainName = domainName;
		return true;
	}
	
	public void term() {
		super.term();
	}

	// results: [0] imported, [1] skipped as existing, [2] failed or not processed
	
	public Vector[] importContacts(String username, Vector contacts, boolean noDupeCheck) {
		String label = "DominoContactManager.importContacts (" + username + ")";
		Database mailDB = null;
		String mailDBName = "mail/" + username + ".nsf";
		// The cache is keyed on the FullName item of Person documents.
		FormCache formCache = new FormCache("Person", formCacheFieldNames);
		Vector[] results = new Vector[3];
		results[0] = new Vector();
		results[1] = new Vector();
		results[2] = new Vector();
		logger.info(label + ": creating " + contacts.size() + " contacts");
		long startedCreating = System.currentTimeMillis();
		try {
			
			// If the database cannot be opened, every contact goes straight into results[2], and
			// the finally block still recycles the database.
			mailDB = getDbDirectory().openDatabase(mailDBName);
			if (mailDB == null) {
				logger.severe(label + ": Cannot open " + mailDBName);
				results[2].addAll(contacts);
				return results;
			}
			// With noDupeCheck the cache is never loaded and contactExists is never called. A
			// failure while loading the cache is only logged, and the import continues.
			if (!noDupeCheck) {
				try {
					formCache.addExistingForms(mailDB);
				} catch (NotesException ne) {
					logger.log(Level.WARNING, "Exception while populating FormCache, creation may be slow.", ne);
				}
			}
			// The caller's Vector is consumed from the front, so it is empty on return unless an
			// exception broke the loop.
			while (contacts.size() > 0) {
				DominoContactInfo dci = (DominoContactInfo) contacts.remove(0);
				logger.info(label + ": Importing " + dci.getFullName() + " ...");
				boolean exists;
				try {
					exists = !noDupeCheck && contactExists(mailDB, dci, formCache);
				} catch (IllegalStateException e) {
					results[2].add(dci);
					logger.log(Level.SEVERE, label + ": ... failed " + dci.getFullName(), e);
					continue;
				}
				if (exists) {
					results[1].add(dci);
					logger.info(label + ": ... skipped " + dci.getFullName() + " (exists)");
				} else {
					Document doc = null;
					try {
						doc = mailDB.createDocument();
						dci.fillInContactDocument(doc);
						doc.save();
						results[0].add(dci);
						formCache.addNewForm(new String[] {dci.getFullName()});
						logger.info(label + ": ... imported " + dci.getFullName());
					} catch (NotesException ne) {
						results[2].add(dci);
						logger.info(label + ": ... failed " + dci.getFullName() + " (" + ne + ")");
					} finally {
						// The document is recycled whether or not the save succeeded.
						DominoUtils.safeRecycle(doc);
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, label, e);
		} finally {
			DominoUtils.safeRecycle(mailDB);
		}
		// Contacts still left in the Vector after an exception broke the loop are reported as
		// failed.
		results[2].addAll(contacts);
		long finishedCreating = System.currentTimeMillis();
		logger.info("Created " + Convert.numberOf("contact", results[0].size()) + " in " + Convert.millisecondsToString(finishedCreating - startedCreating));
		// searchSW and the hit and miss counters are fields that are never reset here, so these
		// figures total every call made on this instance.
		logger.info("" + searchSW);
		logger.info("FormCache: hits: " + formCacheHits + ", misses: " + formCacheMisses);
		return results;
	}

	
	private static final String[] formCacheFieldNames = { formCacheKeyField };

	private Stopwatch searchSW = new Stopwatch("DB Search");
	private int formCacheHits;
	private int formCacheMisses;
	/**
	 * A cache miss on the full name means no search is run and the contact is treated as new. On a
	 * hit, the formula must be built before matchesOmittedFields, which reads the omitted list it
	 * records. The first matching document ends the loop. A failed search throws
	 * IllegalStateException, and the caller reports the contact as failed.
	 */
	private boolean contactExists(Database mailDB, DominoContactInfo dci, FormCache formCache) {
		if (!formCache.isFormPresent(new String[] {dci.getFullName()})) {
			formCacheMisses++;
			return false;
		}
		formCacheHits++;
		String selectionFormula = dci.getSelectionFormula();
		boolean exists = false;
		try {
			// The stopwatch times only the search itself; stopping it in finally keeps it
			// consistent when the search throws.
			searchSW.start();
			DocumentCollection dc;
			try {
				dc = mailDB.search(selectionFormula);
			} finally {
				searchSW.stop();
			}
			// Stops at the first document whose omitted fields also match; every document visited
			// is recycled.
			for (Document doc = dc.getFirstDocument(); !exists && doc != null; doc = dc.getNextDocument()) {
				if (dci.matchesOmittedFields(doc)) {
					exists = true;
				}
				DominoUtils.safeRecycle(doc);
			}
			DominoUtils.safeRecycle(dc);
		} catch (NotesException ne) {
			throw new IllegalStateException("Duplicate check failed for " + dci.getFullName(), ne);
		}
		return exists;
	}
	

}
