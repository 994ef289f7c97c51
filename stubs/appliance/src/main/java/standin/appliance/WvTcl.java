/*
 * Stand-in part of the appliance's UniConf and idb daemons: the WvTcl word quoting both protocols use,
 * read the way the clients' WvTclTokenReader splits words (braces group, double quotes group, a backslash
 * escapes the next character) and written so that the clients read each word back whole.
 */
package standin.appliance;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

final class WvTcl
{
    private static final String SPECIAL = " \t\r\n{}\"\\";

    private WvTcl() {}

    /** Quotes one word: plain if it has no special characters, in braces if they balance, else backslashes. */
    static String escape(String s)
    {
        if (s == null || s.isEmpty())
            return "{}";
        boolean plain = true;
        int depth = 0;
        boolean balanced = s.indexOf('\\') < 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (SPECIAL.indexOf(c) >= 0)
                plain = false;
            if (c == '{')
                depth++;
            else if (c == '}' && --depth < 0)
                balanced = false;
        }
        if (plain)
            return s;
        if (balanced && depth == 0)
            return "{" + s + "}";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (SPECIAL.indexOf(c) >= 0)
                sb.append('\\');
            sb.append(c);
        }
        return sb.toString();
    }

    /** Joins words into one line, each quoted. */
    static String line(String... words)
    {
        StringBuilder sb = new StringBuilder();
        for (String w : words) {
            if (sb.length() > 0)
                sb.append(' ');
            sb.append(escape(w));
        }
        return sb.toString();
    }

    /** Removes one word's quoting: outer braces (content kept as is), outer double quotes, backslashes. */
    static String unescape(String t)
    {
        if (t.length() >= 2 && t.charAt(0) == '{' && t.charAt(t.length() - 1) == '}')
            return t.substring(1, t.length() - 1);
        if (t.length() >= 2 && t.charAt(0) == '"' && t.charAt(t.length() - 1) == '"')
            t = t.substring(1, t.length() - 1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            if (c == '\\' && i + 1 < t.length())
                c = t.charAt(++i);
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Reads the words of the next command (up to a newline outside braces), unquoted.
     * Returns null at the end of input.
     */
    static List<String> readCommand(Reader in) throws IOException
    {
        List<String> words = new ArrayList<>();
        StringBuilder tok = null;
        int depth = 0;
        char end = ' ';
        boolean esc = false;
        int r;
        while ((r = in.read()) != -1) {
            char c = (char) r;
            if (tok == null) {
                if (c == '\n')
                    return words;
                if (c == ' ' || c == '\t' || c == '\r')
                    continue;
                tok = new StringBuilder().append(c);
                end = c == '"' ? '"' : c == '{' ? '}' : ' ';
                depth = c == '{' ? 1 : 0;
                esc = c == '\\';
                continue;
            }
            if (esc) {
                tok.append(c);
                esc = false;
                continue;
            }
            esc = c == '\\';
            if (c == '{')
                depth++;
            else if (c == '}')
                depth--;
            if (depth > 0) {
                tok.append(c);
            } else if (end == ' ' && " \t\r\n".indexOf(c) >= 0) {
                words.add(unescape(tok.toString()));
                tok = null;
                if (c == '\n')
                    return words;
            } else {
                tok.append(c);
                if (c == end) {
                    words.add(unescape(tok.toString()));
                    tok = null;
                }
            }
        }
        if (tok != null)
            words.add(unescape(tok.toString()));
        return words.isEmpty() ? null : words;
    }

    static List<String> words(String line) throws IOException
    {
        List<String> w = readCommand(new StringReader(line));
        return w == null ? new ArrayList<>() : w;
    }
}
