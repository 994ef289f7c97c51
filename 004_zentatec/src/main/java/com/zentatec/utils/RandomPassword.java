package com.zentatec.utils;

import java.security.SecureRandom;
import java.util.logging.Logger;

/**
 * Makes random passwords of letters and digits, with a length between min and max (inclusive).
 */
public class RandomPassword
{
  private static Logger logger = Logger.getLogger("com.zentatec.utils.RandomPassword");

  private static final String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

  private static SecureRandom random = new SecureRandom();

  private int min;
  private int max;

  public RandomPassword(int min, int max)
  {
    this.min = min;
    this.max = max;
  }

  public String generate()
  {
    int length = min + random.nextInt(max - min + 1);
    StringBuilder sb = new StringBuilder(length);
    for (int i = 0; i < length; i++)
      sb.append(chars.charAt(random.nextInt(chars.length())));
    return sb.toString();
  }
}
