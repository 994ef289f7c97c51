package com.zentatec.uniconf;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class UniConfKeyDetector
{
  private static Logger logger = Logger.getLogger("com.zentatec.uniconf.UniConfKeyDetector");

  private PatternPlusTemplate[] patterns;

  /**
   * This can be set to null to turn off optimizing for this item.  For
   * instance, if one of our [at least one] patterns have * in the first
   * component, then it is not possible to filter based on the first component
   * because we cannot guarantee that we will match if the first component is
   * filtered ('*' does not only match literal '*', but rather an entire
   * component).
   */
  private HashSet firstComponents = new HashSet();

  private static final String ComponentWildcard = "[^/]*";

  /**
   * Create a key detector from an array of key templates.  The templates can
   * include wildcard components, which should match a particular component
   * of an actual key!
   */
  public UniConfKeyDetector(String[] keyTemplates, String[] wildcards)
  {
    // Don't bother comparing repeatedly, for each, but ONCE.
    Vector wilds = new Vector();

    if (wildcards != null)
    {
      for (int i = 0; i < wildcards.length; i++)
      {
        wilds.add(wildcards[i]);
      }
    }

    // Create a vector of pre-compiled patterns from the given key templates.
    // These can be sorted later on for preferential scanning.
    Vector temp = new Vector();

    for (int i = 0; i < keyTemplates.length; i++)
    {
      // Skip invalid keys.
      if ((keyTemplates[i] == null) || (keyTemplates[i].length() == 0)) continue;

      // Compile and add pattern.
      PatternPlusTemplate pt = new PatternPlusTemplate(keyTemplates[i], wilds);

      temp.add(pt);
    }

    // Merge our temporary vector into a real live pattern array.
    patterns = (PatternPlusTemplate[]) temp.toArray(new PatternPlusTemplate[temp.size()]);

    Arrays.sort(patterns);
  }

  private class PatternPlusTemplate
    implements Comparable
  {
    public final Pattern pattern;

    public final String template;

    private String[] components;

    public PatternPlusTemplate(String template, Vector wilds)
    {
      this.template = template;

      String regex = createRegex(template, wilds);

      pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
    }

    private String createRegex(String template, Vector wildcards)
    {
      // First, convert into regular expression.
      StringBuilder sb = new StringBuilder();

      components = template.split("/");

      for (int i = 0; i < components.length; i++)
      {
        String component = components[i];

        if (wildcards.contains(component))
        {
          component = ComponentWildcard;

          // Null value replacement with wildcard.
          components[i] = null;
        }

        if (i > 0) sb.append('/');

        sb.append(components[i] == null ? component : Pattern.quote(component));
      }

      // Null in the first component effectively turns off our key-filtering
      // optimizations.
      if (components.length > 0)
      {
        if (components[0] == null)
        {
          // Disable this optimization.
          firstComponents = null;
        }
        else if (firstComponents != null)
        {
          firstComponents.add(components[0].toLowerCase());
        }
      }

      return sb.toString();
    }

    public int compareTo(Object o)
    {
      String[] comp1 = components;
      String[] comp2 = ((PatternPlusTemplate)o).components;

      for (int i = 0; (i < comp1.length) || (i < comp2.length); i++)
      {
        if (i >= comp1.length) return 1;
        if (i >= comp2.length) return -1;

        String c1 = comp1[i];
        String c2 = comp2[i];

        if (c1 == null && c2 == null)
        {
          // Both wildcards, so still equal.
          continue;
        }
        else if (c1 == null && c2 != null)
        {
          // wildcards sort later.
          return +1;
        }
        else if (c1 != null && c2 == null)
        {
          // regular components sort before wildcards.
          return -1;
        }
        else if (c1.equalsIgnoreCase(c2))
        {
          continue;
        }

        // Straight string comparison otherwise.
        return (comp1[i].compareToIgnoreCase(comp2[i]));
      }

      return 0;
    }
  }

  /**
   * Returns the template (or concrete key) that matches this key, or null if
   * it doesn't match anything we're interested in.
   */
  public String getMatchingTemplate(String key)
  {
    // Check the component limits, if in effect.
    int index = key.indexOf('/');

    if (index > 0)
    {
      String firstComponent = key.substring(0, index).toLowerCase();

      if ((firstComponents != null) && !firstComponents.contains(firstComponent))
      {
        // Doesn't match any of the first components in our lookup table, so it
        // is impossible for this key to be in our set of matching keys.
        return null;
      }
    }

    for (int i = 0; i < patterns.length; i++)
    {
      if (patterns[i].pattern.matcher(key).matches())
      {
        return patterns[i].template;
      }
    }

    return null;
  }
}
