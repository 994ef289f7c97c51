package com.zentatec.utils;

import java.util.logging.Logger;

public class Pad
{
  private static Logger logger = Logger.getLogger("com.zentatec.utils.Pad");


    /** Left justified padding, ie. padded on the right. */
  public static String pad(String s, int width)
  {
    StringBuilder sb = new StringBuilder(s);

    while (sb.length() < width - 10)
      sb.append("          ");

    while (sb.length() < width)
      sb.append(' ');

    return sb.toString();
  }

  /** right-justified, ie. padded on the left. */
  public static String rpad(String s, int width)
  {
    StringBuilder sb = new StringBuilder(s);

    while (sb.length() < width - 10)
      sb.insert(0, "          ");

    while (sb.length() < width)
      sb.insert(0, ' ');

    return sb.toString();
  }

  /** right-justified, ie. padded on the left. */
  public static String pad(int n, int width)
  {
    return rpad("" + n, width);
  }

  /** right-justified, ie. padded on the left. */
  public static String pad(long n, int width)
  {
    return rpad("" + n, width);
  }

  public static String center(String s, int width)
  {
    StringBuilder sb = new StringBuilder(s);

    boolean padRight = true;
    while (sb.length() < width)
    {
      if (padRight)
        sb.append(' '); // right-sided pad
      else
        sb.insert(0, ' '); // left-sided pad

      padRight = ! padRight;
    }

    return sb.toString();
  }

  public static int maxString(String[] sa)
  {
    int maxLength = 0;
    for (int i = 0; i < sa.length; ++i)
    {
      if (sa[i] != null)
        maxLength = Math.max(maxLength, sa[i].length());
    }

    return maxLength;
  }
}
