// Stand-in for the Domino server's Java API (lotus.domino): the selection formulas that
// Database.search is given: terms joined by '&', each @IsAvailable(Item) or Item='value'
// (or "value"; a backslash takes the next character as it is; @All matches every document).
package lotus.domino.standin;

import java.util.ArrayList;
import java.util.List;

import lotus.domino.NotesException;

final class Formula {
    private final List<String[]> terms = new ArrayList<>();

    private Formula() {
    }

    static Formula parse(String formula) throws NotesException {
        Formula f = new Formula();
        String s = formula == null ? "" : formula.trim();
        int i = 0;
        while (i < s.length()) {
            int amp = nextAmp(s, i);
            String term = s.substring(i, amp).trim();
            i = amp + 1;
            if (term.equalsIgnoreCase("@All") || term.isEmpty()) {
                continue;
            }
            String lower = term.toLowerCase();
            if (lower.startsWith("@isavailable(") && term.endsWith(")")) {
                f.terms.add(new String[] {term.substring(13, term.length() - 1).trim()});
                continue;
            }
            int eq = term.indexOf('=');
            if (eq <= 0 || term.length() < eq + 3) {
                throw Store.error(4160, "Formula error: " + term);
            }
            String value = term.substring(eq + 1).trim();
            char q = value.charAt(0);
            if ((q != '\'' && q != '"') || value.charAt(value.length() - 1) != q) {
                throw Store.error(4160, "Formula error: " + term);
            }
            StringBuilder v = new StringBuilder();
            for (int k = 1; k < value.length() - 1; k++) {
                char c = value.charAt(k);
                if (c == '\\' && k + 1 < value.length() - 1) {
                    c = value.charAt(++k);
                }
                v.append(c);
            }
            f.terms.add(new String[] {term.substring(0, eq).trim(), v.toString()});
        }
        return f;
    }

    /** The next '&' outside quotes. */
    private static int nextAmp(String s, int from) {
        char quote = 0;
        for (int i = from; i < s.length(); i++) {
            char c = s.charAt(i);
            if (quote != 0) {
                if (c == '\\') {
                    i++;
                } else if (c == quote) {
                    quote = 0;
                }
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == '&') {
                return i;
            }
        }
        return s.length();
    }

    /** Every term holds: the item is there, or one of its values has this text. */
    boolean matches(Store.Note n) {
        for (String[] t : terms) {
            Store.ItemData item = n.item(t[0]);
            if (item == null) {
                return false;
            }
            if (t.length == 2) {
                boolean any = false;
                for (Object v : item.values) {
                    any |= Dxl.valueText(v).equals(t[1]);
                }
                if (!any && !(item.values.isEmpty() && t[1].isEmpty())) {
                    return false;
                }
            }
        }
        return true;
    }
}
