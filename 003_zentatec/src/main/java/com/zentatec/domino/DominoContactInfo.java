/*
 * Holds one contact as a map from item names to values, and turns it into a Person document or
 * into a search for a document that matches it. The constructor presets every known field to an
 * empty string, so all of them take part in hashing, equality, the selection formula and the
 * copied items. The hash is cached until a setter runs, and both the hash and equality ignore
 * Categories, so two contacts that differ only there count as the same. To find an existing copy,
 * getSelectionFormula must run before matchesOmittedFields, because it records which fields the
 * formula left out for that second check.
 */
package com.zentatec.domino;

import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;
import java.util.logging.Logger;

import lotus.domino.Document;
import lotus.domino.Item;
import lotus.domino.NotesException;
import lotus.domino.RichTextItem;

public class DominoContactInfo implements Comparable
{
	private static Logger logger = Logger.getLogger("com.zentatec.domino.DominoContactInfo");
	
	/*   Standard Fields   */
	
	public static final String TitleField = "Title";
	public static final String FirstNameField = "FirstName";
	public static final String MiddleInitialField = "MiddleInitial";
	public static final String LastNameField = "LastName";
	public static final String SuffixField = "Suffix";
	public static final String JobTitleField = "JobTitle";
	public static final String CompanyNameField = "CompanyName";
	public static final String DepartmentField = "Department";
	public static final String AssistantField = "Assistant";
	public static final String OfficeStreetAddressField = "OfficeStreetAddress";
	public static final String OfficeCityField = "OfficeCity";
	public static final String OfficeStateField = "OfficeState";
	public static final String OfficeZIPField = "OfficeZIP";
	public static final String OfficeCountryField = "OfficeCountry";
	public static final String SpouseField = "Spouse";
	public static final String ChildrenField = "Children";
	public static final String StreetAddressField = "StreetAddress";
	public static final String CityField = "City";
	public static final String StateField = "State";
	public static final String ZipField = "Zip";
	public static final String CountryField = "country";
	public static final String ShortNameField = "ShortName";
	public static final String AltFullNameSortField = "AltFullNameSort";
	public static final String CategoriesField = "Categories";
	public static final String CommentField = "Comment";
	
	/*   Auto-Generated Fields   */
	
	public static final String AltFullNameField = "AltFullName";
	public static final String AltFullNameLanguageField = "AltFullNameLanguage";
	public static final String AreaCodeFromLocField = "AreaCodeFromLoc";
	
	/*   Potentially Computed Fields   */
	
	public static final String BusinessAddressField = "BusinessAddress";
	public static final String DocumentAccessField = "DocumentAccess";
	public static final String HomeAddressField = "HomeAddress";
	public static final String InternetAddressField = "InternetAddress";
	public static final String LocationField = "Location";
	
	/*   Telecom Fields   */
	
	public static final String OfficePhoneNumberField = "OfficePhoneNumber";
	public static final String Work2PhoneField = "Work2Phone";
	public static final String Work3PhoneField = "Work3Phone";
	public static final String PhoneNumberField = "PhoneNumber";
	public static final String Home2PhoneField = "Home2Phone";
	public static final String Home3PhoneField = "Home3Phone";
	public static final String OfficeFAXPhoneNumberField = "OfficeFAXPhoneNumber";
	public static final String WorkFax2PhoneField = "WorkFax2Phone";
	public static final String WorkFax3PhoneField = "WorkFax3Phone";
	public static final String HomeFAXPhoneNumberField = "HomeFAXPhoneNumber";
	public static final String CarPhoneField = "CarPhone";
	public static final String CellPhoneNumberField = "CellPhoneNumber";
	public static final String PhoneNumber_6Field = "PhoneNumber_6";
	public static final String AssistantPhoneField = "AssistantPhone";
	public static final String Assistant2PhoneField = "Assistant2Phone";
	public static final String Assistant3PhoneField = "Assistant3Phone";
	public static final String SchoolPhoneField = "SchoolPhone";
	public static final String OtherPhoneField = "OtherPhone";
	public static final String OtherFaxPhoneField = "OtherFaxPhone";
	public static final String ISDNPhoneField = "ISDNPhone";
	
	/*   Internet Fields   */
	
	public static final String Work1EmailField = "Work1Email";
	public static final String Work2EmailField = "Work2Email";
	public static final String Work3EmailField = "Work3Email";
	public static final String HomeEmailField = "HomeEmail";
	public static final String SchoolEmailField = "SchoolEmail";
	public static final String OtherEmailField = "OtherEmail";
	public static final String WebSiteField = "WebSite";
	public static final String Work2URLField = "Work2URL";
	public static final String Work3URLField = "Work3URL";
	public static final String HomeURLField = "HomeURL";
	public static final String SchoolURLField = "SchoolURL";
	public static final String OtherURLField = "OtherURL";
	
	/*   Misc. Fields   */
	
	public static final String BirthdayField = "Birthday";
	public static final String AnniversaryField = "Anniversary";
	public static final String MailAddressField = "MailAddress";
	
	/*   All Fields   */
	
	private static final String[] AllFields = {
		TitleField, FirstNameField, MiddleInitialField, LastNameField, SuffixField,
		JobTitleField, CompanyNameField, DepartmentField, AssistantField,
		OfficeStreetAddressField, OfficeCityField, OfficeStateField, OfficeZIPField,
		OfficeCountryField, SpouseField, ChildrenField, StreetAddressField,
		CityField, StateField, ZipField, CountryField, ShortNameField,
		AltFullNameSortField, CategoriesField, CommentField, AltFullNameField,
		AltFullNameLanguageField, AreaCodeFromLocField, BusinessAddressField,
		DocumentAccessField, HomeAddressField, InternetAddressField, LocationField,
		OfficePhoneNumberField, Work2PhoneField, Work3PhoneField, PhoneNumberField,
		Home2PhoneField, Home3PhoneField, OfficeFAXPhoneNumberField, WorkFax2PhoneField,
		WorkFax3PhoneField, HomeFAXPhoneNumberField, CarPhoneField, CellPhoneNumberField,
		PhoneNumber_6Field, AssistantPhoneField, Assistant2PhoneField, Assistant3PhoneField,
		SchoolPhoneField, OtherPhoneField, OtherFaxPhoneField, ISDNPhoneField,
		Work1EmailField, Work2EmailField, Work3EmailField, HomeEmailField, SchoolEmailField,
		OtherEmailField, WebSiteField, Work2URLField, Work3URLField, HomeURLField,
		SchoolURLField, OtherURLField, BirthdayField, AnniversaryField, MailAddressField
		};

	/**
	 * The email fields, in the order addAllEmails appends them to FullName after the name.
	 */
	private static final String[] AllEmailFields = {
		Work1EmailField, Work2EmailField, Work3EmailField, HomeEmailField, SchoolEmailField, OtherEmailField
		};
	
	/**
	 * Field values keyed by item name. setField(String,String) stores trimmed Strings, and
	 * setField(String,Object) stores any object, such as a Vector for a multi-value item. Both
	 * setters turn null into "", since Properties, being a Hashtable, rejects null values.
	 */
	private Properties p = new Properties();
	/**
	 * Name written to both the From and the Principal items of the created document.
	 */
	private String principal;
	/**
	 * Written to the ZentatecMigrationSource item; it stays empty unless it is set.
	 */
	private String sourceFilename = "";

	public DominoContactInfo(String principal) {
		this.principal = principal;
		for (int i = 0; i < AllFields.length; i++) {
			p.setProperty(AllFields[i], "");
		}
		// Zero means the hash is not computed yet; see hashCode.
		cachedHashCode = 0;
	}
	
	/**
	 * Trimming makes " Ann " and "Ann" give the same contact, hash and formula term. The cache is
	 * cleared because the content changed.
	 */
	public void setField(String fieldName, String value) {
		p.setProperty(fieldName, value == null ? "" : value.trim());
		cachedHashCode = 0;
	}
	
	/**
	 * Stores the object as it is, without trimming. Clearing cachedHashCode makes the next
	 * hashCode recompute from the new content.
	 */
	public void setField(String fieldName, Object value) {
		p.put(fieldName, value == null ? "" : value);
		cachedHashCode = 0;
	}
	
	/**
	 * Reads a value as a String. A String is returned as it is, and a Vector gives its first
	 * element when that element is a String. A missing field, an empty Vector or any other type
	 * gives defaultValue. Example: a Vector ["Red", "Blue"] yields "Red".
	 */
	public String getField(String fieldName, String defaultValue) {
		Object o = p.get(fieldName);
		if (o == null) {
			return defaultValue;
		}
		if (o instanceof String) {
			return (String) o;
		}
		if (o instanceof Vector) {
			Vector v = (Vector) o;
			if (v.size() == 0) {
				return defaultValue;
			}
			o = v.firstElement();
			if (o instanceof String) {
				return (String) o;
			}
		}
		return defaultValue;
	}

	/**
	 * Returns the raw stored object, which may be a Vector, or null for a name that was never set.
	 */
	public Object getField(String fieldName) {
		return p.get(fieldName);
	}

	public String getSourceFilename()
	{
		return sourceFilename;
	}
	
	public void setSourceFilename(String sourceFilename)
	{
		this.sourceFilename = sourceFilename;
	}

	/**
	 * Hashes are compared first because they are cached and unequal hashes prove the contacts
	 * differ. Only on equal hashes are the two maps compared in full. Categories is blanked on
	 * both sides for that comparison and put back afterwards, so both objects are briefly changed
	 * during the call.
	 */
	public boolean isSameContact(DominoContactInfo that) {
		if (this.hashCode() != that.hashCode()) {
			return false;
		}
		// Brute Force is acceptable because there are fast fail cases that avoid it.
		Object c1 = p.get(CategoriesField);
		Object c2 = that.p.get(CategoriesField);
		p.put(CategoriesField, "");
		that.p.put(CategoriesField, "");
		boolean same = p.equals(that.p);
		p.put(CategoriesField, c1);
		that.p.put(CategoriesField, c2);
		return same;
	}
	/**
	 * Cached result of hashCode; 0 means it must be recomputed.
	 */
	private int cachedHashCode = 0;
	
	/**
	 * Hashes the map with Categories set to "" and then restores the old value, so the hash agrees
	 * with isSameContact, which also ignores Categories. A computed 0 is stored as 1, so that 0
	 * keeps meaning "not computed".
	 */
	public int hashCode() {
		if (cachedHashCode == 0) {
			// Categories are ignored when hashing
			Object c = p.get(CategoriesField);
			p.put(CategoriesField, "");
			cachedHashCode = p.hashCode();
			p.put(CategoriesField, c);
			if (cachedHashCode == 0) {
				cachedHashCode = 1;
			}
		}
		return cachedHashCode;
	}
	
	/**
	 * Equal means isSameContact holds, which agrees with hashCode because both ignore Categories.
	 */
	public boolean equals(Object that) {
		if (this == that) {
			return true;
		}
		if (!(that instanceof DominoContactInfo)) {
			return false;
		}
		return isSameContact((DominoContactInfo) that);
	}
	
	/**
	 * Orders by hash alone: the lower hash sorts first and equal hashes give 0. Any two equal
	 * contacts share a hash, so they always compare as 0.
	 */
	public int compareTo(Object that) {
		int hThis = this.hashCode();
		int hThat = that.hashCode();
		if (hThis < hThat) {
			return -1;
		} else if (hThis > hThat) {
			return 1;	
		} else {
			return 0;
		}
	}
	
	/**
	 * Writes this contact into a Notes document that the caller creates and saves. Fixed items are
	 * written first, then every stored field in sorted key order, so a stored field whose name
	 * matches a fixed item replaces that item.
	 */
	public void fillInContactDocument(Document doc) throws NotesException {

		Item item = doc.replaceItemValue("From", principal); // Author
		
		if (item != null)
		{
			// From is flagged as both a names item and a readers item.
			item.setNames(true);
			item.setReaders(true);
		}		
		
		doc.replaceItemValue("Principal", principal);
		doc.replaceItemValue("ZentatecMigrationSource", sourceFilename);
		
        Vector v = new Vector();
        v.add("A");
        v.add("D");
        doc.replaceItemValue("ExcludeFromView", v);

        // FullName becomes multi-valued: the built full name first, followed by each email field
        // that is set, in AllEmailFields order.
        v = new Vector();
        v.add(getFullName());
        addAllEmails(v);
        doc.replaceItemValue("FullName", v);
        
		doc.replaceItemValue("PROTECTFROMARCHIVE", new Integer(1));
		doc.replaceItemValue("$NoPurge", "1");
		doc.replaceItemValue("Encrypt", "");
		doc.replaceItemValue("Sign", "");
		doc.replaceItemValue("Type", "Person");
		doc.replaceItemValue("Form", "Person");
		doc.replaceItemValue("Logo", "");
		doc.replaceItemValue("MailDomain", "");
		doc.replaceItemValue("MailSystem", "1");
		doc.replaceItemValue("Manager", "");
		doc.replaceItemValue("NameDisplayPref", "1");
		doc.replaceItemValue("PhoneFldsDisplayed", "0,6,12,13,3,9,10,4");
		doc.replaceItemValue("EmailFldsDisplayed", "0,1,3,4,0");
		doc.replaceItemValue("URLFldsDisplayed", "0,3");
		doc.replaceItemValue("$V2AttachmentOptions", "0");
		
		// Copy all fields into items, in sorted order
		TreeSet sortedKeys = new TreeSet(p.keySet());
		Iterator it = sortedKeys.iterator();
		String key;
		while (it.hasNext()) {
			key = (String) it.next();
			// Comment is written by appending its text to a newly created rich-text item. Every
			// other key goes through replaceItemValue with the raw object, so a Vector becomes a
			// multi-value item.
			if (key.equals(CommentField)) {
				RichTextItem rti = doc.createRichTextItem(CommentField);
				rti.appendText(p.getProperty(key));
			} else {
				doc.replaceItemValue(key, p.get(key));
			}
		}
	}

	/**
	 * Joins first name, middle initial and last name with single spaces and skips empty parts.
	 * Example: "Ann", "" and "Lee" give "Ann Lee"; "Ann" alone builds "Ann ", which the final trim
	 * turns into "Ann". A value that is not a String reads as "" here.
	 */
	public String getFullName() {
		String firstName = p.getProperty(FirstNameField, "").trim();
		String middleInitial = p.getProperty(MiddleInitialField, "").trim();
		String lastName = p.getProperty(LastNameField, "").trim();
		StringBuilder sb = new StringBuilder();
		if (firstName.length() > 0) {
			sb.append(firstName);
			sb.append(' ');
		}
		if (middleInitial.length() > 0) {
			sb.append(middleInitial);
			sb.append(' ');
		}
		if (lastName.length() > 0) {
			sb.append(lastName);
		}
		return sb.toString().trim();
	}

	
	/**
	 * Appends each non-empty email field to v. A value that is not a String counts as empty,
	 * because getProperty treats it as missing.
	 */
	private void addAllEmails(Vector v) {
		for (int i = 0; i < AllEmailFields.length; i++) {
			String tmp = p.getProperty(AllEmailFields[i], "");			
			if (tmp.length() > 0) {
				v.add(tmp);
			}
		}
	}
	
	/**
	 * Prints the whole field map, Categories included.
	 */
	public String toString() {
		return p.toString();
	}
	
	// Code associated with finding existing contacts...
	
	private Vector omittedFields;
	
	/**
	 * Builds a formula that matches Person documents item by item, joining the terms with &.
	 * Example: an empty Title and FirstName "Ann" give Form='Person'&Title=''&FirstName='Ann'.
	 * Comment, and any field that holds CR, LF, tab or backslash, is left out of the formula and
	 * recorded for matchesOmittedFields. Because every known field is preset, empty fields still
	 * appear as terms of the form Field=''.
	 */
	public String getSelectionFormula() {
		omittedFields = new Vector();
		StringBuilder sb = new StringBuilder(10000);
		sb.append("Form='Person'");
		for (int i = 0; i < AllFields.length; i++) {
			// Include field unless it is Comment or contains CR, LF, tab or backslash
			String field = getField(AllFields[i], "");
			if (!AllFields[i].equals(CommentField)
					&& field.indexOf('\r') < 0
					&& field.indexOf('\n') < 0
					&& field.indexOf('\t') < 0
					&& field.indexOf('\\') < 0
					) {
				sb.append('&');
				sb.append(AllFields[i]);
				sb.append("='");
				sb.append(escapeField(field));
				sb.append('\'');
			} else {
				// Compared later by matchesOmittedFields
				omittedFields.add(AllFields[i]);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Puts a backslash before each single quote, double quote and backslash, so a value cannot
	 * close the quoted literal. Example: O'Neil becomes O\'Neil.
	 */
	private String escapeField(String s) {
		// Escape \ " '
		StringBuilder sb = new StringBuilder(s.length() * 2);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\'') {
				sb.append("\\\'");
			} else if (c == '\"') {
				sb.append("\\\"");
			} else if (c == '\\') {
				sb.append("\\\\");
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Compares each field the last formula omitted with the document's item text after removing
	 * all whitespace from both, so "a\r\nb" equals "a b". Returns false when no formula has been
	 * built yet, on the first mismatch, or when reading an item throws.
	 */
	public boolean matchesOmittedFields(Document doc) {
		if (omittedFields == null) {
			return false;
		}
		try {
			for (int i = 0; i < omittedFields.size(); i++) {
				String fieldName = (String) omittedFields.elementAt(i);
				String thisField = getField(fieldName, "").replaceAll("\\s*",  "");  // ignore whitespace
				String thatField = doc.getItemValueString(fieldName).replaceAll("\\s*",  "");  // ignore whitespace 
				if (!thisField.equals(thatField)) {
					return false;
				}
			}
		} catch (NotesException e) { return false; }
		return true;
	}
	
}
