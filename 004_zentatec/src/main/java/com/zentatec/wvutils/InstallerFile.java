package com.zentatec.wvutils;

import java.io.File;
import java.net.URI;

/**
 ** This File-extension class is used to indicate that a particular
 ** file is being added to a zip file as part of a particular subfolder,
 ** different than the local structure.
 **/
public class InstallerFile extends File {


   /**
    ** Initializes the File as if the default File object constructor
    ** had been given this pathname parameter.
    **/
   public InstallerFile(String pathname) {
      super(pathname);
   }

   public InstallerFile(URI uri) {
      super(uri);
   }

   public InstallerFile(String parent, String child) {
      super(parent, child);
   }

   public InstallerFile(File parent, String child) {
      super(parent, child);
   }


   // The new relative directory from the top-level zip directory that this
   // file should be written to
   // NOTE: This does not currently get used anywhere in this class
   protected String m_newRelPath;

   protected String m_newName;


   /**
    * Null until set. addClickThrough treats null or empty as the archive's top level.
    */
   public String getNewRelativeDirectory() {
      return m_newRelPath;
   }

   /**
    ** Set this installer file's relative location (from the top level)
    ** of the zip file hierarchy.
    **/
   public void setNewRelativeDirectory(String path) {
      m_newRelPath = path;
   }


   public String getNewFileName() {
      return m_newName;
   }


   /**
    ** Set this installer file's new file name in the zip file hierarchy.
    **/
   public void setNewFileName(String newName) {
      m_newName = newName;
   }
}
