package com.zentatec.nbinstaller;

import com.zentatec.uniconf.UniConfGlobalEmailSetup;
import com.zentatec.utils.FileUtils;
import com.zentatec.utils.Property;
import com.zentatec.utils.PropertyList;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import lotus.domino.NotesException;
import lotus.domino.Session;

/**
 * Installer action that sets, removes and edits notes.ini variables, with '%' delimited macro substitution in values
 */
public class ModifyNotesIniAction extends InstallerAction
{
	/** Subsystem logger */
	static private Logger logger = Logger.getLogger("com.zentatec.nbinstaller.ModifyNotesIniAction");
	
	/** Sub-actions (as listed in config file)
	 * 
	 * Case is significant
	 */
	private static final String SUB_ACTION_SetValues = "SetValues";
	/**
	 * Compared with equals(), so the case in the config file must match exactly.
	 */
	private static final String SUB_ACTION_RemoveValues = "RemoveValues";
	private static final String SUB_ACTION_AddToList = "AddToList";
	private static final String SUB_ACTION_RemoveFromList = "RemoveFromList";
	
	
	/** Macro map */
	private HashMap macroMap = new HashMap();

	/** Notes session for this instance */
	private Session session;

	/**
	 * Perform ModifyNotesIni action on a list of property lists
	 * 
	 * Property names get converted to lowercase when used in macros
	 * <p>Macro match is case-insensitive
	 * <p>Initial macro map contains:
	 * <ul><li>Contents of /local/notesdata/notes.ini [if exists]</li>
	 * <li>Contents of /sandbox-tools/prototype.notes.ini [if exists, lines in it not replacing any from previous file]</li>
	 * <li>Otherwise, contents of resource com/zentatec/nbinstaller/[family]-[domino version].prototype.notes.ini [if exists, lines in it not replacing any from previous sources]</li>
	 * <li>X_Hostname: Hostname</li>
	 * <li>X_Domain: Domain name</li>
	 * <li>X_FQHN: Fully qualified hostname</li>
	 * </ul>
	 * [family] is lfstart or lfbranch and [domino version] is domino850 or domino851, whichever /sandbox-tools/VERSION contains
	 * <p>String-valued properties of the list are added as macros as they are encountered
	 * @param propList List of property lists
	 * @param nbi Instance of <code>ZentatecBlueInstaller</code> calling this action
	 * @return true if the action succeeds, otherwise false
	 * @see com.zentatec.nbinstaller.InstallerAction#performAction(com.zentatec.utils.PropertyList, com.zentatec.nbinstaller.ZentatecBlueInstaller)
	 */
	@Override
	public boolean performAction(PropertyList propList, ZentatecBlueInstaller nbi)
	{
		session = nbi.getSession();
		
		try
		{ 
			// The special X_ macros are added last, so they replace same-named entries read from
			// the ini files.
			buildInitialMacroMap(nbi);
			addSpecialMacros(nbi);
			
			ListIterator lit = propList.listIterator();
			
			// Entries are handled in order. A string-valued entry becomes a macro only for the
			// entries after it.
			while (lit.hasNext())
			{
				Property p = (Property)lit.next();
				
				if (p.getValue() instanceof PropertyList)
				{
					PropertyList pl = (PropertyList)p.getValue();
					String type = p.getName();
					
					if (type.equals(SUB_ACTION_SetValues))        
					{
						setValues(pl);
					}
					else
					if (type.equals(SUB_ACTION_RemoveValues))   
					{
						removeValues(pl);
					}
					else
					if (type.equals(SUB_ACTION_AddToList))
					{
						addToList(pl);
					}
					else
					if (type.equals(SUB_ACTION_RemoveFromList))
					{
						removeFromList(pl);
					}
				}
				
				if (p.getValue() instanceof String)
				{
					macroMap.put("%" + p.getName().toLowerCase() + "%", p.getValue());
				}
			}

			// Any exception stops processing. notes.ini changes made by earlier entries stay in
			// place.
			return true;
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "ZentatecBlueInstaller: ModifyNotesIniAction: Error - halting install!", e);
			return false;
		}
	}
	
	/** Do SetValues action
	 * @param propList List of property lists each of which denotes the name of the property to set as its name and the string to set as its value
	 * @throws NotesException if there is a problem reading or writing to the notes.ini
	 */
	private void setValues(PropertyList propList) throws NotesException
	{
		ListIterator lit = propList.listIterator();
		
		while (lit.hasNext())
		{
			Property p = (Property)lit.next();
			
			if (!(p.getValue() instanceof PropertyList))
			{
				String name = p.getName();
				// Macros are expanded before the "?" test, so a value that expands to text
				// starting with "?" is also conditional.
				String value = replaceMacros("" + p.getValue());
				
				// A leading "?" means set only when the variable is absent. E.g. "? 1" sets "1"
				// only if there is no existing value.
				if (value.trim().startsWith("?"))
				{
					// Only set if variable is not already in notes.ini
					
					String oldValue = session.getEnvironmentString(name, true);
					
					if (oldValue != null) 
					{
						// Skip variable
						continue;
					}
					else
					{
						// Remove question mark prefix
						value = value.trim().substring(1).trim();
					}
					
				}
				
				setVarAndLogIt(name, value);
			}
		}
	}
	
	
	/** Do RemoveValues action
	 * @param propList List of property lists each of which denotes the name of the property to remove (value of property is ignored)
	 * @throws NotesException if there is a problem reading or writing to the notes.ini
	 */
	private void removeValues(PropertyList propList) throws NotesException
	{
		ListIterator lit = propList.listIterator();
		
		while (lit.hasNext())
		{
			Property p = (Property)lit.next();
			
			if (!(p.getValue() instanceof PropertyList))
			{
				String name = p.getName();
				setVarAndLogIt(name, null);
			}
		}
	}
	
	/** Do AddToList action
	 * @param propList List of property lists each of which denotes the name of the property to modify as its name and the string to add to the property as its value; if the property already contains one or more complete items equal to the string to add, no change is made
	 * @throws NotesException if there is a problem reading or writing to the notes.ini
	 */
	private void addToList(PropertyList propList) throws NotesException
	{
		ListIterator lit = propList.listIterator();
		
		while (lit.hasNext())
		{
			Property p = (Property)lit.next();
			
			if (!(p.getValue() instanceof PropertyList))
			{
				// A missing variable gives an empty list.
				Vector v = listToVector(session.getEnvironmentString(p.getName(), true));
				String name = p.getName();
				String value = replaceMacros("" + p.getValue());
				
				// Stored items are trimmed but value is not, so a value with surrounding blanks
				// never matches and is appended. Writing back drops blanks: "a, b" plus "c"
				// becomes "a,b,c".
				if (!v.contains(value)) 
				{
					v.add(value);
					value = vectorToList(v);
					setVarAndLogIt(name, value);
				}
			}
		}
	}
	
	/** Do RemoveFromList action
	 * @param propList List of property lists each of which denotes the name of the property to modify as its name and the string to remove from the property as its value; if the property does not contain any complete items equal to the string to remove, no change is made
	 * @throws NotesException if there is a problem reading or writing to the notes.ini
	 */
	private void removeFromList(PropertyList propList) throws NotesException
	{
		ListIterator lit = propList.listIterator();
		
		while (lit.hasNext())
		{
			Property p = (Property)lit.next();
			
			if (!(p.getValue() instanceof PropertyList))
			{
				Vector v = listToVector(session.getEnvironmentString(p.getName(), true));
				String name = p.getName();
				String value = replaceMacros("" + p.getValue());
				
				if (v.contains(value))
				{
					// Vector.remove drops only the first match. E.g. "a,b,a" minus "a" becomes
					// "b,a".
					v.remove(value);
					// An emptied list is written as "" rather than removing the variable.
					value = vectorToList(v);
					setVarAndLogIt(name, value);
				}
			}
		}
	}
	
	
	/**
	 * Set notes.ini variable and log accordingly (ini string can be null [represents removed variable])
	 * @param name name of variable to set
	 * @param value value of variable to set
	 * @throws NotesException if there is a problem when doing NotesSession.setEnvironmentVar
	 */
	private void setVarAndLogIt(String name, String value) throws NotesException
	{
		String oldValue = session.getEnvironmentString(name, true);
		
		// Writes only on a real change, compared case-sensitively. A null value means remove.
		boolean changed = (oldValue == null && value != null) || (oldValue != null && value == null) || (oldValue != null && value != null && !oldValue.equals(value));
		
		if (changed)
		{
			session.setEnvironmentVar(name, value, true);
			
			if (value != null)
			{
				logger.info("ZentatecBlueInstaller: ModifyNotesIniAction: " + name + " = " + value);
				// Keeps the macros in step with notes.ini, so later entries see the new value.
				macroMap.put("%" + name.toLowerCase() + "%", value);
			}
			else
			{
				logger.info("ZentatecBlueInstaller: ModifyNotesIniAction: " + name + " [removed]");
				macroMap.remove("%" + name.toLowerCase() + "%");
				
			}
		}
	}
	
	/**
	 * Convert a list aka a string of comma-separated items to a vector of strings
	 * <p>Each item has any leading and trailing blanks removed (using String.trim())
	 * <p>Empty items are deleted from the returned vector
	 * @param list list in form of a string
	 * @return vector of individual items
	 */
	private Vector listToVector(String list)
	{
		Vector v = new Vector();
		
		if (list != null)
		{
			// Consecutive or trailing commas give empty items, which are dropped below.
			String items[] = list.split(",");
			
			for (int i = 0; i < items.length; i++)
			{
				String item = items[i].trim();
				
				if (item.length() != 0)
				{
					v.add(item);
				}
			}
		}
		
		return v;
	}
	
	/**
	 * Convert a vector of strings to a list aka a string of comma-separated items
	 * @param v vector of strings
	 * @return string containing vector items separated by a comma with no blanks (commas are supplied but blanks are not; null is returned as "")
	 */
	private String vectorToList(Vector v)
	{
		StringBuilder sb = new StringBuilder();
		
		if (v != null)
		{
			for (int i = 0; i < v.size(); i++)
			{
				String item = v.elementAt(i).toString();
				if (item.length() != 0)
				{
					if (sb.length() != 0)
					{
						sb.append(',');
					}
					
					sb.append(item);
				}
			}
		}
				
		return sb.toString();
	}
	

	/**
	 * Build initial set of macros
	 * <p/>Initial macro map contains:
	 * <ul><li>Contents of /local/notesdata/notes.ini [if exists]</li>
	 * <li>Contents of /sandbox-tools/prototype.notes.ini [if exists, lines in it not replacing any from previous file]</li>
	 * <li>Otherwise, contents of resource com/zentatec/nbinstaller/[family]-[domino version].prototype.notes.ini [if exists, lines in it not replacing any from previous sources]</li>
	 * </ul>
	 * [family] is lfstart or lfbranch and [domino version] is domino850 or domino851, whichever /sandbox-tools/VERSION contains
	 * @param nbi object doing the installation
	 */
	private void buildInitialMacroMap(ZentatecBlueInstaller nbi)
	{
		// Add initial contents of notes.ini (if any)
		
		File f = new File("/local/notesdata/notes.ini");
		
		if (f.exists())
		{
			logger.info("ZentatecBlueInstaller: ModifyNotesIniAction: Getting macros from /local/notesdata/notes.ini");		
			// Live notes.ini values take precedence, and the prototype sources only fill names
			// still missing.
			readIniFile(f, false);
		}
		
		// Add contents of /sandbox-tools/prototype.notes.ini (if any)
		
		f = new File("/sandbox-tools/prototype.notes.ini");
		
		if (f.exists())
		{
			logger.info("ZentatecBlueInstaller: ModifyNotesIniAction: Getting macros from /sandbox-tools/prototype.notes.ini");
			readIniFile(f, true);
		}
		else
		{
			// Add contents of com/zentatec/nbinstaller/[family]-[domino version].prototype.notes.ini (if any)
			
			String version = FileUtils.readSingleLineFromFile(new File("/sandbox-tools/VERSION"), "");
			String family = null;
			
			// lfstart is tested first, so it wins if both strings appear. domino850 likewise wins
			// over domino851.
			if (version.indexOf("lfstart") >= 0)
			{
				family = "lfstart";
			}
			else if (version.indexOf("lfbranch") >= 0)
			{
				family = "lfbranch";
			}
			String dominoVersion = null;
			if (version.indexOf("domino850") >= 0) {
				dominoVersion = "domino850";
			} else if (version.indexOf("domino851") >= 0) {
				dominoVersion = "domino851";
			}
			
			if (family == null || dominoVersion == null)
			{
				logger.info("ZentatecBlueInstaller: ModifyNotesIniAction: Unknown VERSION () - not loading any prototype notes.ini macros");
			}
			else
			{
				String protoName = "com/zentatec/nbinstaller/" + family + "-" + dominoVersion + ".prototype.notes.ini";
				logger.info("ZentatecBlueInstaller: ModifyNotesIniAction: Getting macros from " + protoName);
				
				// Looked up through the system class loader, not this class's loader.
				InputStream is = ClassLoader.getSystemClassLoader().getResourceAsStream(protoName);
				
				if (is == null) 
				{
					logger.warning("ZentatecBlueInstaller: ModifyNotesIniAction: Failed to get macros from " + protoName + " (not found)");
				}
				else
				{
					PropertyList list = new PropertyList();
					
					if (!list.readFrom(is)) 
					{
						logger.warning("ZentatecBlueInstaller: ModifyNotesIniAction: Failed to get macros from " + protoName + " (syntax error)");						
					}
					else
					{
						ListIterator lit = list.listIterator();
						
						while (lit.hasNext())
						{
							Property p = (Property)lit.next(); 
							Object o = p.getValue();
							// Nested lists in the prototype are ignored.
							if (!(o instanceof String)) continue;
							
							String name = "%" + p.getName().toLowerCase() + "%";
							String value = (String)o;
							
							if (macroMap.get(name) == null)
							{
								macroMap.put(name, value);
							}
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * Read the contents of the specified ini file into the current macroMap
	 * @param f file to load
	 * @param addConditionally add entry to the hash only if it doesn't already exist (otherwise existing entries are overwritten)
	 */
	private void readIniFile(File f, boolean addConditionally)
	{
		Vector lines = FileUtils.readFileIntoVector(f);
		
		Iterator it = lines.iterator();
		
		while (it.hasNext()) 
		{
			String line = (String)it.next();
			// Splits at the first '=' only. E.g. "A = b=c" gives %a% = "b=c". Lines without '='
			// are ignored.
			int sep = line.indexOf('=');
		
			if (sep < 0) continue;
			
			String name = "%" + line.substring(0, sep).trim() + "%";
			name= name.toLowerCase();
			String value = line.substring(sep + 1).trim();
			
			if (addConditionally && macroMap.get(name) != null) continue;
			
			macroMap.put(name, value);
		}
	}
	
	

	/**
	 * <ul><li>Item X_Hostname set to Hostname</li>
	 * <li>Item X_Domain set to Domain name</li>
	 * <li>Item X_FQHN set to Fully qualified hostname</li>
	 * </ul>
	 */
	private void addSpecialMacros(ZentatecBlueInstaller nbi)
	{
		UniConfGlobalEmailSetup setup = nbi.getUniConfGlobalEmailSetup();
		
		String hostname = setup.getHostname();
		String domain = setup.getDomain();
		
		// Keys are lowercase since macro names are lowercased on lookup
		macroMap.put("%x_hostname%", hostname);
		macroMap.put("%x_domain%", domain);
		// E.g. hostname "mail" and domain "example.com" give "mail.example.com".
		macroMap.put("%x_fqhn%", hostname + "." + domain);
	}
	
	

	/**
	 * Replace all existing and new '%' delimited macros in the input, skip any invalid macros, especially where the '%' does not have a following '%'
	 * @param input input string
	 * @return input with macros replaced
	 */
	private String replaceMacros(String input)
	{
		int searchIndex = 0;
		
		while (true)
		{
			// A lone '%' pairs with the next '%'. E.g. in "50% of %x_domain%" the text "% of %" is
			// taken as an unknown name, and %x_domain% is then left unexpanded.
			int startIndex = input.indexOf('%', searchIndex);
			if (startIndex < 0) break;
			
			int endIndex = input.indexOf('%', startIndex + 1);
			if (endIndex < 0) break;
			
			// Lowercased so lookup ignores case, matching the lowercased keys.
			String macroName = input.substring(startIndex, endIndex + 1).toLowerCase();
			String macroValue = (String)macroMap.get(macroName);
			
			if (macroValue == null)
			{
				// Unknown macros are left as written, and the search resumes after their closing
				// '%'.
				searchIndex = endIndex + 1;
			}
			else
			{
				input = input.substring(0, startIndex) + macroValue + input.substring(endIndex + 1);
				// The search resumes after the inserted value, so macro text inside a value is
				// never expanded again.
				searchIndex = startIndex + macroValue.length();
			}
		}
		
		return input;
	}
	
}
