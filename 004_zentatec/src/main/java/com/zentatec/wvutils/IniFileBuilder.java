package com.zentatec.wvutils;

import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 ** This class is meant to allow you to build Windows INI-style property files.
 **
 **/
public class IniFileBuilder {

   // This class is used to hold the name of the section and the
   // collection of properties within the section
   static class Section {
      String m_name;
      Map    m_props;

      /**
       * Two sections are equal when their names are equal; properties are ignored.
       */
      public boolean equals(Object o) {
         if (o == null || !(o instanceof Section)) {
            return false;
         }

         if (((Section)o).m_name.equals(this.m_name)) {
            return true;
         }
         else {
            return false;
         }
      }
   }

   // a vector of IniFileBuilder.Section objects
   protected Vector m_sections;
	

	public IniFileBuilder() {
		m_sections  = new Vector();
	}

   // public methods

   /**
    ** Add a new section to the current list of sections.  It is up to the
    ** user to verify that this section has not already been added, the map of
    ** properties can then be retrieved and altered via getSection().
    **
    **/
   public void addSection(String sectionName, Map props) {
      // Duplicate names are allowed. Lookups and deletes act only on the first match.
      Section toadd = new Section();
      toadd.m_name = sectionName;
      // The map is kept by reference, so changes made through getSection appear in the written
      // file.
      toadd.m_props = props;
      m_sections.add(toadd);
   }

	/** Get the map of properties contained in a section. */
   public Map getSection(String sectionName) {
      int index = findSectionIndex(sectionName);

      if (index < 0) {
         return null;
      }
      else {
         Section sec = (Section)m_sections.get(index);
         return sec.m_props;
      }
   }

   /**
    ** Deletes the section with the given name.  Returns true if the section was found, false if it
    ** could not be found.
    **/
   public boolean deleteSection(String sectionName) {
      int index = findSectionIndex(sectionName);

      if (index < 0) {
         return false;
      }
      else {
         m_sections.remove(index);
         return true;
      }
   }


   // protected and private methods

   protected int findSectionIndex(String sectionName) {
      // search the vector of sections until we find the one we want
      for (int i = 0; i < m_sections.size(); i++) {
         Section s = (Section)m_sections.get(i);
         // Exact, case-sensitive match.
         if (s.m_name.equals(sectionName)) {
            return i;
         }
      }

      return -1;
   }

   /**
    ** Writes the ini file to the given stream.
    **/
   public void writeToStream(OutputStream stream) throws Exception {
      Iterator it = m_sections.listIterator();
      while (it.hasNext()) {
         Section section = (Section)it.next();
         // Output is "[name]", a blank line, then one "key = value" line per entry. A blank line
         // separates sections, with none after the last.
         stream.write('[');
         // getBytes uses the platform default charset.
         stream.write(section.m_name.getBytes());
         stream.write("]\n\n".getBytes());

         // write the properties to the stream.
         Iterator kit =  section.m_props.keySet().iterator();
         if (kit != null) {
            while (kit.hasNext()) {
               String key =(String)kit.next();
               String outline = key + " = " + section.m_props.get(key) + "\n";
               stream.write(outline.getBytes());
            }
         }

         if (it.hasNext()) {
            stream.write('\n');
         }
      }
   }
}
