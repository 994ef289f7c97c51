package com.zentatec.domino;

import java.util.HashMap;
import java.util.logging.Logger;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.NotesException;

/**
 * Maintains an in-memory cache of forms, to prevent duplicating
 * entries in a database.
 */
public class FormCache
{
	private static Logger logger = Logger.getLogger("com.zentatec.domino.FormCache");

	private String formName = "";
	private String[] keyFieldNames = new String[0];
	private HashMap hashcodes = new HashMap();
	/**
	 * Every map value is this one marker, and lookups compare against it by identity.
	 */
	private Object HashcodeExists = new Object();


	/**
	 * Construct a FormCache for the given form and key field names.
	 * The form name and key field names are case-sensitive,
	 * as they are passed directly to Domino.
	 *
	 * @param formName the Domino form name
	 * @param keyFieldNames the fields in the form
	 */
	public FormCache(String formName, String[] keyFieldNames)
	{
		this.formName = formName;
		this.keyFieldNames = keyFieldNames;
	}



	/**
	 * Determines what forms exist in the given database and caches
	 * them for this FormCache's form.
	 * @param database the database to scan
	 * @throws NotesException for Domino errors
	 */
	public void addExistingForms(Database database)
			throws NotesException
	{
		logger.info("Caching forms (" + formName + ")");
		int docsExamined = 0;
		int formsSeen = 0;
		int oldSize = hashcodes.size();
		DocumentCollection dc = database.getAllDocuments();
		Document doc = null;
		try
		{
			doc = dc.getFirstDocument();
			while (doc != null)
			{
				docsExamined++;
				if (doc.isValid() && formName.equals(doc.getItemValueString("Form")))
				{
					formsSeen++;
					addNewForm(doc);
				}
				// The next document is fetched before the current one is recycled, because the
				// collection steps on from the current document.
				Document temp = doc;
				doc = dc.getNextDocument();
				DominoUtils.safeRecycle(temp);
			}
		}
		finally
		{
			if (doc != null)
			{
				DominoUtils.safeRecycle(doc);
			}
			try
			{
				dc.recycle();
			}
			catch (NotesException e)
			{
				// the collection is released as far as Domino allows
			}
		}
		// Counts only new distinct keys, so duplicates and all-null keys add nothing.
		int formsAdded = hashcodes.size() - oldSize;
		logger.info("Cached forms ("+formName+"), docsExamined: "+docsExamined+", formsSeen: "+formsSeen+", formsAdded: "+formsAdded);
	}


	/**
	 * @param keyFields the values of the fields in the key field array
	 * @return whether a form already exists with the given key fields
	 */
	public boolean isFormPresent(String[] keyFields)
	{
		String key = computeKey(keyFields);
		// The whole joined key string is kept, so only equal keys count as present.
		return hashcodes.get(key) == HashcodeExists;
	}


	/**
	 * Adds a new form to the cache.
	 * @param keyFields the values of the fields in the key field array
	 */
	public void addNewForm(String[] keyFields)
	{
		boolean hasOne = false;

		for (int i=0; i < keyFields.length; i++)
		{
			if (keyFields[i] != null)
			{
				hasOne = true;
				break;
			}
		}

		// Keys whose values are all null, or an empty array, are never cached.
		if (hasOne)
		{
			String key = computeKey(keyFields);
			hashcodes.put(key, HashcodeExists);
		}
	}


	/**
	 * Adds a new document to the cache.
	 * @param document the document to add
	 */
	public void addNewForm(Document document)
			throws NotesException
	{
		String[] keyFields = new String[keyFieldNames.length];
		for (int i=0; i < keyFieldNames.length; i++)
		{
			// Values follow keyFieldNames order, which callers of isFormPresent must match.
			keyFields[i] = document.getItemValueString(keyFieldNames[i]);
		}
		addNewForm(keyFields);
	}


	/**
	 * Computes a hashcode based on the given key field values.
	 * @param keyFields the key field values
	 * @return a hashcode based on the given key field values
	 */
	private Integer computeHashcode(String[] keyFields)
	{
		return new Integer(computeKey(keyFields).hashCode());
	}


	/**
	 * Joins the given key field values into a single key string.
	 * @param keyFields the key field values
	 * @return a string that differs for different key field values
	 */
	private String computeKey(String[] keyFields)
	{
		StringBuilder sb = new StringBuilder(1000);
		for (int i=0; i < keyFields.length; i++)
		{
			if (keyFields[i] == null)
			{
				sb.append('-');
			}
			else
			{
				sb.append(keyFields[i].length()).append(':').append(keyFields[i]);
			}
			// Each value is prefixed by its length, so values holding the separator stay apart;
			// a null value joins as -, which no prefixed value can produce.
			sb.append('~');
		}
		return sb.toString();
	}

}
