// Stand-in for the Domino server's Java API (lotus.domino): Name, for canonical
// ("CN=Ann Lee/OU=Sales/O=Acme"), abbreviated ("Ann Lee/Sales/Acme") and flat ("Ann Lee") names.
package lotus.domino.standin;

import java.util.ArrayList;
import java.util.List;

import lotus.domino.Name;

class NameImpl extends Obj implements Name {
    final String common, organization;
    final List<String> units = new ArrayList<>();

    NameImpl(String name) {
        String[] parts = name == null ? new String[] {""} : name.trim().split("/");
        String cn = "", o = "";
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i].trim();
            int eq = p.indexOf('=');
            // A label other than CN, OU or O, such as C=, is dropped, so getCanonical gives no
            // country part, unlike Domino's Name, which keeps it.
            String key = eq > 0 ? p.substring(0, eq).trim().toUpperCase() : i == 0 ? "CN" : i == parts.length - 1 ? "O" : "OU";
            String value = eq > 0 ? p.substring(eq + 1).trim() : p;
            if (key.equals("CN")) {
                cn = value;
            } else if (key.equals("O")) {
                o = value;
            } else if (key.equals("OU")) {
                units.add(value);
            }
        }
        common = cn;
        organization = o;
    }

    /** The name without its CN=/OU=/O= labels. */
    static String abbreviate(String name) {
        return name == null ? "" : name.replaceAll("(?i)(^|/)\\s*(CN|OU|O|C)=", "$1").trim();
    }

    public String getCanonical() {
        if (organization.isEmpty() && units.isEmpty()) {
            return common;
        }
        StringBuilder sb = new StringBuilder("CN=" + common);
        for (String u : units) {
            sb.append("/OU=").append(u);
        }
        return sb.append("/O=").append(organization).toString();
    }

    public String getCommon() {
        return common;
    }

    public String getOrganization() {
        return organization;
    }

    public String toString() {
        return getCanonical();
    }
}
