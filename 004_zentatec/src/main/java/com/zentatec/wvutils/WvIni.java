/*
 * Reads and writes an INI-style configuration held as a list of sections, each a Property whose
 * value is a nested PropertyList. readFrom scans lines in order: a bracketed line opens a new
 * section, and later lines go into that section until the next header. writeTo prints each section
 * back as a bracketed header, its contents and a blank line. The remaining methods look up, set or
 * insert simple properties and sections.
 */
package com.zentatec.wvutils;

import com.zentatec.utils.Property;
import com.zentatec.utils.PropertyList;

import java.io.BufferedReader;
import java.io.PrintStream;
import java.util.ListIterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WvIni extends PropertyList
{
	private static Logger s_logger = Logger.getLogger(
								"com.zentatec.wvutils.WvIni");

	@Override
	protected	String getTag(String line)
	{
		line = line.trim();
		if(! (line.startsWith("[") && line.endsWith("]")))
			return null;
		// Strips the brackets after trimming, so "  [main] " yields "main"; a line without both
		// brackets yields null and is treated as content.
		return line.substring(1,line.length()-1);
	}

	@Override
	protected boolean	readFrom(BufferedReader in,String endTag)
	{
		PropertyList	curSection;
		String			line;
		boolean			success;
		String			tag;

		success				= true;
		curSection			= null;

		while(success)
		{
			try
			{
				line = in.readLine();
				if(line == null)
					break;

				if(isComment(line))
					continue;

				tag = getTag(line);
				if(tag != null)
				{
					// It's a new section
					boolean tagIsLiteral = false;
					if(tag.startsWith("literal:"))
					{
						// A header such as "[literal:notes]" creates a section named "notes"
						// flagged literal, and writeTo restores the prefix.
						tag = tag.substring("literal:".length());
						tagIsLiteral = true;
					}
					curSection = new PropertyList();
					curSection.parent=this;
					curSection.setLiteral(tagIsLiteral);
					add(new Property(tag,curSection));
				}
				else
				{
					if(curSection != null)
					{
						if(curSection.isLiteral())
						{
							// In a literal section, the whole raw line becomes a property name
							// with an empty value, so lines without "=" are kept instead of being
							// parsed.
							Property p = new Property(line,"");
							curSection.add(p);
							continue;
						}
						if(! curSection.parseNameValue(line))
						{
							success = false;
							break;
						}
					}
					else
					{
						// Any non-comment line that comes before the first section header makes
						// the whole read fail.
						s_logger.severe("Expected section tag. " + 
									"Instead found " + line);
						success = false;
						break;
					}
				}
			}
			catch(Exception e)
			{
				s_logger.log(Level.SEVERE,"Error reading",e);
				success = false;
				break;
			}
		}

		return success;
	}

	@Override
	public void	writeTo(PrintStream out,String indent)
	{
		Property	p;
		ListIterator	lit;
		String		name;
		Object		o;
		PropertyList	pl;

		lit = listIterator();
		while(lit.hasNext())
		{
			p = (Property)lit.next();
			name = p.getName();
			o = p.getValue();
			// Top-level properties whose value is not a PropertyList are not written.
			if(o instanceof PropertyList)
			{
				pl = (PropertyList)o;
				out.println("[" 
					+ (pl.isLiteral() ? "literal:" : "")
					+ name + "]");
				pl.writeTo(out);
				out.println();
			}
		}
	}

	public	String	getSimplePropertyValue(PropertyList section,
						String property)
	{
		Property	p;

		p = section.getNamedSimpleProperty(property);
		if(p == null)
			return null;
		return (String)p.getValue();
	}

	public	void	setSimpleProperty(PropertyList section,
						String propertyName,String value)
	{
		Property	p;

		p = section.getNamedSimpleProperty(propertyName);
		if(p == null)
		{
			section.add(new Property(propertyName,value));
		}
		else
		{
			p.setValue(value);
		}
	}

	public	PropertyList	createNewSection(String sectionName,
							int sectionPosition)
	{
		PropertyList	pl;

		// An out-of-range position appends: with 3 sections, position 7 or -1 becomes 3.
		if(sectionPosition < 0 || sectionPosition > size())
			sectionPosition = size();
		pl = new PropertyList();
		add(sectionPosition,new Property(sectionName,pl));
		return pl;
	}

	public	PropertyList	getSection(String sectionName)
	{
		return getPLByName(sectionName);
	}

	protected	PropertyList	getPLByName(String name)
	{
		Vector	v;

		// Returns null when the lookup fails, finds nothing, or finds more than one match; only a
		// single match is returned.
		v = getNamedPropertyList(name);
		if(v == null)
		{
			s_logger.warning("An error occurred retrieving the " +
						name + " propertyList.");
			return null;
		}
		else
		if(v.size() == 0)
			return null;
		else
		if(v.size() > 1)
		{
			s_logger.warning("The " + name + " propertyList had a duplicate.");
			return null;
		}

		return (PropertyList)v.firstElement();
	}
}
