package com.zentatec.uniconf;

import java.util.Vector;
import java.util.logging.Logger;

/**
 * Splits one full-name string into titles, first, middle, last (with surname prefixes) and
 * suffixes. Words are matched against the lists ignoring case and regardless of position.
 */
public class NameParser {

  private static Logger logger = Logger.getLogger("com.zentatec.uniconf.NameParser");

  /**
   * Each part holds its words separated by single spaces, in the order they appeared in the input.
   */
  private StringBuilder title = new StringBuilder();
  private StringBuilder first = new StringBuilder();
  private StringBuilder middle = new StringBuilder();
  private StringBuilder last = new StringBuilder();
  private StringBuilder suffix = new StringBuilder();

  private static final String[] titles = {
    "dr", "dr.", "miss", "mr", "mr.", "mrs", "mrs.", "ms", "ms."
  };

  private static final String[] suffixes = {
    "esq", "esq.", "esquire", "jr", "jr.", "sr", "sr.", "2", "ii", "iii", "iv"
  };

  private static final String[] prefixes = {
    "van", "vel", "von", "ben", "bin", "da", "dal", "de", "del", "e",
    "la", "le", "san", "st", "ste", "den", "der"
  };

  /**
   * <p>Create an instance with a full name. The full name must be in the
   * format <code>first_name middle_name(s) last_name</code>.</p>
   *
   * <p>Applicable titles and suffixes are: <code>dr dr. miss mr mr. mrs
   * mrs. ms ms. esq esq. esquire jr jr. sr sr. 2 ii iii iv</code>.</p>
   *
   * <p>Applicable surname prefixes are: <code>van vel von ben bin da dal
   * de del e la le san st ste den der</code>.</p>
   */
  public NameParser(String fullName) {
    if (fullName == null) {
      fullName = "";
    }

    // Order matters: titles, suffixes and prefixes are pulled out from anywhere in the name before
    // the first and last tokens are chosen, so "Mr. John Smith III" gets last name "Smith", not
    // "III". Any token equal to a listed word moves wherever it stands; for example, a given name
    // "Le" ends up in the last name.
    String[] names = split(fullName);
    names = removeAll(titles, names, title);
    names = removeAll(suffixes, names, suffix);
    // Prefixes enter last before the surname does, so "Dr Alice del Smith" gives "del Smith" and
    // "John Smith van" gives "van Smith".
    names = removeAll(prefixes, names, last);
    // A single remaining token becomes the last name and the first name stays empty: "Cher" gives
    // first "" and last "Cher". Null or empty input leaves every part empty.
    if (names.length > 0) {
      // Last name is always the last element in the tokens
      names = remove(names, names.length - 1, last);
    }
    if (names.length > 0) {
      // Firstname is always the first element in the tokens
      names = remove(names, 0, first);
    }
    // The middle is all that is remaining
    middle.append(concatStrings(names));
  }

  /**
   * <p>Return the first name preceded by all the titles in order. If no title
   * was detected, the result is only the first name.</p>
   *
   * <p>Example:</p>
   * <pre>
   *    Full Name                       First Name
   *    ---------                       ---------
   *    Mr. John Smith III              Mr. John
   *    Bob Smith                       Bob
   *    Dr Alice Smith esquire          Dr Alice
   * </pre>
   */
  public String firstName() {
    return concatStrings(new String[] {title.toString(), first.toString()});
  }

  /**
   * <p>Return either the name or all the names, depending on the
   * <code>fullName</code> specified in the constructor. Unlike
   * <code>firstName()</code> and <code>lastName()</code>, <b>it does not
   * include either the titles or the suffixs.</b></p>
   *
   * <p>Examples:</p>
   * <pre>
   *    Full Name                        Middle Name
   *    ---------                        -----------
   *    Mr. John Frank Smith III         Frank
   *    Bob Alex Smith                   Alex
   *    Dr Alice Joan Smith esquire      Joan
   * </pre>
   */
  public String middleName() {
    return middle.toString();
  }

  /**
   * <p>Return the last name preceeded by all the prefixes in order. That
   * is then followed by all the suffixes in order. If no prefix or suffix
   * was detected, the result is only the last name.</p>
   *
   * <p>Example:</p>
   * <pre>
   *    Full Name                        Last Name
   *    ---------                        ---------
   *    Mr. John Smith III esquire       Smith III esquire
   *    Bob Smith                        Smith
   *    Dr Alice del Smith               del Smith
   * </pre>
   */
  public String lastName() {
    return concatStrings(new String[] {last.toString(), suffix.toString()});
  }

  /**
   * <p>Return the full name, which is the concatenation of the following
   * components, separated ones by the next by a space character:</p>
   *
   * <ul>
   * <li>All the titles</li>
   * <li>The first name</li>
   * <li>The middle name(s)</li>
   * <li>All the prefixes</li>
   * <li>The last name</li>
   * <li>All the suffixes</li>
   * </ul>
   *
   * <p>Empty components are skipped.</p>
   */
  public String fullName() {
    return concatStrings(new String[]{firstName(), middleName(), lastName()});
  }

  /**
   * Class.toString() method. Returns the same value as <code>fullName()</code>
   */
  @Override
  public String toString() {
    return fullName();
  }

  // Split using only spaces; empty entries are dropped.
  private String[] split(String fullName) {
    // Only the space character separates words. Doubled spaces give empty tokens, which are
    // dropped, and a tab inside a token does not split it.
    String[] tokens = fullName.split(" ");
    Vector temp = new Vector();
    for (int i = 0; i < tokens.length; i++) {
      String s = tokens[i].trim();
      // Skip the 0-length and space entries
      if (s.length() > 0) {
        temp.add(s);
      }
    }
    return (String[]) temp.toArray(new String[temp.size()]);
  }

  /**
   * Moves every token found in strings into saveTo and returns the remaining tokens in their
   * original order.
   */
  private String[] removeAll(String[] strings, String[] tokens, StringBuilder saveTo) {
    Vector temp = new Vector();
    for (int i = 0; i < tokens.length; i++) {
      if (contains(strings, tokens[i])) {
        append(tokens[i], saveTo);
      }
      else {
        temp.add(tokens[i]);
      }
    }
    // Replace by the vector contents
    return (String[]) temp.toArray(new String[temp.size()]);
  }

  /**
   * index must lie within tokens; the constructor only calls this while at least one token is
   * left.
   */
  private String[] remove(String[] tokens, int index, StringBuilder saveTo) {
    append(tokens[index], saveTo);
    // Update the tokens (trick to remove an element from array)
    Vector temp = new Vector();
    for (int i = 0; i < tokens.length; i++) {
      if (i != index) {
        temp.add(tokens[i]);
      }
    }
    // Replace by the vector contents
    return (String[]) temp.toArray(new String[temp.size()]);
  }

  private boolean contains(String[] strings, String tokens) {
    for (int i = 0; i < strings.length; i++) {
      if (strings[i].equalsIgnoreCase(tokens)) {
        return true;
      }
    }
    return false;
  }

  private String concatStrings(String[] sarray) {
    return concatStrings(sarray, 0, sarray.length - 1);
  }

  /**
   * Joins the non-empty entries with single spaces. An empty array gives "" because hiIndex is
   * then -1.
   */
  private String concatStrings(String[] sarray, int loIndex, int hiIndex) {
    StringBuilder total = new StringBuilder(100);
    for (int i = loIndex; i <= hiIndex; i++) {
      // Tolerate an out of bounds loIndex
      if (i < 0) {
        continue;
      }
      // Tolerate an out of bounds hiIndex
      if (i >= sarray.length) {
        break;
      }
      // Skip 0-length Strings so no extra separators are added
      if (sarray[i].length() > 0) {
        append(sarray[i], total);
      }
    }
    return total.toString();
  }

  private void prepend(String s, StringBuilder sb) {
    if (sb.length() > 0) {
      sb.insert(0, ' ');
    }
    sb.insert(0, s);
  }

  /**
   * A space is added only between words, so the builder never starts with one.
   */
  private void append(String s, StringBuilder sb) {
    if (sb.length() > 0) {
      sb.append(' ');
    }
    sb.append(s);
  }
}
