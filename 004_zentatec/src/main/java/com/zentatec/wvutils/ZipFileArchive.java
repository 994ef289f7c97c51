package com.zentatec.wvutils;

import com.zentatec.utils.PropertyList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A wrapper around a ZipOutputStream in order to control on how entries get added to
 * the archive.
 */
public class ZipFileArchive {

	/**
	 * The String identifier for the ZipRootDirectory field.
	 */
	public static final String CONFIG_ZIP_ROOT_DIRECTORY = "ZipRootDirectory";
	
	/**
	 * Never null after construction. A missing ZipRootDirectory key means entries go at the
	 * archive root.
	 */
	protected	Map m_properties;
	protected	Logger	m_logger = Logger.getLogger("com.zentatec.wvutils.ZipFileArchive");
	protected	ZipOutputStream m_stream;
	
	/**
	 * Constructor, for the archive to operate well, you could set properties which controls
	 * some key aspects of the archive.  In particular, if the ZipRootDirectory is set, you
	 * can control where in the Zip file archive the items get placed.
	 * 
	 * @param outFile - The name of the archive file.
	 * 
	 * @param properties - properties, for example the name of the Zip root directory.
	 *
	 * @exception Exception - catch all wrapper for problems associated with creating the archive.
	 */
	public	ZipFileArchive(String outFile, Map properties) throws Exception
	{
		//  Open output stream
		try
		{
			m_stream = new ZipOutputStream(new FileOutputStream(outFile));
		}
		catch(Exception e)
		{
			m_logger.log(Level.SEVERE,"Zip File archive could not be created.",e);
			// The original failure is kept as the cause of the rethrown exception.
			throw new Exception("ZipFileArchive creation failed" , e);
		}

		// A null map becomes an empty one, so later lookups need no null check.
		if (properties != null)
			m_properties = properties;
		else
			m_properties = new HashMap();
	}
	
	/**
	 * Closes the File Archive, and makes any cleanup which may need doing.
	 * 
	 * @exception - if the archive failed to close correctly.
	 */
	public	void close() throws Exception
	{
		try
		{
			// Closing the stream also ends the zip and closes the underlying file. Entries cannot
			// be added afterwards.
			m_stream.close();
		}		
		catch(Exception e)
		{
			m_logger.log(Level.SEVERE,"Zip File close failed.",e);
			throw new Exception("Zip File close failed." , e);
		}
	}

	/**
	 * A routine to add the files to the archive specified in the fileList.
	 *
	 * @param fileList - a List of File object to store in the Archive. Each
	 * file will be directed into the correct location in accordance.
	 */
	public void addFiles(List fileList) throws Exception
	{
		// An empty or null list is not an error. The method only logs and returns.
		if (fileList == null || fileList.size() == 0)
		{
			m_logger.log(Level.INFO,"File list was empty");
			return;
		}
		
		String zipRoot = (String) m_properties.get(CONFIG_ZIP_ROOT_DIRECTORY);

		// add files.
		ListIterator it = fileList.listIterator();
		while (it.hasNext())
		{
			Object	item = it.next();
			String	msg = null;
			File	fitem = null;

			// Each item is checked just before it is written. Files earlier in the list are
			// already in the archive when a later item fails.
			if(!(item instanceof File))
				msg = "File list must be of type File";
			else
			{
				fitem = (File)item;
				if(fitem.isDirectory())
					msg = "File item must not be a directory. Use addDirectory instead.";
			}

			if (msg != null)
			{
				m_logger.log(Level.SEVERE,msg);
				throw new Exception(msg);
			}
			
			try
			{				
				addFile(fitem, zipRoot);
			}
			catch (Exception e)
			{
				String emess = "The Zip entry could not be created.";
				m_logger.log(Level.SEVERE,emess ,e);
				throw new Exception(emess);
			}
			m_logger.log(Level.INFO,"Added file: " + fitem.getPath());
		}		
	}
		
	protected	void addFile(File file, String zipRoot) throws Exception
	{
		byte[] buffer = new byte[1024];

		// Adjust file name if custom name and/or folder
		
		String newFileName = file.getName();
		
		// The entry name is built inside out. For "a.txt" with relative directory "conf" and root
		// "pkg", it becomes "pkg/conf/a.txt".
		if(file instanceof InstallerFile)
		{
			InstallerFile inf = (InstallerFile)file;

			if (inf.getNewFileName() != null )
				newFileName = inf.getNewFileName();

			if (inf.getNewRelativeDirectory() != null )
				newFileName = inf.getNewRelativeDirectory() + "/" + newFileName;
		}


		if (zipRoot != null)
			newFileName = zipRoot + "/" + newFileName;

		// Begin a zip archive entry, and copy from input file to the output stream.
		m_stream.putNextEntry(new ZipEntry(newFileName));
		FileInputStream infile = new FileInputStream(file);
		try
		{
			int len = 0;
			// read returns -1 only at end of file, so a short read still copies just len bytes.
			while ((len = infile.read(buffer)) != -1)
				m_stream.write(buffer, 0, len);
		}
		finally
		{
			infile.close();
		}
		m_stream.closeEntry();
	}
	
	/**
	 * The ini file gets stored at the given path in the archive, below the
	 * zip root directory if one is set in the properties.
	 */
	public	void addBasicIniFile(IniFileBuilder builder, String path) throws Exception
	{
		addGenericConfigFile(builder, path);		
	}	
	
	/**
	 * The properties file gets stored at the given path in the archive, below the
	 * zip root directory if one is set in the properties.
	 */
	public	void addPropertyListFile(PropertyList builder, String path) throws Exception 
	{
		addGenericConfigFile(builder, path);		
	}

	/** 
	 * handles either a PropertyList or IniFileBuilder 
	 */
	protected	void addGenericConfigFile(Object object, String path) throws Exception
	{
		String zipRoot = (String) m_properties.get(CONFIG_ZIP_ROOT_DIRECTORY);
		
		String newFileName = path;

		// A path is required here, unlike addFile, which falls back to the file's own name.
		if (newFileName == null || newFileName.length() == 0)
		{
			m_logger.log(Level.SEVERE,"ConfigFile missing name.");
			throw new Exception("ConfigFile missing name.");
		}

		if (zipRoot != null)
			newFileName = zipRoot + "/" + newFileName;

		try
		{
			m_stream.putNextEntry(new ZipEntry(newFileName));
		}
		catch (Exception e)
		{
			String emess = "The Zip entry could not be created.";
			m_logger.log(Level.SEVERE,emess,e);
			throw new Exception(emess );
		}

		try
		{
			// An object of neither type still yields an entry, but an empty one.
			if (object instanceof PropertyList)
				((PropertyList) object).writeTo(new PrintStream(m_stream), "");
			else if (object instanceof IniFileBuilder)
				((IniFileBuilder)object).writeToStream(m_stream);
		}
		catch (Exception e)
		{
			String emess = "The Config File stream could not be written.";
			m_logger.log(Level.SEVERE,emess ,e);
			throw new Exception(emess );
		}

		// The entry must be closed before the next putNextEntry or close.
		m_stream.closeEntry();
		m_logger.log(Level.INFO,"Added Config File: " + newFileName);
	}
}
