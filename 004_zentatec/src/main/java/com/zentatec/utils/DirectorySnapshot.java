package com.zentatec.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Logger;

public class DirectorySnapshot 
{
  private static Logger logger = Logger.getLogger("com.zentatec.utils.DirectorySnapshot");

  private static String logPrefix = "DirectorySnapshot: ";

  /**
   * The directory for which this
   * <CODE>DirectorySnapshot</CODE> was created.
   */
  private final File snapshotDir;

  /**
   * A file in <CODE>snapshotDir</CODE> in which the
   * snapshot is saved (if <CODE>storeSnapshot()</CODE> is
   * called).
   */
  private final File snapshotFile;

  /**
   * The map of files in the snapshot. Each entry's key
   * is the filename and value is a <CODE>DirectorySnapshotEntry<CODE>.
   */
  private HashMap snapshotMap = new HashMap();

  /**
   * Create a new <CODE>DirectorySnapshot</CODE> for the given directory.
   * <CODE>storeSnapshot()</CODE> will store the snapshot in the named file
   * in the <CODE>DirectorySnapshot</CODE>'s <CODE>snapshotDir</CODE>.
   * @param snapshotDir the directory to first snapshot (using
   *  <CODE>takeSnapshot()</CODE>) then (optionally) store the
   *  directory snapshot using <CODE>storeSnapshot()</CODE>
   * @param snapshotFilename the filename in which to store the directory
   * snapshot (if <CODE>storeSnapshot()</CODE> is called). If null the
   * name used is ".snapshot")
   */
  public DirectorySnapshot(File snapshotDir, String snapshotFilename)
  {
    this.snapshotDir = snapshotDir;
    if (snapshotFilename == null)
      snapshotFilename = ".snapshot";
    snapshotFile = new File(this.snapshotDir, snapshotFilename);
  }

  public DirectorySnapshot(File snapshotDir)
  {
    this(snapshotDir, null);
  }

  public DirectorySnapshot(String snapshotDir)
  {
    this(new File(snapshotDir));
  }

  /**
   * Generate a new current directory snapshot for the directory this
   * <CODE>DirectorySnapshot</CODE> was created to snapshot.
   * This snapshot is generated in memory - this method does not
   * update the directory snapshot file.
   */
  public void takeSnapshot()
  {
    // A fresh map ensures that files removed since the previous call no longer appear.
    snapshotMap = new HashMap();
    File[] files = snapshotDir.listFiles();
    // listFiles gives null when the directory is missing, when the path is not a directory, or
    // when it cannot be read. Only an existing path is warned about, and in every case the
    // snapshot stays empty.
    if (files == null)
    {
      if (snapshotDir.exists())
        logger.warning(logPrefix + "Not a directory: " + snapshotDir);
      return;
    }
    for (int i = 0; i < files.length; i++)
    {
      File f = files[i];
      // Only do the snapshot on files.
      if (!f.isFile())
        continue;
      // Don't include the DirectorySnapshot file.
      if (f.equals(snapshotFile))
        continue;
      // Only direct children are listed, so the bare name is a unique key.
      snapshotMap.put(f.getName(), new DirectorySnapshotEntry(f));
    }
  }

  /**
   * Compute the difference between this snapshot and the given
   * newer snapshot.
   * @param newer the newer <CODE>DirectorySnapshot</CODE>.
   * @param newFiles will be populated with a list of filenames
   * of files in the newer snapshot but not in the older.
   * @param deletedFiles will be populated with a list of filenames
   * of files in the older snapshot but not in the newer.
   * @param changedFiles will be populated with a list of filenames
   * of files in both snapshots but whose length or last modified
   * time are different.
   * @return <CODE>true</CODE> if any filenames were added to
   * <CODE>newFiles</CODE>, <CODE>deletedFiles</CODE> or <CODE>changedFiles</CODE>.
   */
  public boolean diff(DirectorySnapshot newer, Vector newFiles, Vector deletedFiles, Vector changedFiles)
  {
    // The sizes are taken before anything is added because the vectors may already hold names from
    // the caller. The return value reports only what this call added: a newFiles holding 3 names
    // both before and after means no new files were found.
    int newFilesSize = newFiles.size();
    int deletedFilesSize = deletedFiles.size();
    int changedFilesSize = changedFiles.size();

    // First find the new files in the newer snapshot.
    getFilesNotPresent(newer, this, newFiles);
    // Then find the files in the older snapshot which are not in the newer one.
    getFilesNotPresent(this, newer, deletedFiles);
    // Go through the files in both directories. Check the length and last modification
    // time of each file. If these differ then the file is different (changed).
    for (Iterator it = snapshotMap.keySet().iterator(); it.hasNext(); )
    {
      String fileName = (String)it.next();
      DirectorySnapshotEntry mine = (DirectorySnapshotEntry)snapshotMap.get(fileName);
      DirectorySnapshotEntry theirs = (DirectorySnapshotEntry)newer.snapshotMap.get(fileName);
      // Skip any files which are not in the newer directory snapshot. These get flagged above
      // in the deleted files.
      if (theirs == null)
        continue;
      // This calls the DirectorySnapshotEntry overload, so a file counts as changed only when its
      // length or last-modified time differs. A file rewritten with the same length and timestamp
      // is not reported.
      if (!mine.equals(theirs))
        changedFiles.add(fileName);
    }
    return (newFilesSize != newFiles.size()
        || deletedFilesSize != deletedFiles.size()
        || changedFilesSize != changedFiles.size());
  }

  /**
   * Adds filenames in <CODE>ds1</CODE> not present in <CODE>ds2</CODE>
   */
  private void getFilesNotPresent(DirectorySnapshot ds1, DirectorySnapshot ds2, Vector filenames)
  {
    // Argument order decides the meaning: this collects names in ds1 that are missing from ds2.
    // Swapping the arguments turns new files into deleted ones.
    for (Iterator it = ds1.snapshotMap.keySet().iterator(); it.hasNext(); )
    {
      String fileName = (String)it.next();
      if (!ds2.snapshotMap.containsKey(fileName))
        filenames.add(fileName);
    }
  }

  /**
   * Compute the differences between the two given directory
   * snapshots and write the results to the log.
   * @param older the older <CODE>DirectorySnapshot</CODE>
   * @param newer the newer <CODE>DirectorySnapshot</CODE>
   */
  public static void diff(DirectorySnapshot older, DirectorySnapshot newer)
  {
    Vector newFiles = new Vector();
    Vector deletedFiles = new Vector();
    Vector changedFiles = new Vector();
    older.diff(newer, newFiles, deletedFiles, changedFiles);
    logFileVector("new file", newFiles);
    logFileVector("deleted file", deletedFiles);
    logFileVector("changed file", changedFiles);
  }

  private static void logFileVector(String what, Vector files)
  {
    logger.info(Convert.numberOf(what, files.size()) + ":");
    for (Iterator it = files.iterator(); it.hasNext(); )
      logger.info("  " + it.next());
  }

  /**
   * Returns the list of files in the directory this object was
   * instantiated to snapshot. Available only after <CODE>takeSnapshot()</CODE>
   * or <CODE>loadSnapshot()</CODE> is called.
   * <P>The list is sorted by filename.
   * @see #getEntries()
   * @return an array of <CODE>java.io.File</CODE> objects in the
   * directory this <CODE>DirectorySnapshot</CODE> was created to snapshot.
   */
  public File[] getFiles()
  {
    Vector temp = new Vector();
    for (Iterator it = snapshotMap.entrySet().iterator(); it.hasNext(); )
    {
      Map.Entry me = (Map.Entry)it.next();
      String fileName = (String)me.getKey();
      temp.add(new File(snapshotDir, fileName));
    }
    File[] files = (File[])temp.toArray(new File[temp.size()]);
    // Files are ordered by abstract pathname. All of them share snapshotDir, so this is in effect
    // filename order, with case sensitivity depending on the platform.
    Arrays.sort(files);
    return files;
  }

  /**
   * Returns the list of files in the directory this object was
   * instantiated to snapshot. Available only after <CODE>takeSnapshot()</CODE>
   * or <CODE>loadSnapshot()</CODE> is called.
   * <P>The list is sorted by filename.
   * @see #getFiles()
   * @return an array of <CODE>com.zentatec.utils.DirectorySnapshot.DirectorySnapshotEntry</CODE>
   * objects in the directory this <CODE>DirectorySnapshot</CODE> was created
   * to snapshot.
   */
  public DirectorySnapshotEntry[] getEntries()
  {
    Vector temp = new Vector();
    for (Iterator it = snapshotMap.entrySet().iterator(); it.hasNext(); )
    {
      Map.Entry me = (Map.Entry)it.next();
      String fileName = (String)me.getKey();
      DirectorySnapshotEntry entry = (DirectorySnapshotEntry)me.getValue();
      temp.add(entry);
    }
    DirectorySnapshotEntry[] entries = (DirectorySnapshotEntry[])temp.toArray(new DirectorySnapshotEntry[temp.size()]);
    Arrays.sort(entries);
    return entries;
  }

  /**
   * Load the directory snapshot into memory from the <CODE>snapshotFile</CODE>
   * passed to the constructor.
   * @return <CODE>true</CODE> if a directory snapshot file exists and was successfully
   * loaded.
   * @throws IOException if an I/O error occurs while accessing the directory
   * snapshot file.
   */
  public boolean loadSnapshot() throws IOException
  {
    // Entries are put into the existing map without clearing it, so loading after takeSnapshot
    // merges the two, and stored values replace same-named ones. A missing file returns false and
    // leaves the map untouched.
    FileInputStream in = null;
    try
    {
      in = new FileInputStream(snapshotFile);
      Properties props = new Properties();
      props.load(in);
      for (Iterator it = props.entrySet().iterator(); it.hasNext(); )
      {
        Map.Entry me = (Map.Entry)it.next();
        String fileName = (String)me.getKey();
        String storedPropertyString = (String)me.getValue();
        snapshotMap.put(fileName, new DirectorySnapshotEntry(fileName, storedPropertyString));
      }
      return true;
    }
    catch (FileNotFoundException e)
    {
      // Ignore file not found.
      return false;
    }
    finally
    {
      if (in != null)
        try { in.close(); } catch(Exception e) {}
    }
  }

  /**
   * Store the snapshot in memory to the <CODE>snapshotFile</CODE> passed to
   * the constructor.
   * @return <CODE>true</CODE> if successful.
   * @throws IOException if an I/O error occurs while creating or writing
   * to the <CODE>snapshotFile</CODE>.
   */
  public boolean storeSnapshot() throws IOException
  {
    FileOutputStream out = null;
    try
    {
      // An existing snapshot file is truncated here. takeSnapshot skips this file, so it never
      // lists itself.
      out = new FileOutputStream(snapshotFile);
      Properties props = new Properties();
      for (Iterator it = snapshotMap.entrySet().iterator(); it.hasNext(); )
      {
        Map.Entry me = (Map.Entry)it.next();
        String fileName = (String)me.getKey();
        DirectorySnapshotEntry entry = (DirectorySnapshotEntry)me.getValue();
        String storedPropertyString = entry.getStoredPropertyString();
        props.setProperty(fileName, storedPropertyString);
      }
      // Properties.store escapes keys, so filenames containing '=', ':' or spaces load back
      // unchanged.
      props.store(out, "Entries are: <filename> = < file length> , < file last modified time>");
      return true;
    }
    finally
    {
      if (out != null)
        try { out.close(); } catch(Exception e) {}
    }
  }

  /**
   * The entries in the <CODE>snapshotMap</CODE>.
   */
  public static class DirectorySnapshotEntry implements Comparable
  {
    private final String fileName;
    private final long fileLength;
    private final long fileLastModified;

    public DirectorySnapshotEntry(File file)
    {
      this.fileName = file.getName();
      this.fileLength = file.length();
      this.fileLastModified = file.lastModified();
    }

    /**
     * Parses the "length,lastModified" form written by getStoredPropertyString; "1024,5000" gives
     * length 1024 and time 5000. Any other shape, a non-numeric part or a null string logs a
     * warning and leaves both at 0. The final fields are assigned in the finally block so that
     * every path sets them.
     */
    public DirectorySnapshotEntry(String fileName, String storedPropertyString)
    {
      // Set the defaults in case we catch an error.
      long fileLength = 0;
      long fileLastModified = 0;
      try
      {
        String[] items = storedPropertyString.split(",");
        if (items.length != 2)
        {
            logger.warning(logPrefix + "Invalid entry: " + fileName + " = " + storedPropertyString);
        }
        else
        {
          fileLength = Long.parseLong(items[0]);
          fileLastModified = Long.parseLong(items[1]);
        }
      }
      catch (Exception e)
      {
        logger.warning(logPrefix + "Invalid entry: " + fileName + " = " + storedPropertyString + " (" + e + ")");
      }
      finally
      {
        this.fileName = fileName;
        this.fileLength = fileLength;
        this.fileLastModified = fileLastModified;
      }
    }

    public String getStoredPropertyString()
    {
      // Must stay in step with the parsing constructor: two decimal longs joined by one comma,
      // with no spaces.
      return "" + fileLength + "," + fileLastModified;
    }

    /**
     * Compare the given entry with this entry.
     * @return <CODE>true</CODE> if the given entry
     * matches this entry.
     */
    public boolean equals(DirectorySnapshotEntry other)
    {
      return (
        fileName.equals(other.fileName)
        && fileLength == other.fileLength
        && fileLastModified == other.fileLastModified
      );
    }

    /**
     * Compare the given <CODE>File</CODE> with this entry's file.
     * @return <CODE>true</CODE> if the given <CODE>java.io.File</CODE>
     * matches this entry.
     */
    public boolean equals(File other)
    {
      // Reads the file's current attributes on each call. A file that no longer exists reports 0
      // for both length and time.
      return (
        fileName.equals(other.getName())
        && fileLength == other.length()
        && fileLastModified == other.lastModified()
      );
    }

    /**
     *
     * @param o the object to compare to.
     * @return a negative integer, zero, or a positive integer as this object
     * is less than, equal to, or greater than the specified object.
     * Will be negative if o is not a
     * <CODE>DirectorySnapshotEntry
     * </CODE>.
     */
    public int compareTo(Object o)
    {
      // Any other kind of object makes this entry sort first.
      if (!(o instanceof DirectorySnapshotEntry))
        return -1;

      DirectorySnapshotEntry other = (DirectorySnapshotEntry)o;
      int compare = fileName.compareTo(other.fileName);
      if (compare != 0)
        return compare;
      // Ties on name are broken by last-modified time, then by length. This makes 0 come back
      // exactly when equals(DirectorySnapshotEntry) is true.
      if (fileLastModified < other.fileLastModified)
        return -1;
      if (fileLastModified > other.fileLastModified)
        return 1;
      if (fileLength < other.fileLength)
        return -1;
      if (fileLength > other.fileLength)
        return 1;
      return 0;
    }

    public String getName()
    {
      return fileName;
    }

    public long getLength()
    {
      return fileLength;
    }

    public long getLastModified()
    {
      return fileLastModified;
    }

    public String toString()
    {
      return
        fileName + " "
        + fileLength + " "
        + new Date(fileLastModified);
    }
  }
}
