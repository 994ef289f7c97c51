package com.zentatec.wvutils;

import com.zentatec.utils.PropertyList;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 ** This is a class for building installer archives.  Use this class
 ** to add files into the archive, along with the specialized 
 ** wvauto.ini file (provided as a WvAutoIniFile).
 **/
public class BasicInstallerFactory  {

	/** The constant file name for the archive's wvauto.ini file. */
	public static final String WVINI_FILEPATH = "wvauto.ini";

	/**
	 * Kept per instance, but every instance uses the same logger name.
	 */
	private Logger m_logger;

	/** The config files to be written into the archive. */
	protected Vector m_configFiles;
	/**
	 * File objects to archive. addDirectory adds InstallerFiles; addFiles adds whatever the caller
	 * passes.
	 */
	protected List  m_files;

    protected WvAutoIniFile m_wvini;


   static class EndsWithFilter implements FilenameFilter {

      private String m_filter;
      EndsWithFilter(String endsWith) {
         // Lowercased once, so matching ignores case. A null suffix throws NullPointerException.
         m_filter = endsWith.toLowerCase();
      }

      public boolean accept(File dir, String fname) {
         return fname.toLowerCase().endsWith(m_filter);
      }
   }


   static class BeginsWithAndEndsWithFilter implements FilenameFilter {

      private String m_filter;
      BeginsWithAndEndsWithFilter(String startsWith, String endsWith) {
         // startsWith must be non-null. A null endsWith leaves m_end null, which accepts any
         // ending.
         m_filter = startsWith.toLowerCase();

         if (endsWith != null) {
            m_end = endsWith.toLowerCase();
         }
      }

      public boolean accept(File dir, String fname) {
         if (!fname.toLowerCase().startsWith(m_filter)) {
            return false;
         }
         if (m_end == null) {
            return true;
         }
         else {
            return fname.toLowerCase().endsWith(m_end);
         }
      }

      // String that ends with it as well.
      private String m_end = null;
   }


    /** Holds either a PropertyList or an IniFileBuilder. */
	static class ConfigFileWrapper {
		String m_path;
		/**
		 * The type is checked only when the archive is written.
		 */
		Object m_object;

		public ConfigFileWrapper( String path, Object builder  ) {
			m_path = path;
			m_object = builder;
		}
	}


   /**
    * The ini object is held by reference; addLicense and addReadme add clickthroughs to it
    * directly.
    */
   public BasicInstallerFactory(WvAutoIniFile file) {
		// the wvini file should only be brought in here as a template object.
		// it will be copied into the archive when we want to make it.
		m_wvini = file;
		m_files = new Vector();
		m_configFiles = new Vector();
      m_logger = Logger.getLogger("com.zentatec.wvutils.BasicInstallerFactory");
   }


   /** Pass already-initialized Files' objects to be added to the zip file. */
   public void addFiles(List files) {
      // Elements are added as given; no check that they are Files.
      m_files.addAll(files);
   }


   /**
	 ** Simple method to add all files in a given directory(a File object),
	 ** ending with the given extension, to the list of files for the archive.
    **
    ** Returns the number of files that were added.
    **/
   public int addDirectory(File directory, String endsWith) {
      return addDirectory(directory, new EndsWithFilter(endsWith));
   }


   /** See addDirectory(File, String), which adds for a specific extension. */
   public int addDirectory(File directory, String startsWith, String endsWith) {
      return addDirectory(directory, new BeginsWithAndEndsWithFilter(startsWith, endsWith));
   }


   /** Add the files in a directory that match the given filter. */
   public int addDirectory(File directory, FilenameFilter filter) {

      // Returns 0 for a missing path or a plain file.
      if (!directory.isDirectory()) {
         return 0;
      }

		// list returns null on an I/O error, which is treated the same as no matches.
		String [] matches = directory.list(filter);
      if (matches == null || matches.length == 0) {
         m_logger.log(Level.INFO, "Directory " + directory.getName() + " did not find any " +
						 "files matching filter");
			return 0;
      }

		// add all files into the Vector of InstallerFiles which will be added to
		// the zipfile later.
		for (int x = 0; x < matches.length; x++) {

			// The relative directory is inherited only from an InstallerFile; otherwise it stays
			// null.
			InstallerFile file = new InstallerFile(directory.getPath(), matches[x]);
			// retain the directory's new relative path if the passed-in file is an
			// instance of InstallerFile.
			if (directory instanceof InstallerFile) {
				file.setNewRelativeDirectory(((InstallerFile)directory).getNewRelativeDirectory());
			}

			m_files.add(file);
      }

      // Counts every match, including subdirectory names that pass the filter.
      return matches.length;
   }


	/**
	 ** Just add all entries in a directory without a selected filename extension.  Does
	 ** not recurse into subdirs.
	 **/
	public int addDirectory(File directory) {

		if (!directory.isDirectory()) {
         return 0;
      }

		// Subdirectories are added as single entries and are not descended into.
		File [] matches = directory.listFiles();
      if (matches == null || matches.length == 0) {
         m_logger.log(Level.INFO, "Directory " + directory.getName() + " did not find any " +
							 "files");
			return 0;
      }

		for (int x = 0; x < matches.length; x++) {
			InstallerFile file = new InstallerFile(matches[x].getPath());

			// retain the directory's new relative path if the passed-in file is an
			// instance of InstallerFile
			if (directory instanceof InstallerFile) {
				file.setNewRelativeDirectory(((InstallerFile)directory).getNewRelativeDirectory());
			}
			m_files.add(file);
      }

      return matches.length;
	}



	/** Add an ini file to be written into the archive at the given path. */
	public void addIniFile( IniFileBuilder builder, String filePath ) {
		m_configFiles.add( new ConfigFileWrapper( filePath, builder ) );
	}

	/** Add a property list file to be written into the archive at the given path. */
	public void addPropertyListFile( PropertyList builder, String filePath ) {
		m_configFiles.add( new ConfigFileWrapper( filePath, builder ) );
	}


	/** Shortcut to adding a license clickthrough. */
   public void addLicense(File directory, String fileNameStartsWith, String fileNameExtension) {
      addClickThrough(directory, WvAutoIniFile.ClickThrough.LICENSE, fileNameStartsWith, fileNameExtension);
   }


   /** Shortcut to adding a readme clickthrough. */
   public void addReadme(File directory, String fileNameStartsWith, String fileNameExtension) {
      addClickThrough(directory, WvAutoIniFile.ClickThrough.README, fileNameStartsWith, fileNameExtension);
   }


   /** Add a license or readme clickthrough to the wvauto.ini file. */
   protected void addClickThrough(File directory, WvAutoIniFile.ClickThrough.Type type, String startsWith, String endsWith) {

		// Example: "license" and "txt" give "license.txt", or "docs" + File.separator +
		// "license.txt" under a relative directory. The entry names only this exact file, though
		// the prefix filter may also add "license_fr.txt".
		String filePath = startsWith + "." + endsWith;
		if (directory instanceof InstallerFile) {
			String rp =  ((InstallerFile)directory).getNewRelativeDirectory();
			if (rp != null && rp.length() > 0) {
				filePath = rp + File.separator + filePath;
			}
		}

		WvAutoIniFile.ClickThrough ct = new WvAutoIniFile.ClickThrough(type, filePath);

      // Matching files are added either way; the clickthrough is recorded only if at least one
      // match was found.
      int numAdded = addDirectory(directory, startsWith, endsWith);
      if (numAdded > 0) {
         m_wvini.addClickthrough(ct);
      }
   }


	/**
	 ** Make a ZipFileArchive given an existing WvAutoIniFile, the list of
	 ** InstallerFiles to add, a path to store the archive.
	 **/
	public void makeZipFileArchive( String zipfilepath, Map properties ) throws Exception {

		assertBool(m_wvini != null , "WvAutoIniFile cannot be null");

		// Intialize the ZipFile.
		ZipFileArchive za = new ZipFileArchive( zipfilepath, properties );
		try {

		// Add the accumuated list of InstallerFiles.
		za.addFiles( m_files );

		// Add the wvauto file.
		za.addPropertyListFile( m_wvini, WVINI_FILEPATH );

		// Any other config files:
      //
		{
			// Config files are written in the order they were added.
			Iterator it = m_configFiles.listIterator();
			while( it.hasNext() ) {

				// write the specified config file into a new file in the
				// archive.
				ConfigFileWrapper wrap = (ConfigFileWrapper)it.next();

				if( wrap.m_object instanceof IniFileBuilder ) {
					za.addBasicIniFile( (IniFileBuilder)wrap.m_object, wrap.m_path );
				}
				else if( wrap.m_object instanceof PropertyList ) {
					za.addPropertyListFile( (PropertyList)wrap.m_object, wrap.m_path );
				}
				else {
					// Skipped with a warning rather than failing the whole archive.
					m_logger.log(Level.WARNING, "Config file " + wrap.m_path + " is an unsupported file" +
							   " type and could not be added to the archive.");
				}
			}
		}

		} finally {
			za.close();
		}
   }


	/**
	 * Logs at SEVERE before throwing, so the failure is also recorded in the log.
	 */
	protected void assertBool( boolean what, String msg ) throws Exception {
		if ( !what ) {
			m_logger.severe( "Assertion failed. " + msg );
			throw new Exception( "Assertion failed: " + msg );
		}
	}
}
