package com.zentatec.domino;

import com.zentatec.uniconf.LanguageCodeMapping;
import com.zentatec.utils.Base64Utils;
import com.zentatec.utils.Convert;
import com.zentatec.utils.ExternalProcess;
import com.zentatec.utils.FileUtils;
import com.zentatec.utils.ObjectFilter;
import com.zentatec.utils.Sort;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import lotus.domino.ACL;
import lotus.domino.ACLEntry;
import lotus.domino.AdministrationProcess;
import lotus.domino.Database;
import lotus.domino.DateTime;
import lotus.domino.DbDirectory;
import lotus.domino.Directory;
import lotus.domino.DirectoryNavigator;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.DxlExporter;
import lotus.domino.DxlImporter;
import lotus.domino.EmbeddedObject;
import lotus.domino.Form;
import lotus.domino.Item;
import lotus.domino.Name;
import lotus.domino.NoteCollection;
import lotus.domino.NotesException;
import lotus.domino.Registration;
import lotus.domino.Session;
import lotus.domino.View;
import lotus.domino.ViewEntry;
import lotus.domino.ViewEntryCollection;

public class DominoUtils {

	
	
	
	private DominoUtils() {
		
	}
	

	/*********************************************************************
	 * Utility methods for cloning views from one database to another.
	 ********************************************************************/
	private static Logger logger = Logger.getLogger("com.zentatec.domino.DominoUtils");
	

	private static String CloneStampField = "ZentatecBlueCloneStamp";

	
	/**
	 * Utility method for removing all documents in a view, and
	 * optionally the view document itself.
	 * 
	 * @return True if no errors.
	 */
	public static boolean deleteView(String viewName, Database db, boolean removeDocs, boolean removeViewDoc) {
		
		View view = null;
		try {
			view = db.getView(viewName);
			if (view == null) {
				logger.info("View " + viewName + " does not exist, nothing to delete.");
				return true;
			}
		} catch (NotesException e) {
			logger.severe("Can't remove view: " + viewName + " from " + db + " [" + e + "]");
			return false;
		}
		
		if (removeDocs) {
			Document doc = null;
			
			// Read all docs from view before removing any of them.
			Vector docsToRemove = new Vector();
			
			while (true) {
				try {
					if (doc == null) {
						doc = view.getFirstDocument();
					} else {
						doc = view.getNextDocument(doc);
					}
				} catch (NotesException e) {
					logger.info("Can't get first/next doc from view " + viewName + " in " + db + " [" + e + "]");
					break;
				}
				if (doc == null)
					break;
				docsToRemove.add(doc);
			}
			
			while (docsToRemove.size() > 0) {
				doc = (Document)docsToRemove.remove(0);
				try {
					logger.info("Removing doc (" + doc.getColumnValues() + ") from view " + viewName);
					doc.removePermanently(true);
					safeRecycle(doc);
				} catch (NotesException e) {
					logger.severe("Error removing document in " + viewName + " from " + db + " [" + e + "]");
					return false;
				}
			}
		}
		
		if (removeViewDoc) {
			try {
				logger.info("Deleting view: " + viewName);
				view.remove();			
			} catch (NotesException e) {
				logger.severe("Can't remove view: " + viewName + " from " + db + " [" + e + "]");
				return false;
			}
		}
		
		return true;
	}	
	
	
	/**
	 * Utility method for cloning a view from one compatible database
	 * to another.
	 * 
	 * The implementation does not attempt to fix up references.
	 * 
	 * @param copyViewDoc If false, the view's view document will
	 * not be copied, and thus the target's existing view's will
	 * not be affected.
	 * 
	 * @param copyDocs If false, only the view document is copied,
	 * not the documents in the view.
	 * 
	 * @param username If not null, this username will be set 
	 * as the Owner/LocalAdmin of all newly created documents.
	 * 
	 * @param newDocUNIDs If not null, the UNIDs of all newly
	 * created documents is returned in this vector.
	 * 
	 * @return True if no errors.
	 */
	public static boolean cloneView(String viewName, Database srcDB, Database dstDB, boolean copyDocs, boolean copyViewDoc, Vector newDocUNIDs, String username) {

		int cloneStampIndex = 1;
		String cloneStampUnique = "" + System.currentTimeMillis();
		
		View srcView = null;
		try {
			srcView = srcDB.getView(viewName);
		} catch (NotesException e) {
			logger.severe("Can't open view: " + viewName + " in " + srcDB + " [" + e + "]");
			return false;
		}
		
		if (copyViewDoc) {
			String viewUNID = null;
			try {
				viewUNID = srcView.getUniversalID();
			} catch (NotesException e) {
				logger.severe("Can't get UNID of source view: " + viewName + " from " + srcDB + " [" + e + "]");
				return false;
			}
			Document viewDoc = null;
			try {
				viewDoc = srcDB.getDocumentByUNID(viewUNID);
			} catch (NotesException e) {
				logger.severe("Can't get source view doc by UNID: " + viewUNID + " from " + srcDB + " [" + e + "]");
				return false;
			}
			
			try {
				viewDoc.replaceItemValue(CloneStampField, cloneStampUnique + ":" + cloneStampIndex++);
				removeDocumentSignature(viewDoc);
				viewDoc.save();
				viewDoc.copyToDatabase(dstDB);
			} catch (NotesException e) {
				logger.severe("Can't copy view doc from " + srcDB + " to " + dstDB + " [" + e + "]");
				return false;
			}		
		}

		Document doc = null;
		while (copyDocs) {
			try {
				if (doc == null) {
					doc = srcView.getFirstDocument();
				} else {
					Document nextDoc = srcView.getNextDocument(doc);
					safeRecycle(doc);
					doc = nextDoc;
				}
				if (doc == null) {
					logger.info("End of documents");
					break;
				}
			} catch (NotesException e) {
				logger.severe("Can't get first/next doc from view " + viewName + " in " + srcDB + " [" + e + "]");
				return false;
			}
			
			try {
				String cloneStamp = cloneStampUnique + ":" + cloneStampIndex++;
				doc.replaceItemValue(CloneStampField, cloneStamp);
				doc.save();
				Document newDoc = cloneDocument(doc, dstDB);
				if (newDoc != null) {
					String newUNID = newDoc.getUniversalID();
					if (username != null) {
						newDoc.replaceItemValue("Owner", username);
						newDoc.replaceItemValue("LocalAdmin", username);
					}
					newDoc.save();
					safeRecycle(newDoc);
					logger.info("Document (" + doc.getColumnValues() + ") " + doc.getUniversalID() + " copied to " + newUNID);
					if (newDocUNIDs != null) {
						newDocUNIDs.add(newUNID);
					}
				} else {
					logger.severe("Error copying document (" + doc.getUniversalID() + ") in " + viewName + " from " + srcDB + " to " + dstDB);
					return false;
				}
			} catch (NotesException e) {
				logger.severe("Error copying document in " + viewName + " from " + srcDB + " to " + dstDB + " [" + e + "]");
				return false;
			}
		}
		return true;
	}

	
	/**
	 * Utility method to compare a view in two databases to see if they
	 * are identical or not.
	 */
	public static boolean viewsEqual(String viewName, Database db1, Database db2, boolean compareViewDoc, String logPrefix) {
		boolean equal = false;
		try {
			String[] s1 = getViewCloneStamps(viewName, db1, compareViewDoc);
			String[] s2 = getViewCloneStamps(viewName, db2, compareViewDoc);
			if (s1.length > 0 && s1.length == s2.length) {
				equal = true;
				for (int i=0; i<s1.length; i++) {
					if (!s1[i].equals(s2[i])) {
						equal = false;
						break;
					}
				}
			}
		} catch (NotesException e) {
			logger.warning(logPrefix + "Error comparing views (" + viewName + ") in " + db1 + " and " + db2 + " (" + e + "), treating views as unequal.");
			equal = false;
		}
		logger.info(logPrefix + "Compare views (" + viewName + ") in " + db1 + " and " + db2 + " -> " + (equal ? "equal":"not equal"));
		return equal;
	}
	
	
	// Returns the sorted clone stamps of the documents in the view.
	private static String[] getViewCloneStamps(String viewName, Database db, boolean includeViewDocStamp) throws NotesException {
		Vector stamps = new Vector();
		View view = db.getView(viewName);
		if (view == null) {
			logger.info("Database " + db + " has no view '" + viewName + "'");
			return new String[0];
		}
		if (includeViewDocStamp) {
			String viewUNID = view.getUniversalID();
			Document viewDoc = db.getDocumentByUNID(viewUNID);
			String cloneStamp = viewDoc.getItemValueString(CloneStampField);
			if (cloneStamp != null && cloneStamp.length() > 0) {
				stamps.add(cloneStamp);
			}
		}
		Document doc = null;
		while (true) {
			if (doc == null) {
				doc = view.getFirstDocument();
			} else {
				Document nextDoc = view.getNextDocument(doc);
				safeRecycle(doc);
				doc = nextDoc;
			}
			if (doc == null) {
				break;
			}
			String cloneStamp = doc.getItemValueString(CloneStampField);
			if (cloneStamp != null && cloneStamp.length() > 0) {
				stamps.add(cloneStamp);
			}
		}
		String[] s = (String[])stamps.toArray(new String[stamps.size()]);
		Sort.strings(s);
		return s;	
	}
	
	
	public static Document cloneDocument(Document docToClone, Database dstDB) {
		try {
			String UNID = docToClone.getUniversalID();
			quietlyDeleteDocument(dstDB, UNID);
			Document newDoc = docToClone.copyToDatabase(dstDB);
			String newUNID = newDoc.getUniversalID();
			newDoc.setUniversalID(UNID);
			removeDocumentSignature(newDoc);
			newDoc.save();
			Document tempDoc = dstDB.getDocumentByUNID(newUNID);
			tempDoc.removePermanently(true);
			safeRecycle(tempDoc);
			return dstDB.getDocumentByUNID(UNID);
		} catch (NotesException e) {
			logger.severe("Error cloning document " + docToClone + " to " + dstDB + " [" + e + "]");
			return null;
		}
	}
	
	
	public static void removeDocumentSignature(Document doc) {
		Item sig = null;
		
		try {
			logger.info("Removing signature from document: " + doc);
			sig = doc.getFirstItem("$Signature");
			if (sig != null) {
				doc.removeItem("$Signature");
				logger.info("Removed  signature from document: " + doc);
			} else {
				logger.info("Doc had no signature to remove:   " + doc);
			}
		} catch (NotesException e) {
			logger.log(Level.SEVERE, "Error removing signature from document: " + doc);
		} finally {
			safeRecycle(sig);
		}
	}
	
	
	public static boolean quietlyDeleteDocument(Database db, String UNID) {
		Document doc = null;
		try {
			doc = db.getDocumentByUNID(UNID);
		} catch (NotesException e) {
			// Ignore -- same as deleted.
		}
		if (doc == null)
			return true;
		try {
			doc.removePermanently(true /* force*/);
			safeRecycle(doc);
			return true;
		} catch (NotesException e) {
			logger.severe("Error deleting document " + UNID + " from " + db + " [" + e + "]");
			safeRecycle(doc);
			return false;
		}
	}
	
	public static void safeRecycle(Database obj) {
		if (obj == null)
			return;
		try {
			obj.recycle();
		} catch (NotesException e) {
			logger.log(Level.WARNING, "Error recycling", e);
		}
	}
	public static void safeRecycle(Document obj) {
		if (obj == null)
			return;
		try {
			obj.recycle();
		} catch (NotesException e) {
			logger.log(Level.WARNING, "Error recycling", e);
		}
	}
	public static void safeRecycle(DocumentCollection obj) {
		if (obj == null)
			return;
		try {
			obj.recycle();
		} catch (NotesException e) {
			logger.log(Level.WARNING, "Error recycling", e);
		}
	}
	public static void safeRecycle(Registration obj) {
		if (obj == null)
			return;
		try {
			obj.recycle();
		} catch (NotesException e) {
			logger.log(Level.WARNING, "Error recycling", e);
		}
	}
	public static void safeRecycle(View obj) {
		if (obj == null)
			return;
		try {
			obj.recycle();
		} catch (NotesException e) {
			logger.log(Level.WARNING, "Error recycling", e);
		}
	}	
	public static void safeRecycle(Name obj) {
		if (obj == null)
			return;
		try {
			obj.recycle();
		} catch (NotesException e) {
			logger.log(Level.WARNING, "Error recycling", e);
		}
	}
	public static void safeRecycle(EmbeddedObject obj) {
		if (obj == null)
			return;
		try {
			obj.recycle();
		} catch (NotesException e) {
			logger.log(Level.WARNING, "Error recycling", e);
		}
	}	
	public static void safeRecycle(AdministrationProcess obj) {
		if (obj == null)
			return;
		try {
			obj.recycle();
		} catch (NotesException e) {
			logger.log(Level.WARNING, "Error recycling", e);
		}
	}
	public static void safeRecycle(DbDirectory obj) {
		if (obj == null)
			return;
		try {
			obj.recycle();
		} catch (NotesException e) {
			logger.log(Level.WARNING, "Error recycling", e);
		}
	}	
	public static void safeRecycle(Session obj) {
		if (obj == null)
			return;
		try {
			obj.recycle();
		} catch (NotesException e) {
			logger.log(Level.WARNING, "Error recycling", e);
		}
	}
	public static void safeRecycle(ACL obj) {
		if (obj == null)
			return;
		try {
			obj.recycle();
		} catch (NotesException e) {
			logger.log(Level.WARNING, "Error recycling", e);
		}
	}	
	public static void safeRecycle(ACLEntry obj) {
		if (obj == null)
			return;
		try {
			obj.recycle();
		} catch (NotesException e) {
			logger.log(Level.WARNING, "Error recycling", e);
		}
	}
	public static void safeRecycle(ViewEntryCollection obj) {
		if (obj == null)
			return;
		try {
			obj.recycle();
		} catch (NotesException e) {
			logger.log(Level.WARNING, "Error recycling", e);
		}
	}	
	public static void safeRecycle(NoteCollection obj) {
		if (obj == null)
			return;
		try {
			obj.recycle();
		} catch (NotesException e) {
			logger.log(Level.WARNING, "Error recycling", e);
		}
	}	
	public static void safeRecycle(DxlExporter obj) {
		if (obj == null)
			return;
		try {
			obj.recycle();
		} catch (NotesException e) {
			logger.log(Level.WARNING, "Error recycling", e);
		}
	}	
	public static void safeRecycle(DxlImporter obj) {
		if (obj == null)
			return;
		try {
			obj.recycle();
		} catch (NotesException e) {
			logger.log(Level.WARNING, "Error recycling", e);
		}
	}	
	public static void safeRecycle(Item obj) {
		if (obj == null)
			return;
		try {
			obj.recycle();
		} catch (NotesException e) {
			logger.log(Level.WARNING, "Error recycling", e);
		}
	}
	public static void safeRecycle(ViewEntry obj) {
		if (obj == null)
			return;
		try {
			obj.recycle();
		} catch (NotesException e) {
			logger.log(Level.WARNING, "Error recycling", e);
		}
	}	
	public static void safeRecycle(Directory obj) {
		if (obj == null)
			return;
		try {
			obj.recycle();
		} catch (NotesException e) {
			logger.log(Level.WARNING, "Error recycling", e);
		}
	}	
	public static void safeRecycle(DirectoryNavigator obj) {
		if (obj == null)
			return;
		try {
			obj.recycle();
		} catch (NotesException e) {
			logger.log(Level.WARNING, "Error recycling", e);
		}
	}	
	public static void safeRecycle(Form obj) {
		if (obj == null)
			return;
		try {
			obj.recycle();
		} catch (NotesException e) {
			logger.log(Level.WARNING, "Error recycling", e);
		}
	}		
	public static void safeRecycle(DateTime obj) {
		if (obj == null)
			return;
		try {
			obj.recycle();
		} catch (NotesException e) {
			logger.log(Level.WARNING, "Error recycling", e);
		}
	}		
	public static void safeRecycle(DominoGroup obj) {
		if (obj == null)
			return;
		try {
			obj.recycle();
		} catch (NotesException e) {
			logger.log(Level.WARNING, "Error recycling", e);
		}
	}	
	public static void safeRecycle(DominoAdminProcess obj) {
		if (obj == null)
			return;
		try {
			obj.recycle();
		} catch (NotesException e) {
			logger.log(Level.WARNING, "Error recycling", e);
		}
	}	
	public static void safeRecycle(DominoSendmail obj) {
		if (obj == null)
			return;
		try {
			obj.recycle();
		} catch (NotesException e) {
			logger.log(Level.WARNING, "Error recycling", e);
		}
	}
	public static void safeRecycle(ViewEntryCollectionIterator obj) {
		if (obj == null)
			return;
		obj.recycle();
	}
	public static void safeRecycle(DominoSession obj) {
		if (obj == null)
			return;
		obj.recycle();
	}


	
	/*********************************************************************
	 * Misc Utility methods.
	 ********************************************************************/	
	public static final String[] standardACLMembers = new String[] {
		"-Default-",
		"Anonymous",
		"LocalDomainAdmins",
		"LocalDomainServers",
		"OtherDomainServers"
	};
	

	/**
	 * Removes all non-standard entries from the ACL and saves.
	 */
	public static boolean trimACL(Database db) {
		ACL acl = null;
		try {
			acl = db.getACL();
		} catch (NotesException e) {
			logger.severe("Can't get ACL from " + db + " [" + e + "]");
			return false;
		}
		if (acl == null) {
			logger.severe("Can't get ACL from " + db);
			return false;
		}
		ACLEntry aclEntry = null;
		try {
			aclEntry = acl.getFirstEntry();
		} catch (NotesException e) {
			logger.severe("Can't get first entry from ACL of " + db + " [" + e + "]");
			return false;
		}		
		while (aclEntry != null) {
			String name = null;
			try {
				 name = aclEntry.getName();
			} catch (NotesException e) {
				logger.severe("Can't get name of ACL entry " + aclEntry + " [" + e + "]");
				return false;
			}
			boolean isStandardACLMember = false;
			for (int i=0; i<standardACLMembers.length; i++) {
				if (standardACLMembers[i].equals(name)) {
					isStandardACLMember = true;
					break;
				}
			}
			if (!isStandardACLMember) {
				try {
					acl.removeACLEntry(name);
					logger.info("Removed ACL entry for " + name + " from " + acl);
				} catch (NotesException e) {
					logger.severe("Can't remove ACL entry for " + name + " [" + e + "]");
					return false;				
				}
			}
			
			try {
				aclEntry = acl.getNextEntry();
			} catch (NotesException e) {
				logger.severe("Can't get next ACL entry from " + aclEntry + " [" + e + "]");
				return false;				 
			}
		}
		
		try {
			acl.save();
		} catch (NotesException e) {
			logger.severe("Can't save changes to ACL in " + db + " [" + e + "]");
			return false;
		}
		return true;
	}
	

	/**
	 * Waits up to {maxWaitTimeMillis} for documents in {docs} to receive at least
	 * one response.  The vector {docs} has Domino documents removed
	 * as they get a response.
	 * 
	 * When a document gets a response, {docResponseHandler.documentGotResponse} is called.
	 * If {docResponseHandler} is null, no callbacks are made.
	 */
	public static void awaitResponseDocuments(Vector docs, long maxWaitTimeMillis, DocumentResponseHandler docResponseHandler) {
		long endWaitingAt = System.currentTimeMillis() + maxWaitTimeMillis;
		while (docs.size() > 0 && System.currentTimeMillis() < endWaitingAt) {
			ListIterator lit = docs.listIterator();
			while (lit.hasNext()) {
				Document doc = (Document)lit.next();
				if (doc != null) {
    				DocumentCollection dc = null;
    				try {
    					dc = doc.getResponses();
    					if (dc.getCount() > 0) {
    						if (docResponseHandler != null) {
    							docResponseHandler.documentGotResponse(doc);
    						}
    						doc = null;
    					}
    				} catch (NotesException ne) {
    					// Problem getting doc collection, ignore...
    				} finally {
    					safeRecycle(dc);
    				}
				}
				if (doc == null) {
					lit.remove();				
				}
			}
			long sleepFor = endWaitingAt - System.currentTimeMillis();
			if (sleepFor <= 0)
				break;
			if (sleepFor > 5000) 
				sleepFor = 5000;
			try {
				Thread.sleep(sleepFor);
			} catch (InterruptedException ie) {}
		}
	}
    public interface DocumentResponseHandler {
    	public void documentGotResponse(Document doc);
    }	
    
    
    /**
     * Creates a document object from the specified DXL string.
     * The DXL can contain only a string of {item} tags, but it
     * does not have to contain the {document} tags.
     * 
     * @param session Domino session for this thread.
     * @param database Domino database to associate document with when it is created
     * @param itemsOnlyDXL DXL string containing a string of {item} tags.  These tags are stripped out of the DXL and set in the document.
     * 
     * @return The Domino document object.  The caller must recycle() the object.
     * If an error occurs creating the document <code>null</code> is returned.
     */
    public static Document createDocumentFromDXL(Session session, Database database, String itemsOnlyDXL) {
    
		Document tempDoc = null;
		DxlExporter de = null;
		DxlImporter di = null;
		
		try {
			// Create test document to export DXL from.
			tempDoc = database.createDocument();
			de = session.createDxlExporter();
			de.setExitOnFirstFatalError(true);
			String tempDXL = null;
			try {
				tempDXL = de.exportDxl(tempDoc);
			} catch (NotesException e) {
				logger.warning("Error exporting DXL from (" + database + "/" + tempDoc + "), log is: " + de.getLog());
				throw e;
			}
			
			try {
				tempDoc.removePermanently(true);
			} catch (NotesException e) { logger.warning("Error deleting temporary document."); }			
			
			// Now insert the {itemsOnlyDXL} set of items into the
			// DXL and import it.
			
			final String DOC_CLOSE = "</document>";
			int index = tempDXL.indexOf(DOC_CLOSE);
			if (index < 0) {
				throw new Exception("Document tag not found in exported DXL.");
			}
			tempDXL = tempDXL.substring(0, index) + itemsOnlyDXL + "</document>";
	
			di = session.createDxlImporter();
			di.setExitOnFirstFatalError(true);
			di.setAclImportOption(1);
			di.setDesignImportOption(1);
			di.setDocumentImportOption(2);
			
			try {
				di.importDxl(tempDXL, database);
			} catch (NotesException e) {
				logger.warning("Error importing DXL to (" + database + "), log is: " + di.getLog());
				logger.info("DEBUG: DXL was: " + tempDXL);
				throw e;
			}
			if (di.getImportedNoteCount() != 1) {
				throw new Exception("DXL import failed.  Imported note count: " + di.getImportedNoteCount());
			}
			String noteID = di.getFirstImportedNoteID();
	
			return database.getDocumentByID(noteID);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error creating document from DXL", e);
			return null;
		} finally {
			safeRecycle(di);
			safeRecycle(de);
			safeRecycle(tempDoc);
		}	
    }

    


    /**
     * Inserts items from the DXL string to the document.
     * The DXL can contain only a string of {item} tags, but it
     * does not have to contain the {document} tags.  This
     * insert operation works on items.  If an item to insert
     * already exists in the document, it is replaced with
     * the item from the DXL string.
     *
     * @param session Domino session for this thread.
     * @param database Domino database to associate temp document with when it is created to host the DXL
     * @param document Domino document to modify items in
     * @param itemsOnlyDXL DXL string containing a string of {item} tags.  These tags are stripped out of the DXL and set in the document.
     *
     * @return True when items are inserted successfully.
     */
    public static boolean insertItemsFromDXL(Session session, Database database, Document document, String itemsOnlyDXL) {

    	Document tempDoc = null;
    	
    	try {
    		tempDoc = createDocumentFromDXL(session, database, itemsOnlyDXL);
    		if (tempDoc == null) {
    			throw new Exception("Could not create temporary document from DXL.");
    		}
    		
    		tempDoc.copyAllItems(document, true);
    		return true;
    	} catch (Exception e) {
    		logger.log(Level.SEVERE, "Error inserting items into document from DXL", e);
    		return false;
    	} finally {
    		safeRecycle(tempDoc);	
    	}
    }
	
    
    public static boolean insertItemsFromDXL(Session session, Database database, Document document, File itemsOnlyDXLFile) {
    	return insertItemsFromDXL(session, database, document, FileUtils.readFileIntoString(itemsOnlyDXLFile,""));
    }
	
    

	/*********************************************************************
	 * Safe methods for getting item values that check for
	 * NotesException and null values.
	 ********************************************************************/		
	/**
	 * Safely get Vector of item values from a document.
	 */
	public static Vector getItemValueVector(Document doc, String name) {
		Vector value = null;
		try {
			value = doc.getItemValue(name);
		} catch (NotesException e) { logger.log(Level.SEVERE, "getItemValue("+name+")", e); }
		return ((value == null) ? new Vector() : value);
	}

	/**
	 * Safely get Double from a document.
	 */
	public static Double getItemValueDouble(Document doc, String name) {
		double value = 0;
		try {
			value = doc.getItemValueDouble(name);
		} catch (NotesException e) { logger.log(Level.SEVERE, "getItemValueDouble("+name+")", e); }
		return new Double(value);
	}

	
	/**
	 * Safely get String from a document.
	 */	
	public static String getItemValueString(Document doc, String name) {
		String value = null;
		try {
			if (doc != null && name != null) {
    			value = doc.getItemValueString(name);
			}
		} catch (NotesException e) { logger.log(Level.SEVERE, "getItemValueString("+name+")", e); }
		return ((value == null) ? "" : value);
	}

	
	/*********************************************************************
	 * Utility methods.
	 ********************************************************************/
	/**
	 * Provide a string for ACL access level codes.
	 */
	public static String getACLAccessLevelString(int accessLevel) {
		switch (accessLevel) {
		case ACL.LEVEL_NOACCESS: return "NoAccess";
		case ACL.LEVEL_DEPOSITOR: return "Depositor";
		case ACL.LEVEL_READER: return "Reader";
		case ACL.LEVEL_AUTHOR: return "Author";
		case ACL.LEVEL_EDITOR: return "Editor";
		case ACL.LEVEL_DESIGNER: return "Designer";
		case ACL.LEVEL_MANAGER: return "Manager";
		default: return "Unknown ACL access level: " + accessLevel;
		}
	}
	
	/**
	 * Returns iconnote document from a database.  The icon
	 * note contains stuff like the database $FLAGS.
	 * 
	 * @param db Database to get icon note from.
	 * @return The icon note document or null on error.
	 */
	public static Document getIconNote(Database db) {
		NoteCollection nc = null;
		
		try {
			nc = db.createNoteCollection(false);
			nc.setSelectIcon(true);
			nc.buildCollection();
	
			String noteID = nc.getFirstNoteID();
			if (noteID == null || noteID.length() == 0) {
				logger.severe("Could not get icon note ID from database '" + db + "'");
				return null;
			}
			return db.getDocumentByID(noteID);
		} catch (NotesException e) {
			logger.log(Level.SEVERE, "Error getting icon note from database '" + db + "'", e);
			return null;
		} finally {
			safeRecycle(nc);
		}
	}
	
	
	/**
	 * Modifies icon note flags of {db}.
	 * 
	 * @param flagsToAdd Any of these flags already present in the flags are not added.  May be null.
	 * @param flagsToDelete Any of these flags present in the flags are removed.  May be <code>null</code>.
	 * 
	 * @return True for success, false for failure.
	 */
	public static boolean modifyIconNoteFlags(Database db, String flagsToAdd, String flagsToDelete) {
		Document iconNote = null;
		try {
			iconNote = getIconNote(db);
			if (iconNote == null)
				return false;
			String flags = iconNote.getItemValueString("$Flags");
			if (flags == null)
				flags = "";
			String originalFlags = flags;
			
			if (flagsToAdd != null) {
				for (int i=0; i<flagsToAdd.length(); i++) {
					char flag = flagsToAdd.charAt(i);
					if (flags.indexOf(flag) < 0) {
						flags = flags + flag;
					}
				}
			}
			if (flagsToDelete != null) {
				for (int i=0; i<flagsToDelete.length(); i++) {
					char flag = flagsToDelete.charAt(i);
					int index = flags.indexOf(flag);
					if (index >= 0) {
						flags = flags.substring(0, index) + flags.substring(index+1);
					}
				}
			}			
			if (!flags.equals(originalFlags)) {
				logger.info("Database (" + db + ") flags '" + originalFlags + "' -> '" + flags + "'");
				iconNote.replaceItemValue("$Flags", flags);
				iconNote.save();
			}
			
			return true;
		} catch (Exception e) {
			logger.log(Level.WARNING, "Failed to modify icon note flags in " + db, e);
			return false;
		} finally {
			safeRecycle(iconNote);
		}
	}

	
	/**
	 * Enables or disables auto view update in the database.
	 */
	public static boolean setAutoViewUpdates(Database db, boolean enabled) {
		final String CHFLAG_DISABLE_AUTO_VIEW_UPDS = "0";
		return modifyIconNoteFlags(db, (enabled ? "":CHFLAG_DISABLE_AUTO_VIEW_UPDS), (enabled ? CHFLAG_DISABLE_AUTO_VIEW_UPDS:""));
	}

	/**
	 * Returns database language from icon note.  May be null if it was not found.
	 * 
	 * @return Null on error.
	 */
	public static String getDatabaseLanguage(Database db) {
		String temp;
		Document iconNote = null;
		try {
			iconNote = getIconNote(db);
			if (iconNote == null) {
				logger.severe("Cannot get database language, failed to get icon note from database '" + db + "'");
				return null;
			}
			temp = iconNote.getItemValueString("$LANGUAGE");
			return temp;
		} catch (NotesException e) {
			logger.log(Level.SEVERE, "Error getting language of database '" + db + "'", e);
			return null;
		} finally {
			safeRecycle(iconNote);
		}
	}

	
	/**
	 * Returns database languages from icon note.
	 * 
	 * @return Null if icon note could not be accessed.
	 */	
	public static Vector getDatabaseLanguages(Database db) {
		Vector temp;
		Document iconNote = null;
		try {
			iconNote = getIconNote(db);
			if (iconNote == null) {
				logger.severe("Cannot get database language, failed to get icon note from database '" + db + "'");
				return null;
			}
			temp = iconNote.getItemValue("$LANGUAGE");
			return temp;
		} catch (NotesException e) {
			logger.log(Level.SEVERE, "Error getting language of database '" + db + "'", e);
			return null;
		} finally {
			safeRecycle(iconNote);
		}		
	}
	
	
	/**
	 * Uses DominoNative to refresh design of database.
	 */
	public static boolean designRefresh(String dbname) {
		logger.info("Refreshing design of database '"+dbname+"'...");
		boolean result = (new DominoNative().designRefresh(logger, dbname));
		if (result) {
			logger.info("Design refresh of database '"+dbname+"' succeeded");
		} else {
			logger.severe("Design refresh of database '"+dbname+"' failed!");
		}
		return result;
	}
	

	/**
	 * Run updall on {dbname}, or on all databases if it is null.
	 * 
	 * @return Exit status of updall.
	 */
	public static int updallDatabase(Session session, String dbname, Vector additionalArgs, String logPrefix) {
		String oldUNV = null;
		try {
			oldUNV = session.getEnvironmentString("Update_No_Views", true);
			session.setEnvironmentVar("Update_No_Views", "0", true);
		} catch (NotesException e) {
			logger.warning("Couldn't get/set Domino env vars: " + e);
		}
		Vector args = new Vector();
		args.add("/usr/bin/env");
		args.add("/opt/ibm/lotus/bin/updall");
		if (dbname != null) {
			args.add(dbname);
		}
		args.addAll(additionalArgs);
		ExternalProcess updall = new ExternalProcess(args);
		updall.setLogPrefix(logPrefix);
		updall.setOutputLogging(true,true);
		updall.setOutputLogger(logger);
		logger.info(logPrefix + ": Running updall on " + ((dbname == null ? "all databases" : dbname)));
		updall.run();
		
		try {
			if (oldUNV != null) {
				session.setEnvironmentVar("Update_No_Views", oldUNV, true);
			}
		} catch (NotesException e) {
			logger.warning("Couldn't get/set Domino env vars: " + e);
		}
		return updall.getExitStatus();		
	}
	
	
	/**
	 * Returns Database object for the template database specified by
	 * the template name, or null if not found.
	 * 
	 * @param templateName the template name (the string returned by Database.getTemplateName())
	 * @return Database object for templateName, or null.  The Database object must be recycled.
	 */
	public static Database findTemplate(DbDirectory dbDirectory, String templateName) {
		Database db;
		
		if (templateName == null || templateName.length() == 0)
			return null;
		if (dbDirectory == null) {
			logger.severe("dbDirectory == null!");
			return null;
		}
		
		try {
			boolean first = true;
			while (true) {
				if (first) {
					db = dbDirectory.getFirstDatabase(1248);
				} else {
					db = dbDirectory.getNextDatabase();
				}
				first = false;
				if (db == null) {
					logger.info("Could not find template database for ''");
					return null;
				}
				if (templateName.equals(db.getTemplateName())) {
					break;
				}
				safeRecycle(db);
			}
			return db;
		} catch (NotesException e) {
			logger.log(Level.SEVERE, "Error finding template", e);
			return null;
		}
	}	
	
	
	/**
	 * Replaces the design in the database with the design from a template of the same
	 * name, if the current database language is not set to {language}.
	 * 
	 * @param language The desired language. 
	 * 
	 * @return True on success (or if nothing needed to change), False on failure.
	 */
	public static boolean replaceDesignForLanguage(lotus.domino.DbDirectory dbDirectory, String dbPath, String language) {

		Database theDB = null;
		Database templateDB = null;
		boolean result = false;
		
		try {
			theDB = dbDirectory.openDatabase(dbPath);
			if (theDB == null) {
				throw new Exception("Cannot open " + dbPath);
			}
			String theDBLanguage = getDatabaseLanguage(theDB);
			
			if (language.equals(theDBLanguage)) {
				result = true;
			} else {
				logger.info("Changing database language of " + dbPath + " to " + language + " ...");
				
				// Which design template do we use?
				String designTemplateName = theDB.getDesignTemplateName();
				templateDB = findTemplate(dbDirectory, designTemplateName);
				if (templateDB == null) {
					throw new Exception("Failed to find template (" + designTemplateName + ") for " + dbPath);
				}
				if (!templateDB.open()) {
					throw new Exception("Failed to open template " + templateDB);
				}
				
				// Check for the source template supporting our language of interest.
				Vector availableLanguages = getDatabaseLanguages(templateDB);
				if (availableLanguages == null) {
					throw new Exception("Failed to get languages of template " + templateDB);					
				}
				if (!availableLanguages.contains(language)) {
					throw new Exception("Language (" + language + ") unavailable in template '" + templateDB + "' (available: " + Convert.vectorToString(availableLanguages) + ")");
				}
				
				DominoNative nd = new DominoNative();
				result = nd.designReplaceExtended(logger, templateDB.getFilePath(), dbPath, true, true, false, language, false, false, false);
				if (!result) {
					throw new Exception("Error replacing design in " + dbPath);
					
				}
				logger.info("Changed language of database " + dbPath + " to "+language);
				result = true;
			}
		} catch (Exception e) {
			logger.warning("" + e + ", language may not be correct ("+language+") for " + dbPath + "!");
			result = false;
			
		} finally {
			safeRecycle(templateDB);
			safeRecycle(theDB);
		}
		return result;
	}
	
	/**
	 * Runs external /opt/ibm/lotus/bin/convert to replace design 
	 * 
	 * @return True on success, false on failure.
	 */
	private static boolean runConvertToReplaceDesign(String template, String database, String languageCode) {
		Vector args = new Vector();
		args.add("/opt/ibm/lotus/bin/convert");
		args.add("-g\""+LanguageCodeMapping.getLanguageFeatureName(languageCode)+"\"");
		args.add(database);
		args.add("*");
		args.add(template);
		ExternalProcess ep = new ExternalProcess(args);
		ep.setOutputLogging(true, true);
		ep.setOutputLogger(logger);
		logger.info("Running: "+Convert.vectorToString(args));
		ep.run();
		return (ep.getExitStatus() == 0);
	}
	
	
	/**
	 * Utility method to clone the entire design of one database
	 * to another database.
	 * 
	 * @param pathFrom Path to db to copy design from
	 * @param pathTo Path to db to copy design to
	 */
	public static boolean cloneDesignOfDatabase(lotus.domino.DbDirectory dbDirectory, String pathFrom, String pathTo) {
		return cloneDesignOfDatabase(dbDirectory, new File(pathFrom), new File(pathTo));
	}	
	public static boolean cloneDesignOfDatabase(lotus.domino.DbDirectory dbDirectory, File fileFrom, File fileTo) {
		Database dbFrom = null;
		Database dbTo = null;
		try {
			dbFrom = dbDirectory.openDatabase(fileFrom.getPath());
			dbTo = dbDirectory.openDatabase(fileTo.getPath());
			return cloneDesignOfDatabase(dbFrom, dbTo);
		} catch (NotesException e) {
			logger.log(Level.SEVERE, "Error cloning design from '"+fileFrom+"' to '"+fileTo+"'", e);
			return false;
		} finally {
			safeRecycle(dbTo);
			safeRecycle(dbFrom);
		}
	}
	public static boolean cloneDesignOfDatabase(Database dbFrom, Database dbTo) {
		NoteCollection ncTo = null;
		NoteCollection ncFrom = null;
		ObjectFilter filter = new ObjectFilter() {
			public Object filter(Object obj) {
				if (obj == null)
					return null;
				
				/*
				 * Strip $Class items from copied notes.
				 */
				Document doc = (Document)obj;
				try {
					String value = doc.getItemValueString("$Class");
					if (value != null && value.length() > 0) {
						logger.info("DEBUG: Removing $Class("+value+") from document");
						doc.replaceItemValue("$Class",null);
						doc.save();
					}
				} catch (NotesException e) {
					logger.log(Level.SEVERE, "cloneDesignOfDatabase.filter", e);
				}
				
				return doc;
			}			
		};
		try {
			logger.info("Cloning design from '"+dbFrom+"' to '"+dbTo+"'...");
			
			ncTo = dbTo.createNoteCollection(false);
			ncTo.selectAllDesignElements(true);
			ncTo.setSelectIcon(false);
			ncTo.buildCollection();
			if (removeNotesInCollection(dbTo, ncTo)) {
				ncFrom = dbFrom.createNoteCollection(false);
				ncFrom.selectAllDesignElements(true);
				ncFrom.setSelectIcon(false);
				ncFrom.buildCollection();
				if (copyNotesInCollection(dbFrom, ncFrom, dbTo, filter)) {
					logger.info("Cloned design from '"+dbFrom+"' to '"+dbTo+"'");
					return true;
				}
			}
		} catch (NotesException e) {
			logger.log(Level.SEVERE,"Error cloning design from '"+dbFrom+"' to '"+dbTo+"'", e);
		} finally {
			safeRecycle(ncFrom);
			safeRecycle(ncTo);
		}
		
		logger.info("Failed to clone design from '"+dbFrom+"' to '"+dbTo+"'");
		return false;
	}
	
	
	public static boolean removeNotesInCollection(Database db, NoteCollection nc) {
		int numRemoved = 0;
		Document doc = null;
		try {
			logger.info("Removing collection of notes from '"+db+"'");
			
			Iterator it = iterator(nc);
			while (it.hasNext()) {
				String noteID = (String)it.next();
				doc = db.getDocumentByID(noteID);
				if (doc == null) {
					continue;
				}
				doc.removePermanently(true);
				safeRecycle(doc);
				doc = null;
				numRemoved++;
			}
			logger.info("Removed "+Convert.numberOf("note",numRemoved)+" from '"+db+"'");
			return true;
		} catch (NotesException e) {
			logger.log(Level.SEVERE, "Error deleting notes from '"+db+"'", e);
		} finally {
			safeRecycle(doc);
		}
		logger.info("Failed to remove all notes from collection, removed "+Convert.numberOf("note",numRemoved)+" from '"+db+"'");
		return false;
	}
	
	
	public static boolean copyNotesInCollection(Database dbFrom, NoteCollection nc, Database dbTo, ObjectFilter filter) {
		int numCopied = 0;
		Document docFrom = null;
		Document docToCopy = null;
		Document docTo = null;
		try {
			logger.info("Copying collection of notes from '"+dbFrom+"' to '"+dbTo+"'...");
			Iterator it = iterator(nc);
			while (it.hasNext()) {
				String noteID = (String)it.next();
				docFrom = dbFrom.getDocumentByID(noteID);
				if (docFrom == null)
					continue;
				if (filter == null) {
					docToCopy = docFrom;
				} else {
					docToCopy = (Document)filter.filter(docFrom);
				}
				if (docToCopy != null) {
					docTo = docToCopy.copyToDatabase(dbTo);
					numCopied++;
				}
				if (true) {
					safeRecycle(docFrom);
					if (docToCopy != docFrom)
						safeRecycle(docToCopy);
				}
				docFrom = null;
				docToCopy = null;
				if (true) {
					safeRecycle(docTo);
				}
				docTo = null;
			}
			logger.info("Copied "+Convert.numberOf("note",numCopied)+" from '"+dbFrom+"' to '"+dbTo+"'");
			return true;
		} catch (NotesException e) {
			logger.log(Level.SEVERE, "Error copying notes from '"+dbFrom+"' to '"+dbTo+"'");
		} finally {
			safeRecycle(docFrom);
			safeRecycle(docTo);
		}
		logger.info("Failed to copy all notes in collection, copied "+Convert.numberOf("note",numCopied)+" from '"+dbFrom+"' to '"+dbTo+"'");		
		return false;
	}
	
	
	/**
	 * Collects all note IDs of the collection and returns
	 * an iterator over them.
	 */
	public static Iterator iterator(NoteCollection nc) throws NotesException {
		Vector ids = new Vector();
		String noteID = nc.getFirstNoteID();
		while (noteID != null && noteID.length() > 0) {
			ids.add(noteID);
			noteID = nc.getNextNoteID(noteID);
		}
		return ids.iterator();
	}
	
	
    public static int serviceDomino(String logPrefix, String command) {
		ExternalProcess ep = new ExternalProcess(new String[] {"sudo","/sbin/service","domino",command});
		ep.setLogPrefix(logPrefix);
		ep.setOutputLogging(true,true);
		ep.setOutputLogger(logger);
		logger.info(logPrefix + ": Running 'service domino " + command + "'");
		ep.run();
		return ep.getExitStatus();    	    
    }


    public static Properties getNotesIniProps() {
    	Properties props = new Properties();
    	
    	final String iNotesIniPath = "/local/notesdata/notes.ini";
    	Vector lines = FileUtils.readFileIntoVector(new File(iNotesIniPath));
    	Iterator it = lines.iterator();
    	while (it.hasNext()) {
    		String line = (String)it.next();
    		int sep = line.indexOf('=');
    		if (sep < 0)
    			continue;
    		String name = line.substring(0,sep).trim();
    		String value = line.substring(sep+1).trim();
    		props.setProperty(name,value);
    	}

    	return props;
    }


    /**
     * Returns a DominoServerInfo object filled in from parts of 
     * notes.ini like Domain, Admin, and ServerName.
     * 
     * Server certifier info and admin certifier info are null
     * in the returned object.
     */
    public static DominoServerInfo getServerInfoFromDominoEnv() {
    	// Load the variables from the server's notes.ini file.
    	Properties notesini = getNotesIniProps();
    	
    	String domainEnv = notesini.getProperty("Domain", "");
    	String serverEnv = notesini.getProperty("ServerName", "");
    	String adminEnv = notesini.getProperty("Admin", "");
    	
        DominoName dominoServerName = new DominoName(serverEnv);	        
        DominoName dominoAdminName = new DominoName(adminEnv);

        // Create the new ServerInfo object with new names.	 
    	DominoServerInfo dsi = new DominoServerInfo(null /* certifier */, dominoServerName, domainEnv, null /* certPassword */);
    	dsi.setAdminUserInfo(new DominoUserInfo(dominoAdminName.getCommonName(), null));
    	return dsi;    	
    }

    
    /**
     * Reads the ServerName from notes.ini and returns it as a DominoName.
     */
    public static DominoName getServerNameFromDominoEnv() {
    	Properties notesini = getNotesIniProps();
    	String serverEnv = notesini.getProperty("ServerName", "");
        DominoName dominoServerName = new DominoName(serverEnv);
    	return dominoServerName;
    }
    
    /**
     * Returns the name of the Admin Server for the specified database.
     * 
     * @return The Admin Server name of <code>{db}</code>.
     * If it cannot be determined for some reason, <code>null</code> is returned.
     */
    public static DominoName getAdminServerName(Database db) {
    	if (db == null)
    		return null;
    	ACL acl = null;
    	ACLEntry aclEntry = null;
    	
    	try {
    		acl = db.getACL();
    		aclEntry = acl.getFirstEntry();
    		while (aclEntry != null) {
    			if (aclEntry.isAdminServer()) {
    				return new DominoName(aclEntry.getName());
    			}
    			ACLEntry temp = acl.getNextEntry();
    			safeRecycle(aclEntry);
    			aclEntry = temp;
    		}
    		return null;
    	} catch (NotesException e) {
     		logger.log(Level.SEVERE, "Could not get Admin Server name", e);
    		return null;
    	} finally {
    		safeRecycle(aclEntry);
    		safeRecycle(acl);
    	}
    }

    
    /**
     * Returns true if this server is the Admin Server of <code>{db}</code>.
     * 
     * @return True if this server is the Admin Server of <code>{db}</code>.
     * False may mean that <code>{db}</code> has no Admin Server.
     * False may also mean that something went wrong and the Admin Server
     * could not be determined.
     */
    public static boolean isThisTheAdminServerFor(Database db) {
    	DominoName adminServerName = getAdminServerName(db);
    	if (adminServerName == null)
    		return false;
    	DominoName thisServerName = DominoUtils.getServerNameFromDominoEnv();
    	if (thisServerName == null)
    		return false;
    	return thisServerName.equals(adminServerName);
    }
    
    
    /**
     * Returns true if this server is the first server in the domain.
     * 
     * @return True if this server is the first server in the domain.  False
     * if this is not the first server in the domain, or something went wrong
     * trying to determine the answer.
     */
    public static boolean isThisTheFirstServerInTheDomain() {
    	DominoSession session = new DominoSession(new DominoUserInfo(), DominoSession.COMMON_ACTION_OPEN_NAMES_DB);
    	if (!session.init()) {
    		logger.severe("Error initializing DominoSession");
    		return false;
    	}
    	
    	boolean answer = session.isThisTheFirstServerInTheDomain();
    	session.term();
    	return answer;
    }
    
    
    /**
     * Returns true iff all item values of {doc} match all the 
     * String item names and values in {items}.
     * 
     * @return True iff all item values of {doc} match all the String item names and values in {items}.
     */
    public static boolean documentMatches(Document doc, HashMap items) {
    	Iterator it = items.keySet().iterator();
    	while (it.hasNext()) {
    		try {
	    		String itemName = (String)it.next();
	    		String matchValue = (String)items.get(itemName);
	    		String itemValue = doc.getItemValueString(itemName);
	    		if (!(matchValue.equals(itemValue))) {
	    			return false;
	    		}
    		} catch (NotesException e) {
    			logger.severe("Error testing document match: " + e);
    			return false;
    		}
    	}
    	return true;
    }


    /**
     * Sequentially searches a view from the first to the last
     * document using {filter.filter}, until {filter.filter} returns
     * a non-null value for a document.
     * 
     * @return The first document for which {filter.filter} returns a non-null
     * value, or <code>null</code> if there is none.
     */
    public static Document searchDatabase(Database db, String viewName, ObjectFilter filter) throws NotesException {
		View view = null;
		Document doc = null;
		
		Vector recycle = new Vector();
		
		try {        		
			view = db.getView(viewName);
			while (true) {
				if (doc == null) {
					doc = view.getFirstDocument();
				} else {
					recycle.add(doc);
					doc = view.getNextDocument(doc);
				}
				if (doc == null)
					return null;
				Object obj = filter.filter(doc);
				if (obj != null) {
					Document returnDoc = doc;
					doc = null;
					return returnDoc;
				}
			}
		} finally {
			db.recycle(recycle);
			safeRecycle(doc);
			safeRecycle(view);
		}
    }
    

    /**
     * Sequentially searches view {viewName} from the first to the last
     * document.  If the all the items and values in {items} match
     * the first document found, a reference to that document is returned.
     * 
     * @return The first document in the view that matches {items}, or <code>null</code> if no match is found.
     */
    public static Document searchDatabase(Database db, String viewName, final HashMap items) throws NotesException {
		ObjectFilter filter = new ObjectFilter() {
			public Object filter(Object obj) {
				Document doc = (Document)obj;
				if (documentMatches(doc, items)) {
					return "match";
				}
				return null;
			}
		};
		return searchDatabase(db, viewName, filter);
    }
    
    
    public static void dump(ACL acl, PrintStream out) {
    	ACLEntry aclEntry = null;
    	try {
    		aclEntry = acl.getFirstEntry();
    	} catch (NotesException e) {
    		out.println("Can't get first entry from ACL [" + e + "]");
    		return;
    	}
    	
    	while (aclEntry != null) {
    		String name = null;
    		String level = null;
    		try {
    			 name = aclEntry.getName();
    		} catch (NotesException e) {
    			out.println("Can't get name of ACL entry " + aclEntry + "[" + e + "]");
    			return;
    		}
    		try {
    			 level = getACLAccessLevelString(aclEntry.getLevel());
    		} catch (NotesException e) {
    			out.println("Can't get level of ACL entry " + aclEntry + "[" + e + "]");
    			return;
    		}
    		out.println("  " + name + " " + level);
    		
    		try {
    			aclEntry = acl.getNextEntry();
    		} catch (NotesException e) {
    			out.println("Can't get next ACL entry from " + aclEntry + "[" + e + "]");
    			return;
    		}
    	}
    }
    

    /**
     * Sequentially searches a note collection from the first to the last
     * note using {filter.filter}, until {filter.filter} returns
     * a non-null value for a document.
     * 
     * @return The first document for which {filter.filter} returns a non-null
     * value, or <code>null</code> if there is none.
     */
    public static Document searchDatabase(Database db, NoteCollection nc, ObjectFilter filter) throws NotesException {
		Document doc = null;
		String noteID;
		
		Vector recycle = new Vector();
		
		try {        		
			Iterator it = iterator(nc);
			while (it.hasNext()) {
				if (doc != null) {
					recycle.add(doc);
				}
				noteID = (String)it.next();
				doc = db.getDocumentByID(noteID);
				Object obj = filter.filter(doc);
				if (obj != null) {
					Document returnDoc = doc;
					doc = null;
					return returnDoc;
				}
			}
			return null;
		} finally {
			db.recycle(recycle);
			safeRecycle(doc);
		}
    }
    

    /**
     * Sequentially searches a note collection from the first to the last
     * document.  If the all the items and values in {items} match
     * the first document found, a reference to that document is returned.
     * 
     * @return The first document in the note collection that matches {items}, or <code>null</code> if no match is found.
     */
    public static Document searchDatabase(Database db, NoteCollection nc, final HashMap items) throws NotesException {
		ObjectFilter filter = new ObjectFilter() {
			public Object filter(Object obj) {
				Document doc = (Document)obj;
				if (documentMatches(doc, items)) {
					return "match";
				}
				return null;
			}
		};
		return searchDatabase(db, nc, filter);
    }

    
    /**
     * Finds the first misc format note in {db} with a $TITLE item value
     * matching {fileResourceName}.  The returned document must be recycled by
     * the caller.
     * 
     * @return First document matching {fileResourceName}, or <code>null</code>.
     */
    public static Document findFileResource(Database db, String fileResourceName) {
    	NoteCollection nc = null;
    	try {
    		nc = db.createNoteCollection(false);
    		nc.setSelectMiscFormatElements(true);
    		nc.buildCollection();
    		
    		HashMap items = new HashMap();
    		items.put("$TITLE",fileResourceName);
    		return searchDatabase(db, nc, items);
    		
    	} catch (NotesException e) {
    		logger.log(Level.SEVERE, "Exception", e);
    		return null;
    	} finally {
    		safeRecycle(nc);
    	}
    }
    
    
    /**
     * Exports a file resource to {exportFile}.
     */
    public static boolean exportFileResource(Session session, Database db, String fileResourceName, final File exportFile) {
    	final String logPrefix = "DominoUtils.exportFileResource: ";
    	Document doc = null;
    	try {
			doc = findFileResource(db, fileResourceName);
			if (doc == null) {
				logger.info(logPrefix + "File resource '"+fileResourceName+"' not found in " + db);
				return false;
			}
			
			DominoDXLProcessor dxp = new DominoDXLProcessor(session) {
				@Override
				protected Object processDXL(String dxl) throws NotesException {
					int[] offsets = new int[4];
					if (!locateTagPairInDXL(dxl, "filedata", 0, offsets)) {
						return null;
					}
					
					String fileBase64 = dxl.substring(offsets[1]+1, offsets[2]);
					fileBase64 = fileBase64.replaceAll("\n","");
					byte[] fileData = Base64Utils.decodeToBytes(fileBase64);
					
					FileOutputStream fos = null;
					try {
						fos = new FileOutputStream(exportFile);
						fos.write(fileData);						
					} catch (IOException ioe) {
						logger.log(Level.SEVERE, "Exception writing " + exportFile, ioe);
					} finally {
						if (fos != null) {
							try {
								fos.close();
							} catch (Exception e) {}
						}
					}
					return null;
				}
			};
			dxp.setExitOnFirstFatalError(true);
			dxp.process(doc, db);

			return true;
			
    	} catch (NotesException e) {
    		logger.log(Level.SEVERE, logPrefix + "Exception", e);
    		return false;
    	} finally {
    		safeRecycle(doc);
    	}
    }

    
    /**
     * Replaces one or more file resources in notes.  The
     * search for the resource is done using a string match
     * against the $TITLE item in the notes.
     * 
     * @param nameToFileMap Maps String $TITLE to File for the new file data.
     */
    public static boolean replaceFileResources(Session session, Database db, HashMap nameToFileMap) {
    	final String logPrefix = "DominoUtils.replaceFileResources: ";
    	NoteCollection nc = null;
    	Document doc = null;
    	boolean allSucceeded = true;
    	try {
    		nc = db.createNoteCollection(false);
    		nc.setSelectMiscFormatElements(true);
    		nc.buildCollection();
    		
    		Iterator it = iterator(nc);
    		while (it.hasNext()) {
    			String noteID = (String)it.next();
    			doc = db.getDocumentByID(noteID);
    			if (doc == null)
    				continue;
    			
    			String fileResourceName = doc.getItemValueString("$TITLE");
    			File newFile = (File)nameToFileMap.get(fileResourceName);
    			if (newFile != null) {
    				logger.info(logPrefix + "Replacing resource '"+fileResourceName+"' in " + db + " with " + newFile);
    				if (!replaceFileResource(session, db, doc, newFile)) {
    					allSucceeded = false;
    				}
    			}
    			
    			safeRecycle(doc);
    			doc = null;
    		}
    		
    		return allSucceeded;
    	} catch (NotesException e) {
    		logger.log(Level.SEVERE, logPrefix + "Exception", e);
    		return false;
    	} finally {
    		safeRecycle(doc);
    		safeRecycle(nc);
    	}
    }
    
    
    /**
     * Replaces the contents of a file resource in {db}
     * with the specified {newFile}, and sets the note
     * modification date to "now."
     */
    public static boolean replaceFileResource(Session session, Database db, String fileResourceName, File newFile) {
    	final String logPrefix = "DominoUtils.replaceFileResource: ";
    	Document doc = null;
    	
    	try {
			doc = findFileResource(db, fileResourceName);
			if (doc == null) {
				logger.info(logPrefix + "File resource '"+fileResourceName+"' not found in " + db);
				return false;
			}
			return replaceFileResource(session, db, doc, newFile);
    	} finally {
    		safeRecycle(doc);
    	}
    }
    
    
    public static boolean replaceFileResource(Session session, Database db, Document doc, File newFile) {
    	final String logPrefix = "DominoUtils.replaceFileResource: ";
    	try {
			byte[] bytes = FileUtils.readFileIntoByteArray(newFile);
			if (bytes == null) {
				logger.info(logPrefix + "File '" + newFile + "' can't be read");
				return false;
			}
			final String newFiledata = Convert.fold(Base64Utils.encodeToString(bytes), 76);
			
			DominoDXLProcessor dxp = new DominoDXLProcessor(session) {
				@Override
				protected Object processDXL(String dxl) throws NotesException {
				
					// Replace filedata with the specified newFiledata.
					int[] filedataOffsets = new int[4];
	    			if (!locateTagPairInDXL(dxl, "filedata", 0, filedataOffsets)) {
	    				return null;
	    			}
	    			StringBuilder sb = new StringBuilder(dxl.length()+newFiledata.length());
					sb.append(dxl.substring(0, filedataOffsets[1]+1));
					sb.append(newFiledata);
					sb.append(dxl.substring(filedataOffsets[2]));
					dxl = sb.toString();
					
					// Then set the <modified><datetime> value to now.
					int[] modifiedOffsets = new int[4];
					if (locateTagPairInDXL(dxl, "modified", 0, modifiedOffsets)) {
						int[] datetimeOffsets = new int[4];
						if (locateTagPairInDXL(dxl, "datetime", modifiedOffsets[1], datetimeOffsets)) {
							if (datetimeOffsets[2] < modifiedOffsets[2]) {
								sb = new StringBuilder(dxl.length());
								sb.append(dxl.substring(0, datetimeOffsets[1]+1));
								sb.append(Convert.nowToISO8601());
								sb.append(dxl.substring(datetimeOffsets[2]));
								dxl = sb.toString();
							}
						}
					}
					
	    			return dxl;
				}
			};
			dxp.setExitOnFirstFatalError(true);
			dxp.setDesignImportOption(6);
			dxp.process(doc, db);
			return true;
    	} catch (NotesException e) {
    		logger.log(Level.SEVERE, logPrefix + "Exception", e);
    		return false;
    	}
    }
    
    
    /**
     * Returns an DXL picture element for storing JPEG and
     * and GIF images in a Domino note.
     * @param imageFile 
     */
    public static String imageToDXL(File imageFile) {
    	if (imageFile == null || !(imageFile.exists())) {
    		return null;
    	}
    	String filename = imageFile.getName().toLowerCase();
    	boolean isGIF = filename.endsWith(".gif");
    	boolean isJPEG = filename.endsWith(".jpg") || filename.endsWith(".jpeg");
    	if (!(isGIF || isJPEG)) {
    		return null;
    	}
     	try {
    		BufferedImage image = ImageIO.read(imageFile);
    		byte[] bytes = FileUtils.readFileIntoByteArray(imageFile);
    		if (bytes == null) {
    			throw new IOException("Could not read the file");
    		}
    		String base64 = Base64Utils.encodeToString(bytes);
    		base64 = Convert.fold(base64,76);
    		
    		String lineSep = System.getProperty("line.separator","\n");
    		
    		StringBuilder sb = new StringBuilder(base64.length()+100);
    		sb.append("<picture width='"+image.getWidth()+"px' height='"+image.getHeight()+"px'>");
    		if (isGIF) { sb.append("<gif>"); }
    		if (isJPEG) { sb.append("<jpeg>"); }
    		sb.append(lineSep);
    		sb.append(base64);
    		if (isGIF) { sb.append("</gif>"); }
    		if (isJPEG) { sb.append("</jpeg>"); }
    		sb.append("</picture>");
    		sb.append(lineSep);
    		
    		return sb.toString();
    		
    	} catch (IOException e) {
    		logger.log(Level.SEVERE, "Error converting image file to DXL: " + imageFile, e);
    		return null;
    	}
    }

    
    /**
     * Locates a Tag Pair in the DXL string which is guaranteed not
     * to be self-closing (otherwise searching for the end slash of a self
     * closing tag could lead to a false match).
     * 
     * @param dxl The DXL string.
     * @param tagName The XML tag name to locate.
     * @param startOffset Offset in {dxl} at which to start searching.
     * 
     * @return A conveniently parsed set of offsets that looks like:
     *   offsets[0] - start of "<tag [attrs]>"
     *   offsets[1] - end of "<tag [attrs]>"
     *   offsets[2] - start of "</tag>"
     *   offsets[3] - end of "</tag>"
     * Array is size 4 for consistency with initialized arrays.
     */
    public static int[] locateTagPairInDXL(String dxl, String tagName, int startOffset) {
    	int[] offsets = new int[4];
    	locateTagPairInDXL(dxl, tagName, startOffset, offsets);
    	return offsets;
    }
    public static boolean locateTagPairInDXL(String dxl, String tagName, int startOffset, int[] offsets) {
		int startOfStartTag = dxl.indexOf("<"+tagName, startOffset);
		int endOfStartTag = -1;
		int startOfEndTag = -1;
		int endOfEndTag = -1;
		
		if (startOfStartTag >= 0) {
			endOfStartTag = dxl.indexOf('>', startOfStartTag);
			if (endOfStartTag >= 0) {
    			startOfEndTag = dxl.indexOf("</"+tagName,endOfStartTag);
    			if (startOfEndTag >= 0) {
    				endOfEndTag = dxl.indexOf('>', startOfEndTag);
    			}
			}
		}
		offsets[0] = startOfStartTag;
		offsets[1] = endOfStartTag;
		offsets[2] = startOfEndTag;
		offsets[3] = endOfEndTag;
		
		return (offsets[0] >= 0 && offsets[1] >= 0 && offsets[2] >= 0 && offsets[3] >= 0);
    }
    
    
    /**
     * Extract the 32-digit UNID from the end of a Domino
     * notes document link, for example, from:
     * notes://server.example/&lt;32 hex digits&gt;?OpenDocument
     * 
     * Anything following a '?' is ignored.
     * 
     * @return the 32-char UNID, or <code>null</code> if the last 32
     * characters are not all hex digits.
     */
    public static String getUNIDFromURL(String notesURL) {
    	
    	// Get rid of anything following a ?, if it exists.
    	int index = notesURL.indexOf('?');
    	if (index >= 0) {
    		notesURL = notesURL.substring(0,index);
    	}
   
    	if (notesURL.length() < 32)
    		return null;
    	String unid = notesURL.substring(notesURL.length()-32);
    	for (int i=0; i<unid.length(); i++) {
    		switch (unid.charAt(i)) {
    		case '0':  case '1':  case '2':  case '3':  case '4':
    		case '5':  case '6':  case '7':  case '8':  case '9':
    		case 'A':  case 'B':  case 'C':  case 'D':  case 'E':  case 'F':
    		case 'a':  case 'b':  case 'c':  case 'd':  case 'e':  case 'f':
    			break;
    		default:
    			return null;    			
    		}
    	}
    	return unid;
    }
    

}
