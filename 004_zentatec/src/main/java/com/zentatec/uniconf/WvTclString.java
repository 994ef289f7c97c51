package com.zentatec.uniconf;

import java.util.Vector;
import java.util.logging.Logger;

/**
 * Escapes words for the Tcl-style lines that WvTclTokenReader splits, and unescapes the tokens
 * it returns. A word without specials goes as it is; one with balanced braces and no backslash
 * goes inside braces; any other gets a backslash before each special char. The empty string (and
 * null) is "{}".
 */
public class WvTclString {

  private static Logger logger = Logger.getLogger("com.zentatec.uniconf.WvTclString");

  private static final String specials = " \t\n\r{}\"\\";

  private WvTclString() {
  }

  public static String wvTclEscape(String s) {
    if (s == null || s.length() == 0)
      return "{}";

    boolean special = false;
    int depth = 0;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (specials.indexOf(c) >= 0)
        special = true;
      if (c == '{')
        depth++;
      else if (c == '}' && --depth < 0)
        break;
    }
    if (!special)
      return s;
    if (depth == 0 && s.indexOf('\\') < 0)
      return "{" + s + "}";

    StringBuilder sb = new StringBuilder(s.length() + 16);
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (specials.indexOf(c) >= 0)
        sb.append('\\');
      sb.append(c);
    }
    return sb.toString();
  }

  /**
   * Escapes every element of the vector in place (as its string form).
   */
  public static void wvTclEscape(Vector v) {
    for (int i = 0; i < v.size(); i++) {
      Object o = v.elementAt(i);
      v.setElementAt(wvTclEscape(o == null ? null : o.toString()), i);
    }
  }

  /**
   * A braced token loses its outer braces and is otherwise kept as it is; a quoted token loses
   * its quotes; backslash escapes are then removed from anything not braced.
   */
  public static String wvTclUnescape(String s) {
    if (s == null)
      return null;
    if (s.length() >= 2 && s.charAt(0) == '{' && s.charAt(s.length() - 1) == '}')
      return s.substring(1, s.length() - 1);
    if (s.length() >= 2 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"')
      s = s.substring(1, s.length() - 1);
    if (s.indexOf('\\') < 0)
      return s;

    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '\\' && i + 1 < s.length())
        c = s.charAt(++i);
      sb.append(c);
    }
    return sb.toString();
  }
}
