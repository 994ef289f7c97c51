// Stand-in for the Domino server's Java API (lotus.domino): Item, RichTextItem, EmbeddedObject,
// MIMEEntity, MIMEHeader and Stream, over the items of a document's working copy.
package lotus.domino.standin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Vector;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.EmbeddedObject;
import lotus.domino.Item;
import lotus.domino.MIMEEntity;
import lotus.domino.MIMEHeader;
import lotus.domino.NotesException;
import lotus.domino.RichTextItem;
import lotus.domino.Stream;

class ItemImpl extends Obj implements Item {
    final DocImpl doc;
    final Store.ItemData data;

    ItemImpl(DocImpl doc, Store.ItemData data) {
        this.doc = doc;
        this.data = data;
    }

    public String getName() {
        return data.name;
    }

    public int getType() {
        switch (data.type) {
            case Store.ItemData.NUMBER: return NUMBERS;
            case Store.ItemData.DATETIME: return 1024;
            case Store.ItemData.RICHTEXT: return 1;
            case Store.ItemData.ATTACHMENT: return 1084;
            case Store.ItemData.FORMULA: return 1536;
            case Store.ItemData.MIME: return 25;
            default: return data.readers ? 1075 : data.authors ? 1076 : data.names ? NAMES : TEXT;
        }
    }

    public Vector getValues() {
        return DocImpl.values(data);
    }

    public String getValueString() {
        Vector v = getValues();
        return v.isEmpty() ? "" : String.valueOf(v.get(0));
    }

    /** The values as text, separated by ";". */
    public String getText() {
        StringBuilder sb = new StringBuilder();
        for (Object o : getValues()) {
            sb.append(sb.length() > 0 ? ";" : "").append(Dxl.valueText(o));
        }
        return sb.toString();
    }

    public boolean containsValue(Object value) throws NotesException {
        for (Object v : DocImpl.toValues(value)) {
            for (Object mine : data.values) {
                if (Dxl.valueText(mine).equals(Dxl.valueText(v))) {
                    return true;
                }
            }
        }
        return false;
    }

    public Item copyItemToDocument(Document target, String newName) throws NotesException {
        return target.copyItem(this, newName);
    }

    public void remove() {
        doc.note.items.remove(data);
    }

    public boolean isAuthors() {
        return data.authors;
    }

    public boolean isEncrypted() {
        return data.encrypted;
    }

    public boolean isNames() {
        return data.names;
    }

    public boolean isProtected() {
        return data.isProtected;
    }

    public boolean isReaders() {
        return data.readers;
    }

    public boolean isSaveToDisk() {
        return data.saveToDisk;
    }

    public boolean isSigned() {
        return data.signed;
    }

    public boolean isSummary() {
        return data.summary;
    }

    public void setAuthors(boolean b) {
        data.authors = b;
    }

    public void setEncrypted(boolean b) {
        data.encrypted = b;
    }

    public void setNames(boolean b) {
        data.names = b;
    }

    public void setProtected(boolean b) {
        data.isProtected = b;
    }

    public void setReaders(boolean b) {
        data.readers = b;
    }

    public void setSaveToDisk(boolean b) {
        data.saveToDisk = b;
    }

    public void setSigned(boolean b) {
        data.signed = b;
    }

    public void setSummary(boolean b) {
        data.summary = b;
    }

    public String toString() {
        return data.name;
    }
}

/** Rich text kept as its DXL content (paragraph text, breaks, doclinks, attachment references). */
class RichTextItemImpl extends ItemImpl implements RichTextItem {
    RichTextItemImpl(DocImpl doc, Store.ItemData data) {
        super(doc, data);
    }

    private void append(String dxl) {
        String old = data.values.isEmpty() ? "" : String.valueOf(data.values.get(0));
        data.values.clear();
        data.values.add(old + dxl);
    }

    /** The text of the rich text: tags dropped, breaks as new lines. */
    static String plain(Store.ItemData d) {
        String s = d.values.isEmpty() ? "" : String.valueOf(d.values.get(0));
        s = s.replaceAll("<break/>|<break></break>|</par>", "\n").replaceAll("<[^>]*>", "");
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&apos;", "'").replace("&quot;", "\"").replace("&amp;", "&");
    }

    public int appendText(String text) {
        append(Dxl.esc(text));
        return text.length();
    }

    public void addNewLine(int count) {
        for (int i = 0; i < count; i++) {
            append("<break/>");
        }
    }

    public void appendDocLink(Database db, String comment) throws NotesException {
        append("<doclink database='" + db.getReplicaID() + "' description='" + Dxl.esc(comment == null ? "" : comment) + "'/>");
    }

    public EmbeddedObject embedObject(int type, String className, String source, String name) throws NotesException {
        if (type != EmbeddedObject.EMBED_ATTACHMENT) {
            throw Store.error(4000, "Only attachments can be embedded");
        }
        Store.ItemData att = doc.attach(new File(source), name);
        append("<attachmentref name='" + Dxl.esc(String.valueOf(att.values.get(0))) + "'/>");
        return new EmbeddedObjectImpl(att);
    }

    public String getText() {
        return plain(data);
    }
}

class EmbeddedObjectImpl extends Obj implements EmbeddedObject {
    final Store.ItemData data;

    EmbeddedObjectImpl(Store.ItemData data) {
        this.data = data;
    }

    public InputStream getInputStream() {
        return new ByteArrayInputStream(Base64.getMimeDecoder().decode(data.data == null ? "" : data.data));
    }
}

class StreamImpl extends Obj implements Stream {
    byte[] bytes = new byte[0];

    public void setContents(InputStream in) throws NotesException {
        try {
            bytes = in.readAllBytes();
        } catch (IOException e) {
            throw Store.error(4000, "Unable to read stream: " + e.getMessage());
        }
    }
}

/**
 * A MIME part; the whole tree is kept, as MIME text, in its document's MIME item. The top part's
 * address and subject headers also stand in the document's items (To as SendTo, Cc as CopyTo, Bcc
 * as BlindCopyTo, Sender as Principal, From, Subject), as mail is addressed from them.
 */
class MimeImpl extends Obj implements MIMEEntity {
    static final String[][] ITEMS = {{"To", "SendTo"}, {"Cc", "CopyTo"}, {"Bcc", "BlindCopyTo"},
            {"Sender", "Principal"}, {"From", "From"}, {"Subject", "Subject"}};
    final DocImpl doc;
    final MimeImpl parent;
    final Store.ItemData item;
    final List<MimeHeaderImpl> headers = new ArrayList<>();
    final List<MimeImpl> children = new ArrayList<>();
    byte[] content = new byte[0];
    String contentType = "text/plain";

    MimeImpl(DocImpl doc, MimeImpl parent, Store.ItemData item) {
        this.doc = doc;
        this.parent = parent;
        this.item = item;
    }

    public MIMEEntity createChildEntity() {
        MimeImpl child = new MimeImpl(doc, this, item);
        children.add(child);
        if (!contentType.startsWith("multipart/")) {
            contentType = "multipart/mixed";
        }
        store();
        return child;
    }

    public MIMEHeader createHeader(String name) {
        MimeHeaderImpl h = new MimeHeaderImpl(this, name);
        headers.add(h);
        return h;
    }

    public void setContentFromBytes(Stream stream, String contentType, int encoding) {
        content = ((StreamImpl) stream).bytes;
        this.contentType = contentType;
        store();
    }

    void store() {
        MimeImpl root = this;
        while (root.parent != null) {
            root = root.parent;
        }
        item.values.clear();
        item.values.add(root.text());
    }

    String text() {
        StringBuilder sb = new StringBuilder();
        for (MimeHeaderImpl h : headers) {
            if (!h.name.equalsIgnoreCase("Content-Type")) {
                sb.append(h.name).append(": ").append(h.value).append("\r\n");
            }
        }
        String boundary = "part-" + Integer.toHexString(System.identityHashCode(this));
        boolean multi = !children.isEmpty();
        String type = multi && contentType.indexOf("boundary=") < 0 ? contentType + "; boundary=\"" + boundary + "\"" : contentType;
        sb.append("Content-Type: ").append(type).append("\r\n\r\n");
        if (multi) {
            int b = type.indexOf("boundary=");
            boundary = type.substring(b + 9).replace("\"", "").split(";")[0].trim();
        }
        sb.append(new String(content, StandardCharsets.ISO_8859_1));
        for (MimeImpl c : children) {
            sb.append("\r\n--").append(boundary).append("\r\n").append(c.text());
        }
        if (multi) {
            sb.append("\r\n--").append(boundary).append("--\r\n");
        }
        return sb.toString();
    }
}

class MimeHeaderImpl extends Obj implements MIMEHeader {
    final MimeImpl entity;
    final String name;
    String value = "";

    MimeHeaderImpl(MimeImpl entity, String name) {
        this.entity = entity;
        this.name = name;
    }

    public boolean setHeaderVal(String value) throws NotesException {
        this.value = value;
        entity.store();
        for (String[] m : MimeImpl.ITEMS) {
            if (entity.parent == null && m[0].equalsIgnoreCase(name)) {
                Vector values = new Vector();
                for (String v : (m[1].equals("Subject") ? new String[] {value} : value.split(","))) {
                    values.add(v.trim());
                }
                entity.doc.replaceItemValue(m[1], values);
            }
        }
        return true;
    }
}
