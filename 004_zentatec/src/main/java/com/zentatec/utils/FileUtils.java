package com.zentatec.utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.CRC32;
import java.util.zip.Checksum;
import java.util.zip.ZipEntry;

/**
 * Various file-handling utilities. Provides additional functionality to the
 * core File class.
 */
public class FileUtils {
	private static Logger logger =
			Logger.getLogger("com.zentatec.utils.FileUtils");

	private static String logPrefix = "FileUtils: ";

	private static HashMap lockTokens = new HashMap();

	public static class LockToken {
		private String m_fileName;
		private FileChannel m_channel;
		private FileLock m_lock;

		protected LockToken(String fileName, FileChannel channel, FileLock lock) {
			m_fileName = fileName;
			m_channel = channel;
			m_lock = lock;
		}

		public void release() {
			try {
				// The lock is released before its channel is closed. The map entry is removed only
				// if neither call throws.
				m_lock.release();
				m_channel.close();
				synchronized(lockTokens) { lockTokens.remove(m_fileName); }
			} catch (Exception e) {
				logger.log(Level.SEVERE, "LockToken: Exception releasing lock for " + m_fileName, e);
			}
		}
	}

	public static LockToken getExclusiveLock(String fileName) {
		if(fileName == null || fileName.length() == 0) {
			return null;
		}
		String pfx = "getExclusiveLock: ";
		FileChannel c = null;
		FileLock lock = null;
		FileOutputStream os = null;
		try {
			// Opening for write creates the file, or truncates an existing one to zero length,
			// before the lock is tried.
			os = new FileOutputStream(fileName);
			c = os.getChannel();
		} catch (Exception e) {
			logger.log(Level.SEVERE, pfx + "Failed to get file channel for " + fileName, e);
			return null;
		}

		try {
			// tryLock does not block. It returns null when another process holds the lock. A lock
			// already held in this JVM throws OverlappingFileLockException, which the catch turns
			// into null.
			if ((lock = c.tryLock()) == null) {
				logger.severe(pfx + "Failed to get lock for: " + fileName);
				try { os.close(); } catch (Exception ce) {}
				return null;
			}
			logger.info(pfx + "File lock acquired on file: " + fileName);
			LockToken token = new LockToken(fileName, c, lock);
			// Keyed by file name, so a second token for the same name replaces the first in the
			// map.
			synchronized(lockTokens) { lockTokens.put(fileName, token); }
			return token;
		} catch (Exception e) {
			logger.log(Level.SEVERE, pfx + "Failed to get file lock for " + fileName, e);
			try { os.close(); } catch (Exception ce) {}
			return null;
		}
	}

    /**
     * Copies a file, setting the new file's lastModified property
     * to be same as that for the source file.
     *
     * @param source The file to be copied.
     * @param dest The file that will be created and receive the content.
     * @return true if the copy was successful, false otherwise
     */
    public static boolean copyFile(File source, File dest) {
        FileInputStream in = null;
        FileOutputStream out = null;
        boolean success = true;
        try {
            in = new FileInputStream(source);
            out = new FileOutputStream(dest);
            
            // The copy is done in 64 KiB chunks.
            byte[] buffer = new byte[65536];
            int bytesRead;
            while ((bytesRead = in.read(buffer)) != -1) {
            	out.write(buffer, 0, bytesRead);
            }
        } catch (IOException ioe) {
            success = false;
        }

        if (in != null)
        {
            try { in.close(); }
            catch (IOException ioe) {}
        }

        if (out != null)
        {
            try { out.close(); }
            catch (IOException ioe) {}
        }

        try {
            // The timestamp is set after both streams are closed, so no later write can change it.
            dest.setLastModified(source.lastModified());
        } catch (Exception e) {}

        return success;
    }

    /**
     * Deletes a file and all its subdirectories and all files contained therein.
     *
     * @param file file or directory to be deleted.
     * @param results results array of four counters: dirs deleted,
     * dirs not deleted, files deleted, files not deleted.
     * @param callback optional callback handler.
     *
     * @return true if the delete was successful, false otherwise
     */
    public static boolean deleteFile(
            File file, int[] results, FileDeletionCallback callback) {

        // A vetoed entry counts as success, and nothing beneath it is visited or counted.
        if (callback != null && !callback.isFileDeletable(file)) {
            return(true);
        }

        boolean anyFailures = false;

        // A path that does not exist returns true and changes no counter.
        if (file.exists()) {
            // A non-null listing serves as the directory test, since listFiles returns null for
            // plain files.
            File[] files = file.listFiles();
            if (files != null) {

                // Delete files contained in this dir/file.
                for (int i = 0; i < files.length; i++) {
                    // Recursively delete each entry.
                    if (!deleteFile(files[i], results, callback)) {
                        anyFailures = true;
                    }
                }
            }

            // Children are removed first because deleting a non-empty directory fails.
            boolean deleted = file.delete();
            boolean wasDir = (files != null);
            if (deleted) {
                // results needs at least four slots: [0] dirs deleted, [1] dirs not deleted, [2]
                // files deleted, [3] files not deleted.
                if (wasDir) results[0]++;      // Successfully deleted a dir.
                else results[2]++;             // Successfully deleted a file.
            } else {
                anyFailures = true;
                if (wasDir) results[1]++;      // Failed to delete a dir.
                else results[3]++;             // Failed to delete a file.
            }
            if (callback != null) {
                callback.deletionResult(file, deleted, wasDir);
            }
        }

        return(!anyFailures);
    }

    /**
     * Version of deleteFile() with the file-level callback disabled.
     */
    public static boolean deleteFile(File file) {
        return(deleteFile(file, new int[]{0,0,0,0}, null));
    }

    /**
     * Deletes any files in the target dir which aren't listed in the source dir.
     *
     * @return true if all deletions succeeded, false if any failed.
     */
    public static boolean deleteUnmatchedFiles(
            File sourceDir, File targetDir,
            int[] results, FileDeletionCallback callback) {

        // A missing or non-directory argument deletes nothing and reports success.
        if (sourceDir == null || !sourceDir.isDirectory()) return(true);
        if (targetDir == null || !targetDir.isDirectory()) return(true);

        boolean anyFailures = false;

        // Delete entries in targetDir that aren't in sourceDir.
        File[] files = targetDir.listFiles();
        for (int i = 0; i < files.length; i++) {

            // The callback can be used to suppress deletion.
            if (callback != null && !callback.isFileDeletable(files[i])) continue;

            // Only names are compared. A target entry survives if anything of that name exists in
            // sourceDir, whether or not its type or contents match.
            File sourceFile = new File(sourceDir, files[i].getName());
            if (!sourceFile.exists()) {
                if (!deleteFile(files[i], results, callback)) {
                    anyFailures = true;
                }
            }
        }

        return(!anyFailures);
    }

    /**
     * Write out a string to a file.
     * Typically used to write a single line.
     */
    public static boolean writeSingleLineToFile(File f, String line) {
        try {
            PrintStream out = new PrintStream(new FileOutputStream(f));
            // println ends the file with the platform line separator.
            out.println(line);
            out.close();
            return(!out.checkError());
        } catch (FileNotFoundException fnfe) {
            logger.log(Level.SEVERE, "Error writing: '" + f + "'", fnfe);
            return(false);
        }
    }

    /**
     * Read a single line from a file.
     */
    public static String readSingleLineFromFile(File f, String defaultValue) {
        if (!f.exists()) return(defaultValue);

        String line = null;
        try {
            BufferedReader in = new BufferedReader(new FileReader(f));
            try { line = in.readLine(); } finally { in.close(); }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error reading: '" + f + "'", e);
        }

        // A missing file, an empty file, or a read error all yield defaultValue. Only the first
        // line is returned, without its terminator.
        return(line == null ? defaultValue : line);
    }

    /**
     * Returns a Vector of Strings, one each line in the file.
     * The newlines are removed.
     *
     * The method returns null if there's an error.
     */
    public static Vector readFileIntoVector(File f) {
        if (!f.exists()) return(null);

        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(f));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error opening: '" + f + "'", e);
            return(null);
        }

        Vector temp = new Vector();
        String line;
        try {
            while (true) {
                line = in.readLine();
                if (line == null) break;
                temp.add(line);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error reading: '" + f + "'", e);
            temp = null;
        }

        try { in.close(); } catch (Exception e) {}

        return(temp);
    }

    /**
     * Write a vector to file.
     * <p>
     * Returns false if there's an error.
     */
    public static boolean writeVectorToFile(File f, Vector v) {
        try {
            PrintStream out = new PrintStream(new FileOutputStream(f));
            for (int i=0; i<v.size(); i++) {
                // The concatenation writes null elements as the text "null".
                out.println(""+v.elementAt(i));
            }
            out.close();
            return(!out.checkError());

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error writing: '" + f + "'", e);
        }

        return(false);
    }

    /**
     * Returns the entire contents of the file,
     * one line at a time, with each line ending
     * with the given <code>lineSep</code>.
     * 
     * The method returns null if there's an error.
     */
    public static String readFileIntoString(File f, String lineSep) {
        if (!f.exists()) return(null);

        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(f));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error opening: '" + f + "'", e);
            return(null);
        }

        StringBuilder temp = new StringBuilder(10240);
        String line;
        try {
            while (true) {
                line = in.readLine();
                if (line == null) break;
                temp.append(line);
                // lineSep follows every line, including the last. For example, lines "a" and "b"
                // with "\n" give "a\nb\n".
                temp.append(lineSep);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error reading: '" + f + "'", e);
            temp = null;
        }

        try { in.close(); } catch (Exception e) {}

        return(temp == null ? null : temp.toString());
    }

    /**
     * Returns the entire contents of the file in a byte array.
     *
     * The method returns null if there's an error.
     * <P>
     * This is limited to files of up to {@link Integer#MAX_VALUE} bytes.
     */
    public static byte[] readFileIntoByteArray(File f) {
        if (!f.exists()) return(null);

        FileInputStream in = null;

        try {
            // The array is sized from the file length, which an int cannot hold past
            // Integer.MAX_VALUE.
            if (f.length() > Integer.MAX_VALUE) {
                logger.log(Level.SEVERE,
                        "File is much too large to read into a buffer (" + f + ")");
                return(null);
            }

            byte[] buffer = new byte[(int) f.length()];

            in = new FileInputStream(f);
            int off = 0, n;
            while (off < buffer.length && (n = in.read(buffer, off, buffer.length - off)) != -1) {
                off += n;
            }
            if (off != buffer.length) {
                logger.log(Level.SEVERE,
                        "Failed to read exact size of file (" + f + ")");
                return(null);
            }
            return(buffer);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error reading: '" + f + "'", e);
        } finally {
            try { in.close(); } catch (Exception e) {}
        }

        return(null);
    }

    /**
     * Method to read data from an input stream until EOF is reached or a max
     * limit of bytes has been reached, returning the data in a byte array.
     *
     * @param is stream to read.
     * @param limit max bytes to read. Pass in Integer.MAX_VALUE for no limit.
     * @return data from stream.
     */
    public static byte[] readInputStreamIntoByteArray(InputStream is, int limit) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
			
			byte[] buffer = new byte[65536];
			int bytesRead;

	        // For example, limit 100000 reads at most 65536 and then at most 34464 more. A limit
	        // of zero or less returns an empty array. The stream is not closed here.
	        while (limit > 0) {
	    		int numToRead = Math.min(limit, buffer.length);
	        	bytesRead = is.read(buffer, 0, numToRead);
	            if (bytesRead == -1) break;
	            baos.write(buffer, 0, bytesRead);
	            limit -= bytesRead;
	        }
			
			return(baos.toByteArray());
			
		} catch (IOException ioe) {
			logger.log(Level.SEVERE, "Error", ioe);
		}
		return(null);
	}

	/**
   * Extracts a file from a jar and writes it on disk.
   * @param jarLocation The location of the jar to extract from.
   * @param jarEntryLocation The location of the entry in the jar to be extracted.
   * @param filePath The path of the final extracted file.
   * @param executable the desired executable status.
   */
  public static boolean extractJarFile(String jarLocation, String jarEntryLocation, String filePath, boolean executable) throws Exception
  {
  	logger.info(logPrefix + "Extracting jar entry " + jarEntryLocation + " from jar " + jarLocation);
  	File jarfile = new File(jarLocation);

  	// Returns false for a missing jar or entry. Open, read and write errors are thrown to the
  	// caller.
  	if(!jarfile.exists())
  	{
    	logger.warning(logPrefix + "Jar file not found: " + jarLocation);
    	return false;
  	}

  	JarFile jar = new JarFile(jarfile);
  	try {
		ZipEntry zeProps = jar.getEntry(jarEntryLocation);

  	if(zeProps == null)
  	{
  		logger.warning(logPrefix + "The Jar entry " +
  			jarEntryLocation + " could not be found in jar " + jarLocation);
  		return false;
  	}

  	InputStream is = jar.getInputStream(zeProps);
  	File destination = new File(filePath);
  	FileOutputStream fos = new FileOutputStream(destination);
  	try {
  	byte[] buffer = new byte[1024];
  	int num = 0;

		while ((num = is.read(buffer)) != -1)
		{
			fos.write(buffer, 0, num);
		}

		} finally {
		fos.close();
		is.close();
		}

		boolean success = true;
		if (executable)
		{
			success = makeExecutable(destination);
		}
  	logger.info(logPrefix + "File " + filePath + " created.");
  	return success;
  	} finally {
  		jar.close();
  	}
  }

  public static boolean makeExecutable(File file)
  {
  	// set the permissions of the files. 0755 gives rwx to owner and rx to other users
  	logger.info(logPrefix + "Setting executable permissions to file " + file.getName());
  	LinuxNative ln = new LinuxNative();
  	// 0755 is an octal literal (493 decimal), and a nonzero result counts as failure.
  	if (ln.chmod(logger, file.getAbsolutePath(), 0755) != 0)
  	{
  		logger.severe(logPrefix + "Failed to make " + file.getName() + " executable.");
     	return false;
  	}
  	return true;
  }

	/**
	 * Any object is accepted, and its toString is used as the path. Returns false for null or an
	 * IO error. On an IO error the checksum may already hold part of the content.
	 */
	public static boolean checksumFile(Object file, Checksum checksum) {
		if (file == null) {
			return false;
		}

		FileInputStream in = null;
		try {
			in = new FileInputStream(file.toString());
			byte[] buffer = new byte[65536];
			int bytesRead;
			while ((bytesRead = in.read(buffer)) != -1) {
				checksum.update(buffer, 0, bytesRead);
			}
		} catch (IOException ioe) {
			return false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch(IOException ioe) {

				}
			}
		}
		return true;
	}

	public static long checksumCollectionOfFiles(Collection files, Checksum checksum) {
		if (checksum == null) {
			// A null checksum means CRC32, and only the final value is returned.
			checksum = new CRC32();
		}
		for (Iterator i = files.iterator(); i.hasNext();)
		{
			Object o = i.next();
			// Each name is hashed in the platform default charset before its content. Renaming or
			// reordering files changes the result, and an unreadable file still adds its name.
			byte[] bytes = (""+o).getBytes();
			checksum.update(bytes, 0, bytes.length);
			checksumFile(o, checksum);
		}
		return checksum.getValue();
	}
}
