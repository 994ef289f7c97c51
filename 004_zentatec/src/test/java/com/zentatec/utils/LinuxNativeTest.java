/*
 * Makes a file and a symlink to it, then checks that LinuxNative's lstat describes the link itself
 * and sees the file as a three-byte regular file.
 */
package com.zentatec.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class LinuxNativeTest
{
  @Test
  public void lstatSeesASymlinkAsALink() throws Exception
  {
    File dir = Files.createTempDirectory("liblinux").toFile();
    File file = new File(dir, "file");
    File link = new File(dir, "link");
    Files.write(file.toPath(), new byte[3]);
    LinuxNative ln = new LinuxNative();
    // lstat fills these ints, and st_mode and st_size read their fields from them.
    int[] statbuf = new int[7];
    try
    {
      assertEquals(0, ln.symlink(file.getPath(), link.getPath()));

      assertEquals(0, ln.lstat(link.getPath(), statbuf));
      assertTrue(LinuxNative.S_ISLNK(LinuxNative.st_mode(statbuf)));

      assertEquals(0, ln.lstat(file.getPath(), statbuf));
      assertFalse(LinuxNative.S_ISLNK(LinuxNative.st_mode(statbuf)));
      assertTrue(LinuxNative.S_ISREG(LinuxNative.st_mode(statbuf)));
      assertEquals(3, LinuxNative.st_size(statbuf));
    }
    finally
    {
      // The link and the file go first, since a directory must be empty before it can be deleted.
      link.delete();
      file.delete();
      dir.delete();
    }
  }
}
