/*
 * Converts version strings to packed ints and back in two layouts: the old "major.minor" with 16
 * bits for each part, and the new "major.minor.revision" with 8, 8 and 16 bits. A string is routed
 * by its number of dots, and an int by whether its top byte is nonzero. The private helpers parse
 * and print the hex digits.
 */
package com.zentatec.uniconf;

import java.util.logging.Logger;

public class VerString {

  private static Logger logger = Logger.getLogger("com.zentatec.uniconf.VerString");

  /**
   * Converts verstring to its int representation.
   */
  public static int stringToVer(String version) {
    // A null string maps to 0, which verToString prints in the old layout as "0.0".
    if (version == null) {
      return 0;
    }
    else if (isNewVerstr(version)) {
      return stringToNewVer(version);
    }
    else {
      return stringToOldVer(version);
    }
  }

  /**
   * Converts its int representation to verstring.
   */
  public static String verToString(int version) {
    // Only the top byte is checked, so the layout is inferred from the value alone.
    if (isNewVer(version)) {
      return newVerToString(version);
    }
    else {
      return oldVerToString(version);
    }
  }

  /**
   * Returns a hex string representation of value, zero-padded to at least
   * fieldWidth characters.
   */
  private static String toHex(int value, int fieldWidth) {
    String result = Integer.toHexString(value);
    // Padding happens only when fieldWidth exceeds the digit count, so a width of 0 leaves the hex
    // digits unchanged.
    while (result.length() < fieldWidth) {
      result = "0" + result;
    }
    return result;
  }

  /**
   * Returns integer value for its hex char, i.e., '0' -> 0, 'a' -> 10, etc.
   */
  private static int fromHex(char c) {
    switch (c) {
      case '0': case '1': case '2': case '3': case '4':
      case '5': case '6': case '7': case '8': case '9':
        return c - '0';
      case 'A': case 'B': case 'C': case 'D': case 'E': case 'F':
        return c - 'A' + 10;
      case 'a': case 'b': case 'c': case 'd': case 'e': case 'f':
        return c - 'a' + 10;
    }
    // Non-hex characters give -1, and the parsers skip them rather than fail.
    return -1;
  }

  /**
   * Removes trailing 0s.
   */
  private static String trimTrailingZeros(String s) {
    int keepLength = s.length();
    // Trimming stops at a zero directly after the dot, so at least one digit always follows it:
    // "1.0000" becomes "1.0" and "1.0200" becomes "1.02".
    while (keepLength > 0 && s.charAt(keepLength-1) == '0' &&
        (keepLength <= 1 || s.charAt(keepLength-2) != '.')) {
      keepLength--;
    }
    return s.substring(0, keepLength);
  }

  /**
   * Converts to old, WvString version.
   */
  private static String oldVerToString(int ver) {
    int maj = (ver >> 16) & 0xFFFF;
    int min = ver & 0xFFFF;
    // The minor part is padded to four digits so that its digits read left-aligned, matching how
    // stringToOldVer pads a short minor.
    String result = toHex(maj, 0) + "." + toHex(min, 4);
    return trimTrailingZeros(result);
  }

  /**
   * Converts to new, UniVer version.
   */
  private static String newVerToString(int ver) {
    int maj = (ver >> 24) & 0xFF;
    int min = (ver >> 16) & 0xFF;
    int rev = ver & 0xFFFF;
    return toHex(maj, 0) + "." + toHex(min, 2) + "." + toHex(rev, 4);
  }

  /**
   * Converts from an old, WvString version string to int.
   */
  private static int stringToOldVer(String s) throws NumberFormatException {
    int maj = 0;
    int min = 0;
    int i;
    for (i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '.' || c == '_') {
        break;
      }
      int hex = fromHex(c);
      if (hex >= 0) {
        maj = (maj << 4) | hex;
      }
    }
    // bits counts how many of the four minor hex digits are still unfilled.
    int bits = 4;
    for (; i < s.length() && bits > 0; i++) {
      char c = s.charAt(i);
      int hex = fromHex(c);
      if (hex >= 0) {
        min = (min << 4) | hex;
        bits--;
      }
    }
    // Unfilled minor digits become trailing zeros: "1.2" gives maj 1 and min 2 with 3 digits free,
    // so min is shifted by 12 and the result is 0x00012000.
    return (maj << 16) | (min << (4 * bits));
  }

  /**
   * Converts from a new, UniVer version string to int.
   */
  private static int stringToNewVer(String s) {
    // We'll start by swallowing chars into each of three integers.
    int maj = 0;
    int min = 0;
    int rev = 0;

    int i;
    for (i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '.' || c == '_') {
        i++;
        break;
      }
      int hex = fromHex(c);
      if (hex >= 0) {
        maj = (maj << 4) | hex;
      }
    }

    // The minor part takes at most two hex digits and, unlike the revision, is not left-aligned.
    int bits = 2;
    for (; i < s.length() && bits > 0; i++) {
      char c = s.charAt(i);
      if (c == '.' || c == '_') {
        i++;
        break;
      }
      int hex = fromHex(c);
      if (hex >= 0) {
        min = (min << 4) | hex;
        bits--;
      }
    }

    bits = 4;
    for (; i < s.length() && bits > 0; i++) {
      char c = s.charAt(i);
      int hex = fromHex(c);
      if (hex >= 0) {
        rev = (rev << 4) | hex;
        bits--;
      }
    }

    // For example, "1.2.3" gives 0x01023000, which newVerToString prints as "1.02.3000".
    return (maj << 24) | (min << 16) | (rev << (4 * bits));
  }

  private static boolean isNewVer(int ver) {
    return (ver & 0xFF000000) != 0;
  }

  private static boolean isNewVerstr(String str) {
    int index = str.indexOf('.');
    // Two or more dots select the new layout.
    return index >= 0 && str.indexOf('.', index + 1) >= 0;
  }
}
