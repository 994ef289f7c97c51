// Stand-in for the Domino server's Java API (lotus.domino): the DXL text of databases, ACLs and
// notes. DxlExporter/DxlImporter use it, and so does every database file (Store.DbFile).
package lotus.domino.standin;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import lotus.domino.NotesException;

final class Dxl {
    static final String[] LEVELS = {"noaccess", "depositor", "reader", "author", "editor", "designer", "manager"};

    private Dxl() {
    }

    /** One ACL entry: name, level, roles, user type and the flags the ACLEntry setters set. */
    static final class AclData {
        String name;
        int level;
        int userType;
        List<String> roles = new ArrayList<>();
        Map<String, Boolean> flags = new TreeMap<>();

        AclData(String name, int level) {
            this.name = name;
            this.level = level;
        }

        AclData copy() {
            AclData a = new AclData(name, level);
            a.userType = userType;
            a.roles = new ArrayList<>(roles);
            a.flags = new TreeMap<>(flags);
            return a;
        }

        boolean flag(String f) {
            return Boolean.TRUE.equals(flags.get(f));
        }
    }

    /** What a DXL text holds. */
    static final class Parsed {
        final Map<String, String> database = new TreeMap<>();
        boolean hasAcl;
        final List<String> roles = new ArrayList<>();
        final List<AclData> acl = new ArrayList<>();
        final List<Store.Note> notes = new ArrayList<>();
    }

    // ---- writing

    static String esc(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '\'': sb.append("&apos;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    static String writeDatabase(Store.DbFile db, boolean acl, boolean design, boolean documents) {
        StringBuilder sb = new StringBuilder("<?xml version='1.0' encoding='utf-8'?>\n");
        sb.append("<database title='").append(esc(db.title)).append("' replicaid='").append(db.replicaId)
                .append("' path='").append(esc(Store.relativePath(db.file))).append("' templatename='")
                .append(esc(db.templateName)).append("' fromtemplate='").append(esc(db.designTemplateName))
                .append("' sizequota='").append(db.sizeQuota).append("' replicationdisabled='")
                .append(db.replicationDisabled).append("' nextnoteid='").append(Integer.toHexString(db.nextNoteId)).append("'>\n");
        if (acl) {
            writeAcl(sb, db.roles, db.acl);
        }
        for (Store.Note n : db.notes) {
            if ("document".equals(n.noteClass) ? documents : design) {
                writeNote(sb, n, null, null);
            }
        }
        return sb.append("</database>\n").toString();
    }

    static void writeAcl(StringBuilder sb, List<String> roles, List<AclData> acl) {
        sb.append("<acl>\n");
        for (String r : roles) {
            sb.append("<role>").append(esc(r)).append("</role>\n");
        }
        for (AclData a : acl) {
            sb.append("<aclentry name='").append(esc(a.name)).append("' level='").append(LEVELS[a.level])
                    .append("' type='").append(a.userType).append("'");
            for (Map.Entry<String, Boolean> f : a.flags.entrySet()) {
                sb.append(' ').append(f.getKey()).append("='").append(f.getValue()).append("'");
            }
            sb.append('>');
            for (String r : a.roles) {
                sb.append("<role>").append(esc(r)).append("</role>");
            }
            sb.append("</aclentry>\n");
        }
        sb.append("</acl>\n");
    }

    /** A note as &lt;document&gt; (data and profile documents) or &lt;note class='...'&gt; (design elements). */
    static void writeNote(StringBuilder sb, Store.Note n, Collection<String> only, Collection<String> omit) {
        boolean doc = "document".equals(n.noteClass);
        sb.append(doc ? "<document" : "<note class='" + esc(n.noteClass) + "'");
        if (doc) {
            sb.append(" form='").append(esc(n.text("Form"))).append("'");
        }
        if (n.profile != null) {
            sb.append(" profile='").append(esc(n.profile)).append("' profilekey='").append(esc(n.profileKey)).append("'");
        }
        sb.append(">\n<noteinfo noteid='").append(Integer.toHexString(n.id)).append("' unid='").append(n.unid)
                .append("'><created><datetime>").append(new Dates.Value(n.created, false, false))
                .append("</datetime></created><modified><datetime>").append(new Dates.Value(n.modified, false, false))
                .append("</datetime></modified></noteinfo>\n");
        for (String f : n.folders) {
            sb.append("<folderref name='").append(esc(f)).append("'/>\n");
        }
        for (Store.ItemData i : n.items) {
            if ((only == null || containsIgnoreCase(only, i.name)) && (omit == null || !containsIgnoreCase(omit, i.name))) {
                writeItem(sb, i);
            }
        }
        sb.append(doc ? "</document>\n" : "</note>\n");
    }

    static boolean containsIgnoreCase(Collection<String> names, String name) {
        for (String s : names) {
            if (s.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    static void writeItem(StringBuilder sb, Store.ItemData i) {
        sb.append("<item name='").append(esc(i.name)).append("'");
        String[][] flags = {{"summary", "" + !i.summary}, {"names", "" + i.names}, {"readers", "" + i.readers},
                {"authors", "" + i.authors}, {"protected", "" + i.isProtected}, {"sign", "" + i.signed},
                {"seal", "" + i.encrypted}, {"savetodisk", "" + !i.saveToDisk}};
        for (String[] f : flags) {
            if ("true".equals(f[1])) {
                boolean inverted = f[0].equals("summary") || f[0].equals("savetodisk");
                sb.append(' ').append(f[0]).append("='").append(!inverted).append("'");
            }
        }
        sb.append('>');
        String t = i.type;
        if (t.equals(Store.ItemData.RICHTEXT)) {
            sb.append("<richtext>").append(i.values.isEmpty() ? "" : i.values.get(0)).append("</richtext>");
        } else if (t.equals(Store.ItemData.ATTACHMENT)) {
            sb.append("<object><file name='").append(esc(String.valueOf(i.values.get(0)))).append("'><filedata>")
                    .append(i.data == null ? "" : i.data).append("</filedata></file></object>");
        } else if (t.equals(Store.ItemData.FILEDATA) || t.equals(Store.ItemData.FORMULA) || t.equals(Store.ItemData.MIME)) {
            sb.append('<').append(t).append('>').append(esc(i.values.isEmpty() ? "" : String.valueOf(i.values.get(0))))
                    .append("</").append(t).append('>');
        } else if (i.values.isEmpty()) {
            sb.append('<').append(t).append("/>");
        } else {
            if (i.values.size() > 1) {
                sb.append('<').append(t).append("list>");
            }
            for (Object v : i.values) {
                sb.append('<').append(t).append('>').append(esc(valueText(v))).append("</").append(t).append('>');
            }
            if (i.values.size() > 1) {
                sb.append("</").append(t).append("list>");
            }
        }
        sb.append("</item>\n");
    }

    static String valueText(Object v) {
        if (v instanceof Double) {
            double d = (Double) v;
            return d == Math.rint(d) && !Double.isInfinite(d) ? String.valueOf((long) d) : String.valueOf(d);
        }
        return String.valueOf(v);
    }

    // ---- reading

    static Parsed parse(String xml) throws NotesException {
        Parsed p = new Parsed();
        Element root;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            root = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (Exception e) {
            throw Store.error(4522, "DXL importer operation failed: " + e.getMessage());
        }
        if (root.getTagName().equals("database")) {
            NamedNodeMap attrs = root.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
                p.database.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
            }
            for (Element e : children(root)) {
                if (e.getTagName().equals("acl")) {
                    readAcl(p, e);
                } else {
                    p.notes.add(readNote(e));
                }
            }
        } else if (root.getTagName().equals("acl")) {
            readAcl(p, root);
        } else {
            p.notes.add(readNote(root));
        }
        return p;
    }

    static void readDatabase(Store.DbFile db, String xml) throws NotesException {
        Parsed p = parse(xml);
        db.title = p.database.getOrDefault("title", "");
        db.replicaId = p.database.getOrDefault("replicaid", "");
        db.templateName = p.database.getOrDefault("templatename", "");
        db.designTemplateName = p.database.getOrDefault("fromtemplate", "");
        db.sizeQuota = Integer.parseInt(p.database.getOrDefault("sizequota", "0"));
        db.replicationDisabled = Boolean.parseBoolean(p.database.get("replicationdisabled"));
        db.roles = p.roles;
        db.acl = p.acl;
        db.notes = p.notes;
        int next = 0x8F6;
        for (Store.Note n : p.notes) {
            next = Math.max(next, n.id + 4);
        }
        db.nextNoteId = Math.max(next, Integer.parseInt(p.database.getOrDefault("nextnoteid", "8f6"), 16));
        for (Store.Note n : p.notes) {
            if (n.id == 0) {
                // a note laid out by hand, without a note id
                n.id = db.nextNoteId;
                db.nextNoteId += 4;
            }
        }
    }

    private static void readAcl(Parsed p, Element acl) {
        p.hasAcl = true;
        for (Element e : children(acl)) {
            if (e.getTagName().equals("role")) {
                p.roles.add(e.getTextContent());
            } else if (e.getTagName().equals("aclentry")) {
                int level = java.util.Arrays.asList(LEVELS).indexOf(e.getAttribute("level"));
                AclData a = new AclData(e.getAttribute("name"), Math.max(level, 0));
                NamedNodeMap attrs = e.getAttributes();
                for (int i = 0; i < attrs.getLength(); i++) {
                    String n = attrs.item(i).getNodeName();
                    if (n.equals("type")) {
                        a.userType = Integer.parseInt(attrs.item(i).getNodeValue());
                    } else if (!n.equals("name") && !n.equals("level")) {
                        a.flags.put(n, Boolean.parseBoolean(attrs.item(i).getNodeValue()));
                    }
                }
                for (Element r : children(e)) {
                    a.roles.add(r.getTextContent());
                }
                p.acl.add(a);
            }
        }
    }

    private static Store.Note readNote(Element e) throws NotesException {
        Store.Note n = new Store.Note();
        n.noteClass = e.getTagName().equals("document") ? "document"
                : e.hasAttribute("class") ? e.getAttribute("class") : e.getTagName();
        if (e.hasAttribute("profile")) {
            n.profile = e.getAttribute("profile");
            n.profileKey = e.getAttribute("profilekey");
        }
        for (Element c : children(e)) {
            switch (c.getTagName()) {
                case "noteinfo":
                    if (!c.getAttribute("noteid").isEmpty()) {
                        n.id = Integer.parseInt(c.getAttribute("noteid"), 16);
                    }
                    if (!c.getAttribute("unid").isEmpty()) {
                        n.unid = c.getAttribute("unid");
                    }
                    for (Element d : children(c)) {
                        List<Element> dt = children(d);
                        if (!dt.isEmpty() && d.getTagName().equals("created")) {
                            n.created = Dates.parseDxl(dt.get(0).getTextContent()).millis;
                        } else if (!dt.isEmpty() && d.getTagName().equals("modified")) {
                            n.modified = Dates.parseDxl(dt.get(0).getTextContent()).millis;
                        }
                    }
                    break;
                case "folderref":
                    n.folders.add(c.getAttribute("name"));
                    break;
                case "item":
                    n.items.add(readItem(c));
                    break;
                default:
                    // other elements of a design note are kept as rich text under their own name
                    Store.ItemData i = new Store.ItemData("$" + c.getTagName());
                    i.type = Store.ItemData.RICHTEXT;
                    i.values.add(inner(c));
                    n.items.add(i);
            }
        }
        return n;
    }

    private static Store.ItemData readItem(Element e) throws NotesException {
        Store.ItemData i = new Store.ItemData(e.getAttribute("name"));
        i.summary = !"false".equals(e.getAttribute("summary"));
        i.saveToDisk = !"false".equals(e.getAttribute("savetodisk"));
        i.names = "true".equals(e.getAttribute("names"));
        i.readers = "true".equals(e.getAttribute("readers"));
        i.authors = "true".equals(e.getAttribute("authors"));
        i.isProtected = "true".equals(e.getAttribute("protected"));
        i.signed = "true".equals(e.getAttribute("sign"));
        i.encrypted = "true".equals(e.getAttribute("seal"));
        List<Element> values = children(e);
        if (values.isEmpty()) {
            i.values.add(e.getTextContent());
            return i;
        }
        Element v = values.get(0);
        String tag = v.getTagName();
        if (tag.endsWith("list")) {
            tag = tag.substring(0, tag.length() - 4);
            values = children(v);
        }
        i.type = tag;
        switch (tag) {
            case "richtext":
                i.values.add(inner(v));
                break;
            case "object":
                i.type = Store.ItemData.ATTACHMENT;
                for (Element file : children(v)) {
                    i.values.add(file.getAttribute("name"));
                    List<Element> fd = children(file);
                    i.data = fd.isEmpty() ? "" : fd.get(0).getTextContent().trim();
                }
                break;
            case "number":
                for (Element x : values) {
                    i.values.add(Double.valueOf(x.getTextContent().trim()));
                }
                break;
            case "datetime":
                for (Element x : values) {
                    i.values.add(Dates.parseDxl(x.getTextContent()));
                }
                break;
            case "filedata":
            case "formula":
            case "mime":
                i.values.add(v.getTextContent());
                break;
            default:
                i.type = Store.ItemData.TEXT;
                for (Element x : values) {
                    i.values.add(x.getTextContent());
                }
        }
        return i;
    }

    static List<Element> children(Node n) {
        List<Element> l = new ArrayList<>();
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof Element) {
                l.add((Element) c);
            }
        }
        return l;
    }

    /** The element's content as DXL text. */
    static String inner(Node n) {
        StringBuilder sb = new StringBuilder();
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof Element) {
                sb.append('<').append(c.getNodeName());
                NamedNodeMap attrs = c.getAttributes();
                for (int i = 0; i < attrs.getLength(); i++) {
                    sb.append(' ').append(attrs.item(i).getNodeName()).append("='").append(esc(attrs.item(i).getNodeValue())).append("'");
                }
                sb.append('>').append(inner(c)).append("</").append(c.getNodeName()).append('>');
            } else if (c.getNodeType() == Node.TEXT_NODE || c.getNodeType() == Node.CDATA_SECTION_NODE) {
                sb.append(esc(c.getNodeValue()));
            }
        }
        return sb.toString();
    }
}
