/*
 * Converts passwords between plain text and a "{OBFU}"-prefixed Base64 form, and recognises the
 * NOLOGIN marker; any password under 16 characters is padded to exactly 16 before encoding.
 */
package com.zentatec.uniconf;

import com.zentatec.utils.Base64Utils;

import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * For de-obfuscating a password stored in uniconf.
 */
public class UniConfPasswordDecoder
{
  private static Logger logger = Logger.getLogger("com.zentatec.uniconf.UniConfPasswordDecoder");

  public static String decodePassword(String password)
  {
    // Values without the prefix, and null, are returned unchanged; if decoding throws, the error
    // is logged and the original prefixed string is returned.
    if (password != null && password.startsWith("{OBFU}"))
    {
      try
      {
        String temp = Base64Utils.decodeToString(password.substring(6));

        // We decoded it, now drop the terminating null and any padding after it.
        int index = temp.indexOf('\0');

        if (index >= 0)
        {
          temp = temp.substring(0, index);
        }

        // Return the results.
        password = temp;
      }
      catch (Exception e)
      {
        logger.log(Level.SEVERE, "UniConfPasswordDecoder.decodePassword", e);
      }
    }

    return password;
  }

  public static String encodePassword(String password)
  {
    if (password == null)
    {
      return null;
    }

    if (password.startsWith("{OBFU}"))
    {
      return password;
    }

    // Pad with randomness if too short.
    if (password.length() < 16)
    {
      // The NUL marks where decodePassword cuts the value; for example "abc" becomes "abc", a NUL
      // and 12 random characters, 16 in all.
      password += '\0';

      Random random = new Random();

      while (password.length() < 16)
      {
        password += (char)(random.nextInt() & 0xFF);
      }
    }

    return "{OBFU}" + Base64Utils.encodeToString(password);
  }

  public static final String NOLOGIN = "NOLOGIN";

  public static boolean isNoLoginPassword(String password)
  {
    return NOLOGIN.equals(password);
  }
}
