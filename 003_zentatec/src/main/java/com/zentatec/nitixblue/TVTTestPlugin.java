/*
 * On a status-report event, dumps every message from three packages' properties files into the
 * report stream, printing each raw value next to its form after lookup and formatting through the
 * localized bundle, so that missing or broken translations show up. handleEvent takes the
 * PrintStream from the event parameters and returns false for every event. printMessages loads
 * each properties file through the system class loader and skips a package whose file is missing
 * or unreadable. For a message with placeholders, it tries four sample argument sets in turn and
 * prints a marker line when none of them formats.
 */
package com.zentatec.nitixblue;

import com.zentatec.uniconf.ZentatecLocale;
import com.zentatec.utils.Property;
import com.zentatec.utils.PropertyList;

import java.io.InputStream;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.Date;
import java.util.ListIterator;
import java.util.ResourceBundle;
import java.util.logging.Logger;

public class TVTTestPlugin extends NDCPluginAdapter {
  private static Logger logger = Logger.getLogger("com.zentatec.nitixblue.TVTTestPlugin");

  @Override
  public boolean handleEvent(String eventName, Object[] eventParams) {
    if (eventName.equals("NDC:ReportStatus")) {
      // The first event parameter must be the PrintStream for the report.
      PrintStream out = (PrintStream)eventParams[0];
      printComZentatecMessages(out, "nitixblue");
      printComZentatecMessages(out, "domino");
      printComZentatecMessages(out, "licensing");
      out.println("<hr>");
    }
    return false;
  }

  private void printComZentatecMessages(PrintStream out, String packageName) {
      printMessages(out, "com/zentatec/"+packageName+"/msgs.properties", "com.zentatec."+packageName+".msgs");
  }

    private void printMessages(PrintStream out, String propertiesFile, String bundleBaseName) {
        InputStream is = ClassLoader.getSystemClassLoader().getResourceAsStream(propertiesFile);
        if (is == null) {
            return;
        }
        PropertyList list = new PropertyList();
        if (!list.readFrom(is)) {
            return;
        }
        ResourceBundle bundle = ZentatecLocale.getBundle(bundleBaseName);
        out.println("<hr>");
        out.println("<b>Messages from " + propertiesFile + ": </b>");

        // The sets supply nine strings, then Doubles at positions 1 and 2, then a single Date, so
        // that messages with number or date format elements can find matching argument types.
        Object[] vars1 = new Object[] { "var0", "var1", "var2", "var3", "var4", "var5", "var6", "var7", "var8" };
        Object[] vars2 = new Object[] { "var0", new Double(1), "var2", "var3" };
        Object[] vars3 = new Object[] { "var0", new Double(1), new Double(2), "var3" };
        Object[] vars4 = new Object[] { new Date() };
        Object[][] vars = new Object[][] { vars1, vars2, vars3, vars4 };

        ListIterator lit = list.listIterator();
        while (lit.hasNext()) {
            Property p = (Property)lit.next();
            String name = p.getName();
            Object o = p.getValue();
            // Non-string values are skipped, since only text messages can be formatted.
            if (!(o instanceof String)) continue;

            boolean printed = false;

            if (msgHasVariables(""+o)) {
                // try each set of sample arguments until one formats
                for (int i = 0; i < vars.length; i++) {
                    try {
                        // A format that throws for these argument types moves on to the next set.
                        MessageFormat f = ZentatecLocale.getMessageFormat(bundle, name);
                        String translated = f.format(vars[i]).toString();
                        out.println(name + " = " + o);
                        out.println(name + " = " +translated);
                        printed = true;
                        break;
                    } catch (Exception e) {
                    }
                }
            } else {
                out.println(name + " = " + o);
                // A message without placeholders is looked up directly, with no formatting.
                out.println(name + " = " + bundle.getString(name));
                printed = true;
            }

            // Reached only when every sample set threw, so the marker flags a message that could
            // not be formatted.
            if (!printed) {
                out.println(name + " = " + o);
                out.println(name + " = " +"??????????????");
            }

        }
    }

    // make assumptions to avoid having to parse...
    private boolean msgHasVariables(String msg) {
        // This is a quick scan, not a full parse: a brace counts unless it directly follows a
        // single quote, so "'{0}" gives false and "a {0}" gives true.
        if (msg.indexOf('{') < 0) return false;

        boolean ignoreNextChar = false;
        for (int i = 0; i < msg.length(); i++) {
            char c = msg.charAt(i);
            if (ignoreNextChar) {
                ignoreNextChar = false;
            } else {
                if (c == '\'') {
                    ignoreNextChar = true;
                } else if (c == '{') {
                    return true;
                }
            }
        }
        return false;
    }


}
