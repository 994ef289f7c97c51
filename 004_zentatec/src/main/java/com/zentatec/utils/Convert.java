package com.zentatec.utils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * Utilities for string formatting and conversions.
 */
public class Convert {
  //-----------------------------------------------------------------------------
  // Class variables
  //-----------------------------------------------------------------------------
  private static Logger logger     = Logger.getLogger("com.zentatec.utils.Convert");

  private static final int ONE_KB = 1024;
  private static final int ONE_MB = ONE_KB * ONE_KB;
  /**
   * 1,073,741,824 still fits in an int; the ratios below are computed in double.
   */
  private static final int ONE_GB = ONE_KB * ONE_KB * ONE_KB;

  //-----------------------------------------------------------------------------
  // secondsToString - print out in a human readable format
  //
  //  secondsToString(0) returns "0 seconds"
  //  secondsToString(14) returns "14 seconds"
  //  secondsToString(60) returns "1 minute and 0 seconds"
  //  secondsToString(63) returns "1 minute and 3 seconds"
  //  secondsToString(4000) returns "1 hour, 6 minutes and 40 seconds"
  //-----------------------------------------------------------------------------
  public static String secondsToString(int seconds) {
    // Example: 4000 s gives 66 minutes with 40 s left, then 1 hour and 6 minutes.
    int minutes = seconds / 60;
    seconds -= (minutes * 60);
    int hours = minutes / 60;
    minutes -= (hours * 60);

    if (hours > 0) {
      return numberOf("hour",hours) + ", " + numberOf("minute",minutes) + " and " + numberOf("second",seconds);
    } else if(minutes > 0) {
      return numberOf("minute",minutes) + " and " + numberOf("second",seconds);
    } else {
      return numberOf("second",seconds);
    }
  }

  
  public static String millisecondsToString(long millis) {
    String sign = "";
    // The sign is handled separately so the padding below only sees non-negative values.
    if(millis < 0) {
      // Strip the (-) sign
      millis *= -1;
      sign = "-";
    }
    
    long seconds = millis/1000; 
    
    // Remove the seconds from the millis, so that there are only 
    // three digits left in millis
    millis = millis % 1000;
    
    // Now pad millis with 0s to make millis 3 characters of a 
    // string.  Do this by prepending 2 zeros to the string if 
    // millis is less than 10; prepend 1 zero if millis is less
    // than 100 and greater than 9
    String sMillis = millis+"";
    
    // Pads to three digits: 4 becomes "004", 45 becomes "045".
    if (sMillis.length() == 1) 
      sMillis = "00" + sMillis;
    else if (sMillis.length() == 2) 
      sMillis = "0" + sMillis;
    
    // Now convert seconds to minutes
    long minutes = seconds/60;
    
    // Now we can remove minutes from seconds;
    // and we don't need to mod seconds by 60.
    seconds -= minutes*60;
    
    String sSeconds = seconds+"";
    if (sSeconds.length() == 1)
      sSeconds = "0" + sSeconds;
    
    // Now convert minutes to hours
    long hours = minutes/60;
    
    // Again we can remove hours from minutes.
    minutes -= hours*60;
    
    String sMinutes = minutes+"";
    if (sMinutes.length() == 1)
      sMinutes = "0" + sMinutes;
    
    // Hours do not wrap at 24: 90,000,000 ms gives "25:00:00.000"; 3,723,004 ms gives
    // "01:02:03.004".
    String sHours = hours+"";
    if (sHours.length() == 1) 
      sHours = "0" + sHours;
    
    // Finally, return the answer.
    return sign + sHours + ":" + sMinutes + ":" + sSeconds +"." + sMillis;
  }
  

  public static String numberOf(String unit, int quantity) {
    // Only exactly 1 is singular; 0 and negative counts take the plural, e.g. "0 seconds".
    if(quantity == 1)
	    return "1 " + unit;
		else
		  return quantity + " " + unit + "s";
  }
  
  /**
   * Returns a string formatted to look nice.  For example, given 900, returns
   * "900 bytes".  Given 9000 returns "8.8 kilobytes".
   * @param bytes the byte count.
   * @param showExactBytes whether to show the exact number of bytes too.
   * @return a string.
   */
  public static String bytesToString(long bytes, boolean showExactBytes) {
    // Negative counts also land here and print as plain bytes.
    if(bytes < ONE_KB)
      return "" + bytes + " bytes";
    
    DecimalFormat df = new DecimalFormat();
    df.setMaximumFractionDigits(1);
    
    // Example: 9000 bytes is 8.789 KB, shown with at most one fraction digit as "8.8 kilobytes".
    double kb = (double) bytes / (double) ONE_KB;
    double mb = (double) bytes / (double) ONE_MB;
    double gb = (double) bytes / (double) ONE_GB;
    
    if(showExactBytes) {
      if(bytes < ONE_MB)
        return bytes + " bytes (" + df.format(kb) + " kilobytes)";
      else if(bytes < ONE_GB)
        return bytes + " bytes (" + df.format(mb) + " megabytes)";
      else
        return bytes + " bytes (" + df.format(gb) + " gigabytes)";
    }
    else {
      if(bytes < ONE_MB)
        return df.format(kb) + " kilobytes";
      else if(bytes < ONE_GB)
        return df.format(mb) + " megabytes";
      else
        return df.format(gb) + " gigabytes";
    }
  }
  
  public static String arrayToString(Object[] a) {
    if(a == null)
      return "<null>";
      
    return arrayToString(a, a.length);
  }
    
  
  public static String arrayToString(Object[] a, int maxElements) {
    if(a == null)
      return "<null>";
      
    StringBuilder sb = new StringBuilder();
    sb.append("[");
    for(int i=0; i<a.length && i<maxElements; i++) {
      if(i>0)
        sb.append(',');
        
      if(a[i] == null)
        sb.append("<null>");
      else
        sb.append(a[i].toString());
    }
    
    // With maxElements of 2 and 5 elements, the first two are printed followed by ",<3 elements
    // omitted>".
    int remainder = a.length - maxElements;
    if(remainder > 0) {
      sb.append(",<" + remainder + " elements omitted>");
    }
      
    sb.append("]");
    
    return sb.toString(); 
  }
  

  public static String arrayToString(boolean[] a) {
    if(a == null)
      return "<null>";
      
    StringBuilder sb = new StringBuilder();
    sb.append("[");
    for(int i=0; i<a.length; i++) {
      if(i>0)
        sb.append(',');
        
      if(a[i])
        sb.append("true");
      else
        sb.append("false");
    }
    
    sb.append("]");
    
    return sb.toString(); 
  }
  


  public static String vectorToString(Vector v) {
    if(v == null)
      return "<null>";
      
    return vectorToString(v, v.size());
  }
    
  
  public static String vectorToString(Vector v, int maxElements) {
    if(v == null)
      return "<null>";
      
    StringBuilder sb = new StringBuilder();
    sb.append("[");
    for(int i=0; i<v.size() && i<maxElements; i++) {
      if(i>0)
        sb.append(',');
        
      Object o = v.elementAt(i);
        
      if(o == null)
        sb.append("<null>");
      else
        sb.append(o.toString());
    }
    
    int remainder = v.size() - maxElements;
    if(remainder > 0) {
      sb.append(",<" + remainder + " elements omitted>");
    }
      
    sb.append("]");
    
    return sb.toString(); 
  }
    
  
  public static HashSet arrayToHashSet(Object[] array) {
    HashSet s = new HashSet();
    
    if(array != null) {
      for(int i=0; i<array.length; i++) {
        s.add(array[i]);
      }
    }
    return s;
    
  }
  
  /**
   * Computes the transfer rate per seconds.
   * @param bytes     The number of bytes transferred during some time period.
   * @param millis  The number of millisecond the bytes were transferred.
   * @return      e.g., "20 megabytes per second."
   */
  public static String bytesPerSecond(long bytes, long millis) {
    // Zero elapsed time is treated as 1 ms so the division stays finite.
    if(millis==0)
      millis=1;
    
    // Example: 1,048,576 bytes in 500 ms is 2,097,152 bytes per second, "2097152 bytes (2
    // megabytes) per second".
    return bytesToString(((long) (((double) bytes) / millis * 1000.0)), true) + " per second";
  }

  
  /**
   * Computes the rate at which some number of events occurred during some length
   * of time.
   * @param thingName  The name of each event, e.g. "byte".
   * @param things     The total number of events that occurred.
   * @param millis   The number of millis during which all of the events occurred.
   * @returns        "x seconds per thing", or "x thing(s) per second"
   */
  public static String thingsPerSecond(String thingName, int things, long millis) {
    if(millis == 0) {
      millis = 1;
    }
    // With no events there is no seconds-per-event figure, so zero per second is reported.
    if(things == 0) {
      return numberOf(thingName, things) + " per second";
    }
    int pdu_per_second = (int) (((double) things) / millis * 1000.0);
    
    // Below one per second the integer rate truncates to 0, so switch to seconds per event: 3 in
    // 10,000 ms gives "3.33 seconds per <thingName>".
    if (pdu_per_second > 0)
      return numberOf(thingName, pdu_per_second) + " per second";
    
    double seconds_per_PDU = (millis / (double) things) / 1000.0;
    DecimalFormat df = new DecimalFormat();
    df.setMaximumFractionDigits(2);
    
    return df.format(seconds_per_PDU) + " seconds per " + thingName;      
  }
  
  /**
   * Returns "was"/"were" depending on the value of the integer. 
   */
  public static String wasWere(int num) {
    if(num==1)
      return "was";
    else 
      return "were";
  }
  
  public static String[] propertiesToStringArray(Properties p) {
    // Only the object's own entries are listed, not defaults from a parent Properties; order
    // follows hash iteration.
    String[] out = new String[p.size()];
    int index=0;
    for(Iterator it = p.keySet().iterator(); it.hasNext();) {
      String key = it.next().toString();
      String value = p.getProperty(key);
      out[index++] = key + "=" + value;
    }
    return out;
  }
  
  /** 
   * convert an ascii-hex string to a byte array
   * e.g. "abC" is 3 chars and only 1.5 bytes, so it is rejected.
   * "0102ABFF" gives a byte array with length 4, and values 0x01, 0x02, 0xAB, 0xFF
   */
  public static byte[] hexStringToByteArray(String hex) throws NumberFormatException {
    if(hex == null)
      return null;
      
    if(hex.length() == 0)
      return new byte[0];
      
    // Odd lengths are rejected before parsing so no half byte is silently dropped.
    if(hex.length() % 2  != 0) {
      throw new NumberFormatException("Input hex string must be even length");
    }
    
    byte[] data = new byte[hex.length() / 2];
    for (int i = 0; i < data.length; i++) {
      // Each pair parses in base 16, so "AB" and "ab" both give 0xAB; values above 0x7F become
      // negative bytes.
      data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    }
  
    return data;
  }

  public static String byteArrayToHexString(byte[] data) {
    if(data == null)
      return null;
      
    if(data.length == 0)
      return "";
      
    StringBuilder sb = new StringBuilder(data.length * 2);
    for (int i = 0; i < data.length; i++) {
      // The mask is needed because a byte shifted right keeps its sign: 0xAB >> 4 is 0xFFFFFFFA,
      // and & 0x0f leaves 0xA.
      sb.append(hexDigit((data[i] >> 4) & 0x0f));
      sb.append(hexDigit(data[i] & 0x0f));
    }
    return sb.toString();
  }
  
  public static char hexDigit(int digit) {
    if (digit >= 0 && digit <= 9) {
      return (char) ('0' + digit);
    } else if (digit >= 10 && digit <= 15) {
      // Digits 10 to 15 come out upper case, as in "0102ABFF".
      return (char) ('A' + (digit - 10));
    } else return '?';
  }

  ////////////////////////////////////////////////////////////////////////////////
  //                        Line-Folding Methods
  ////////////////////////////////////////////////////////////////////////////////
  /**
   * folds the input string into chunks of specified length. uses line-separator
   * retrieved from system properties (defaults to unix line-separator)
   */
  public static String  fold(String input, int maxLineLength) {
    String lf = System.getProperty("line.separator", "\n");
    // maxLineLength must be greater than zero; zero would divide by zero here.
    StringBuilder sb = new StringBuilder(input.length() + 1 + (input.length() / maxLineLength));
    int offset = 0;
    while(offset < input.length()) {
      int append = ((offset + maxLineLength) <= input.length()) ?
                                maxLineLength : (input.length() - offset);
      sb.append(input.substring(offset, offset + append));
      // Every chunk, the last included, ends with a line separator; empty input gives an empty
      // string.
      sb.append(lf);
      offset += maxLineLength;
    }
    return sb.toString();
  }
  

  ////////////////////////////////////////////////////////////////////////////////
  //                 Iso-8601 Date/Time Conversion Methods
  ////////////////////////////////////////////////////////////////////////////////
  /**
   * Converts current system-time to an ISO-8601 formatted string.
   * Basic Format: yyyyMMddTHHmmss,SSSZ
   * Example: 19970925T160000,000-0400
   * @return  date/time in ISO-8601 formatted string.
   */
  public static String nowToISO8601()
  {
    return millisToISO8601(System.currentTimeMillis());
  }
   
  /**
   * Converts a time in milliseconds to an ISO-8601 formatted string.
   * Basic Format: yyyyMMddTHHmmss,SSSZ
   * Example: 19970925T160000,000-0400
   * @return  date/time in ISO-8601 formatted string.
   */
  public static String millisToISO8601(long millis)
  {
    return dateToISO8601(new Date(millis));
  }
   
  /**
   * Converts date/time from a java.util.Date object to an ISO-8601 formatted 
   * string.
   * Basic Format: yyyyMMddTHHmmss,SSSZ
   * Example: 19970925T160000,000-0400
   * @return  date/time in ISO-8601 formatted string.
   */
  public static String dateToISO8601(Date date)
  {
    // A null date gives the text "null", not a null reference.
    if(date == null)
      return "null";
      
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    return calendarToISO8601(cal);
  }

  /**
   * Converts date/time from a java.util.Calendar object to an 
   * ISO-8601 formatted string.
   * Basic Format: yyyyMMddTHHmmss,SSSZ
   * Example: 19970925T160000,000-0400
   * @return  date/time in ISO-8601 formatted string.
   */
  public static String calendarToISO8601(Calendar cal)
  {
    if(cal == null)
      return "null";

    // T and the comma are quoted literals; SSS is milliseconds padded to three digits and Z the
    // numeric zone offset such as -0400.
    SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd'T'HHmmss','SSSZ");
    // Formats in the calendar's own zone rather than the default zone.
    df.setTimeZone(cal.getTimeZone());
    return df.format(cal.getTime());
  }

}
