package com.zentatec.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Logger;

/**
** Utilities for reading template files from disk, 
** replacing in-template markers with replacement property values during the 
** read process.<br>
** <b>This class is used for reading template files that need string replacements.
**
**/
public class TemplateFileReader extends BufferedReader 
{

	/**
	 * Shared by all instances; not used by the code shown here.
	 */
	private static Logger	logger	= Logger.getLogger("com.zentatec.utils.TemplateFileReader");


	/**
	 * Marker-to-replacement pairs applied to every line read. Keys and values must be Strings,
	 * because readLine casts each key and replaces it with getProperty.
	 */
	private Properties rep;

	// magical sequences for including conditional text
	private static final String IfTrue = "~IF(true)~";
	private static final String IfFalse = "~IF(false)~";
	private static final String EndIfTrue = "~ENDIF(true)~";
	private static final String EndIfFalse = "~ENDIF(false)~";


	/**
	 * Keeps the Properties by reference, so later changes to it affect lines read afterwards.
	 */
	public TemplateFileReader(Reader in, Properties rep) {
		super(in);
		this.rep = rep;
	}

	public TemplateFileReader(Reader in, int sz, Properties rep) {
		super(in, sz);
		this.rep = rep;
	}


	/** Reads a line from the template file and replaces keyed strings with values from the Properties set. */
	public String readLine() throws IOException 
	{

		// Replacement works one line at a time, so a marker split across a line break is never
		// matched.
		String line = super.readLine();

		if (line == null) {
			return null;
		}
		
		StringBuffer sb= new StringBuffer(line);
		
		// For each entry in the Properties, replace its marker with the string.
		Enumeration e = rep.keys();
		while (e.hasMoreElements()) {
			String	marker =						 (String) e.nextElement();
			String	replacement =	 rep.getProperty(		  marker );
			replaceAll( sb , marker , replacement );
		}
		return sb.toString();
	}

	/**
	 ** Replace all occurances of "marker" in the input StringBuffer with "replacement".
	 **/
	public static void replaceAll( StringBuffer sb , String marker , String replacement ) {

		// Each search restarts just past the text inserted, so the replacement is never rescanned.
		// Example: marker "a", replacement "aa", buffer "a" gives "aa" and the next search starts
		// at 2.
		for (int index = 0; index < sb.length(); index += replacement.length()) {

			// continue searching after the previous replacement
			index = sb.indexOf(marker, index);
			if (index < 0) return;

			sb.replace(index, index + marker.length(), replacement);
		}
	}


	
	/**
	 ** Read a template file from disk, replacing markers with strings from the Properties object..
	 **
	 ** @return Returns the contents of the template file as a String.
	 **/
	public static String readTemplate(File templateFile, 
	                                  String fileCharsetName, 
	                                  Properties rep,
	                                  String lineSep)
			throws FileNotFoundException, IOException 
	{
		FileInputStream	fis =	new FileInputStream( templateFile );
		try {
		InputStreamReader isr;
		if (fileCharsetName == null)
			isr =	new InputStreamReader( fis ); // platform default encoding
		else
			// use the given encoding:
			isr =	new InputStreamReader( fis , fileCharsetName );

		TemplateFileReader tfr = new TemplateFileReader(isr,rep);
		
		StringBuilder sb = new StringBuilder(10*1024);

		// Holds the inclusion state of each enclosing block, so an ENDIF can restore it. An inner
		// IF(true) keeps the state of its enclosing block, so it stays excluded inside an excluded
		// one.
		Vector conditionalStack = new Vector();
		boolean includingText = true;

		String line;
		while ((line = tfr.readLine()) != null) {

			// A conditional marker is recognised only when it is the whole line apart from
			// surrounding whitespace. Marker lines are never copied to the output.
			String trimmed = line.trim();

			if (trimmed.equals(IfTrue)) {
				conditionalStack.add(new Boolean(includingText));
				continue;
			}

			if (trimmed.equals(IfFalse)) {
				conditionalStack.add(new Boolean(includingText));
				includingText = false;
				continue;
			}

			// Both ENDIF forms close the innermost block, whatever its IF was.
			if (trimmed.equals(EndIfTrue) || trimmed.equals(EndIfFalse)) {
				if (conditionalStack.size() == 0) {
					// An ENDIF with no open block just turns inclusion back on.
					includingText = true;
					continue;
				}
				{
					Boolean b = (Boolean) conditionalStack.remove(conditionalStack.size()-1);
					includingText = b.booleanValue();
				}
				continue;
			}

			if (includingText) {
				sb.append(line);
				// The separator follows every included line, including the last.
				sb.append(lineSep);
			}
		}
		tfr.close();

		return sb.toString();
		} finally {
			fis.close();
		}
	}
	



	/**
	 ** Adds the following properties to a Properties object: <ul>
	 ** <li><code> ~IF(foo)~ -> ~IF(true)~ or ~IF(false)~
	 ** <li><code> ~ENDIF(foo)~ -> ~ENDIF(true)~ or ~ENDIF(false)~ 
	 ** <li><code> ~IF(!foo)~ -> ~IF(false)~ or ~IF(true)~
	 ** <li><code> ~ENDIF(!foo)~ -> ~ENDIF(false)~ or ~ENDIF(true)~
	 ** </ul>
	 **/
	public static void addConditionalReplacementProps(Properties p, String conditionalName, boolean condition) {
		// Maps a named condition onto the fixed markers that readTemplate recognises. It only
		// takes effect when this Properties is passed as rep.
		p.setProperty("~IF(" + conditionalName + ")~", condition ? IfTrue : IfFalse);
		p.setProperty("~ENDIF(" + conditionalName + ")~", condition ? EndIfTrue : EndIfFalse );

		p.setProperty("~IF(!" + conditionalName + ")~", !condition ? IfTrue : IfFalse);
		p.setProperty("~ENDIF(!" + conditionalName + ")~", !condition ? EndIfTrue : EndIfFalse );
	}
}
