/*
 * Keeps username-to-password entries in a Properties file, loaded once by the constructor and
 * rewritten in full on every change. Values are padded to at least 16 bytes, encoded through
 * Base64Utils and prefixed with "{OBFU}". getPassword undoes this and returns values that lack the
 * prefix as stored. The public methods lock the instance, so the map and its file change together
 * for callers sharing one cache.
 */
package com.zentatec.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PasswordCache
{
  private static Logger logger = Logger.getLogger("com.zentatec.utils.PasswordCache");

  //

  private final File cacheFile;
  private Properties cache;

  public PasswordCache(File cacheFile)
  {
    this.cache = new Properties();
    this.cacheFile = cacheFile;

    FileInputStream in = null;

    try
    {
      in = new FileInputStream(cacheFile);
      // A missing file just leaves the cache empty; other load errors are logged, and construction
      // still completes.
      cache.load(in);
    }
    catch (FileNotFoundException e)
    {
      // File doesn't exist. No big deal.
    }
    catch (Exception e)
    {
      logger.log(Level.SEVERE, "PasswordCache.<init>", e);
    }
    finally
    {
      if (in != null)
      {
        try
        {
          in.close();
        }
        catch (Exception e)
        {
        }
      }
    }
  }

  public synchronized boolean modifyPassword(String username, String password)
  {
    // A null password removes the entry, so the rewritten file no longer lists the user.
    if (password == null)
      cache.remove(username);
    else
      cache.setProperty(username, obfuscate(password));

    FileOutputStream out = null;

    try
    {
      out = new FileOutputStream(cacheFile);
      // Rewrites every entry over the old file; on failure the in-memory change is kept and false
      // is returned.
      cache.store(out, null);
      return true;
    }
    catch (Exception e)
    {
      logger.log(Level.SEVERE, "PasswordCache.modifyPassword (storing cache)", e);
      return false;
    }
    finally
    {
      if (out != null)
      {
        try
        {
          out.close();
        }
        catch (Exception e)
        {
        }
      }
    }
  }

  public synchronized String getPassword(String username)
  {
    return deobfuscate(cache.getProperty(username, null));
  }

  public synchronized Set getUsernames()
  {
    // The Properties key set is a live view, so later changes show through it.
    return cache.keySet();
  }

  public synchronized void dump()
  {
    Enumeration en = cache.keys();
    while (en.hasMoreElements())
    {
      String username = (String) en.nextElement();
      String password = getPassword(username);
      logger.info(username + " = " + (password == null ? "pw:<null>" : "pw:<non-null>"));
    }
  }

  //

  private String obfuscate(String password)
  { 
    byte[] bytes = password.getBytes();

    // We want the users password to appear obfuscated. We'll pad it
    //   to a decent length, 16 chars.
    if (bytes.length < 16) 
    {
      // The < 16 test guarantees room for the terminator: a 5-byte password gives 5 real bytes, a
      // zero at index 5 and 10 random bytes. Passwords of 16 or more bytes are encoded as they
      // are, with no terminator.
      byte[] newBytes = new byte[16];

      // Seed with random data
      Random random = new Random();
      random.nextBytes(newBytes);

      // Copy old data (ie. real password)
      for (int i = 0; i < bytes.length; ++i)
        newBytes[i] = bytes[i];

      newBytes[bytes.length] = 0; // Terminator, so deobfuscate can strip the random padding.
      bytes = newBytes;
    }

    return "{OBFU}" + Base64Utils.encodeToString(bytes);
  }

  private String deobfuscate(String obfuscatedPassword)
  {
    // null hunting
    if ((obfuscatedPassword == null) || (! obfuscatedPassword.startsWith("{OBFU}")))
      return obfuscatedPassword;

    try
    {
      String temp = Base64Utils.decodeToString(obfuscatedPassword.substring(6));
      // Cuts at the first char of code zero, dropping the terminator and the random padding after
      // it.
      int index = temp.indexOf(0);
      if (index >= 0)
        temp = temp.substring(0, index);
      return temp;
    }
    catch (Exception e)
    {
      logger.log(Level.SEVERE, "PasswordCache.deobfuscatePassword", e);
      return obfuscatedPassword;
    }
  }
}
