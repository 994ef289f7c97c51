// Stand-in for the Domino server's Java API (lotus.domino): Document, over a working copy of one
// note that save() writes into the database file.
package lotus.domino.standin;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import lotus.domino.Database;
import lotus.domino.DateRange;
import lotus.domino.DateTime;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.EmbeddedObject;
import lotus.domino.Item;
import lotus.domino.MIMEEntity;
import lotus.domino.NotesException;
import lotus.domino.RichTextItem;
import lotus.domino.View;

class DocImpl extends Obj implements Document {
    final DbImpl db;
    final Store.Note note;
    ViewImpl parentView;
    MimeImpl mime;
    private boolean removed;

    DocImpl(DbImpl db, Store.Note note) {
        this.db = db;
        this.note = note;
    }

    // ---- items

    static List<Object> toValues(Object value) throws NotesException {
        List<Object> l = new ArrayList<>();
        if (value instanceof Vector || value instanceof List) {
            for (Object o : (List<?>) value) {
                l.addAll(toValues(o));
            }
        } else if (value instanceof Object[]) {
            for (Object o : (Object[]) value) {
                l.addAll(toValues(o));
            }
        } else if (value instanceof Dates.Value) {
            l.add(value);
        } else if (value instanceof Number) {
            l.add(((Number) value).doubleValue());
        } else if (value instanceof Dates.DateTimeImpl) {
            l.add(((Dates.DateTimeImpl) value).value());
        } else if (value instanceof Dates.DateRangeImpl) {
            l.addAll(toValues(((Dates.DateRangeImpl) value).start));
            l.addAll(toValues(((Dates.DateRangeImpl) value).end));
        } else if (value instanceof ItemImpl) {
            l.addAll(((ItemImpl) value).data.values);
        } else if (value instanceof DateTime || value instanceof DateRange) {
            throw Store.error(4000, "Unsupported value: " + value);
        } else {
            l.add(value == null ? "" : value.toString());
        }
        return l;
    }

    static String typeOf(List<Object> values) {
        if (!values.isEmpty() && values.get(0) instanceof Double) {
            return Store.ItemData.NUMBER;
        }
        if (!values.isEmpty() && values.get(0) instanceof Dates.Value) {
            return Store.ItemData.DATETIME;
        }
        return Store.ItemData.TEXT;
    }

    ItemImpl wrap(Store.ItemData d) {
        return d.type.equals(Store.ItemData.RICHTEXT) ? new RichTextItemImpl(this, d) : new ItemImpl(this, d);
    }

    Store.ItemData newItem(String name, Object value) throws NotesException {
        Store.ItemData d = new Store.ItemData(name);
        d.values = toValues(value);
        d.type = typeOf(d.values);
        if (value instanceof ItemImpl) {
            d.type = ((ItemImpl) value).data.type;
        }
        note.items.add(d);
        return d;
    }

    public Item replaceItemValue(String name, Object value) throws NotesException {
        List<Object> values = toValues(value);
        removeItem(name);
        Store.ItemData d = newItem(name, values);
        if (value instanceof ItemImpl) {
            d.type = ((ItemImpl) value).data.type;
        }
        return wrap(d);
    }

    public Item appendItemValue(String name, Object value) throws NotesException {
        return wrap(newItem(name, value));
    }

    public void removeItem(String name) {
        note.items.removeIf(i -> i.name.equalsIgnoreCase(name));
    }

    public boolean hasItem(String name) {
        return note.item(name) != null;
    }

    public Item getFirstItem(String name) {
        Store.ItemData d = note.item(name);
        return d == null ? null : wrap(d);
    }

    public Vector getItems() {
        Vector v = new Vector();
        for (Store.ItemData d : note.items) {
            v.add(wrap(d));
        }
        return v;
    }

    static Vector values(Store.ItemData d) {
        Vector v = new Vector();
        if (d == null) {
            return v;
        }
        if (d.type.equals(Store.ItemData.RICHTEXT)) {
            v.add(RichTextItemImpl.plain(d));
            return v;
        }
        for (Object o : d.values) {
            v.add(o instanceof Dates.Value ? new Dates.DateTimeImpl((Dates.Value) o) : o);
        }
        return v;
    }

    public Vector getItemValue(String name) {
        return values(note.item(name));
    }

    public String getItemValueString(String name) {
        Store.ItemData d = note.item(name);
        if (d == null || d.values.isEmpty()) {
            return "";
        }
        if (d.type.equals(Store.ItemData.RICHTEXT)) {
            return RichTextItemImpl.plain(d);
        }
        Object o = d.values.get(0);
        return o instanceof String ? (String) o : "";
    }

    public double getItemValueDouble(String name) {
        Store.ItemData d = note.item(name);
        return d != null && !d.values.isEmpty() && d.values.get(0) instanceof Double ? (Double) d.values.get(0) : 0;
    }

    public void copyAllItems(Document target, boolean replace) throws NotesException {
        DocImpl t = (DocImpl) target;
        for (Store.ItemData d : note.items) {
            if (replace) {
                t.removeItem(d.name);
            }
        }
        for (Store.ItemData d : note.items) {
            t.note.items.add(d.copy());
        }
    }

    public Item copyItem(Item item, String newName) throws NotesException {
        Store.ItemData d = ((ItemImpl) item).data.copy();
        if (newName != null && !newName.isEmpty()) {
            d.name = newName;
        }
        removeItem(d.name);
        note.items.add(d);
        return wrap(d);
    }

    public RichTextItem createRichTextItem(String name) {
        Store.ItemData d = new Store.ItemData(name);
        d.type = Store.ItemData.RICHTEXT;
        d.summary = false;
        d.values.add("");
        note.items.add(d);
        return new RichTextItemImpl(this, d);
    }

    public EmbeddedObject getAttachment(String name) {
        for (Store.ItemData d : note.items) {
            if (d.type.equals(Store.ItemData.ATTACHMENT) && d.values.contains(name)) {
                return new EmbeddedObjectImpl(d);
            }
        }
        return null;
    }

    public MIMEEntity createMIMEEntity() throws NotesException {
        if (hasItem("Body")) {
            throw Store.error(4000, "Item Body already exists");
        }
        Store.ItemData d = new Store.ItemData("Body");
        d.type = Store.ItemData.MIME;
        d.summary = false;
        d.values.add("");
        note.items.add(d);
        mime = new MimeImpl(this, null, d);
        return mime;
    }

    // ---- identity and place

    public String getNoteID() {
        return Integer.toHexString(note.id).toUpperCase();
    }

    public String getUniversalID() {
        return note.unid;
    }

    public void setUniversalID(String unid) {
        note.unid = unid;
    }

    public boolean isValid() throws NotesException {
        return !removed && (note.id == 0 || db.file().byUnid(note.unid) != null);
    }

    public View getParentView() {
        return parentView;
    }

    public Vector getColumnValues() {
        Vector v = new Vector();
        if (parentView != null) {
            for (String column : parentView.columns) {
                Vector values = getItemValue(column);
                v.add(values.size() == 1 ? values.get(0) : values);
            }
        }
        return v;
    }

    public Vector getLockHolders() {
        // Always empty in this stub, since nothing here locks documents; Domino lists the holders
        // of a document's lock.
        return new Vector();
    }

    public DocumentCollection getResponses() throws NotesException {
        List<Store.Note> l = new ArrayList<>();
        for (Store.Note n : db.file().notes) {
            if (n.isDocument() && n.text("$REF").equalsIgnoreCase(note.unid)) {
                l.add(n);
            }
        }
        return new DocCollImpl(db, l);
    }

    public void makeResponse(Document parent) throws NotesException {
        replaceItemValue("$REF", parent.getUniversalID());
    }

    public void putInFolder(String folder) throws NotesException {
        if (!note.folders.contains(folder)) {
            note.folders.add(folder);
        }
        if (note.id != 0) {
            db.update(f -> {
                Store.Note saved = f.byUnid(note.unid);
                if (saved != null && !saved.folders.contains(folder)) {
                    saved.folders.add(folder);
                }
            });
        }
    }

    public boolean computeWithForm(boolean doDataTypes, boolean raiseError) {
        // Runs none of the form's formulas and ignores both flags, always returning true; Domino
        // evaluates the form's default, translation and validation formulas and can return false
        // or raise an error.
        return true;
    }

    /**
     * Document.sign adds no signature in this stub, unlike Domino, which signs the document with
     * the current user's ID.
     */
    public void sign() {
    }

    // ---- saving

    public boolean save() throws NotesException {
        return save(false, false, false);
    }

    public boolean save(boolean force) throws NotesException {
        return save(force, false, false);
    }

    public boolean save(boolean force, boolean makeResponse) throws NotesException {
        return save(force, makeResponse, false);
    }

    public boolean save(boolean force, boolean makeResponse, boolean markRead) throws NotesException {
        if (removed) {
            throw Store.error(4376, "Document has been deleted");
        }
        // The force, makeResponse and markRead arguments are ignored and the save always returns
        // true; Domino can decline the save, or store it as a response, when someone else changed
        // the document since it was opened.
        note.modified = System.currentTimeMillis();
        db.update(f -> note.id = f.put(note).id);
        return true;
    }

    public boolean remove(boolean force) throws NotesException {
        // Both remove calls delete the note outright and ignore force in this stub; in Domino,
        // remove can leave the document in the trash when soft deletion is enabled, and force
        // decides whether a document changed by someone else is still deleted.
        return removePermanently(force);
    }

    public boolean removePermanently(boolean force) throws NotesException {
        if (note.id != 0) {
            db.update(f -> f.notes.removeIf(n -> n.unid.equalsIgnoreCase(note.unid)));
        }
        removed = true;
        return true;
    }

    public Document copyToDatabase(Database target) throws NotesException {
        DbImpl t = (DbImpl) target;
        Store.Note copy = note.copy();
        copy.id = 0;
        copy.unid = Store.newUnid();
        DocImpl d = new DocImpl(t, copy);
        d.save();
        return d;
    }

    /**
     * Mails the memo: a copy goes into mail.box in the data directory, where the router takes its
     * mail from. The recipients are SendTo, CopyTo and BlindCopyTo.
     */
    public void send() throws NotesException {
        List<String> to = new ArrayList<>();
        for (String item : new String[] {"SendTo", "CopyTo", "BlindCopyTo"}) {
            for (String s : note.texts(item)) {
                if (!s.isEmpty()) {
                    to.add(s);
                }
            }
        }
        if (to.isEmpty()) {
            throw Store.error(4294, "No recipient list for Send operation");
        }
        Store.Note memo = note.copy();
        memo.id = 0;
        memo.unid = Store.newUnid();
        DocImpl m = new DocImpl(null, memo);
        m.replaceItemValue("Recipients", new Vector(to));
        m.replaceItemValue("PostedDate", new Dates.DateTimeImpl(new Dates.Value(System.currentTimeMillis(), false, false)));
        if (!m.hasItem("From")) {
            m.replaceItemValue("From", db.session.getUserName());
        }
        DbImpl box = new DbImpl(db.session, Store.file("mail.box"));
        if (!box.file.exists()) {
            box.file.create("Outgoing Mail");
        }
        box.update(f -> f.put(memo));
    }

    public String toString() {
        return "Document " + getNoteID() + " (" + note.unid + ") in " + (db == null ? "?" : db.file.file);
    }

    /** The attachment named so in this document, for RichTextItem.embedObject. */
    Store.ItemData attach(File file, String name) throws NotesException {
        Store.ItemData d = new Store.ItemData("$FILE");
        d.type = Store.ItemData.ATTACHMENT;
        d.summary = false;
        d.values.add(name == null || name.isEmpty() ? file.getName() : name);
        try {
            d.data = java.util.Base64.getMimeEncoder().encodeToString(java.nio.file.Files.readAllBytes(file.toPath()));
        } catch (java.io.IOException e) {
            throw Store.error(4004, "Unable to read attachment file " + file + ": " + e.getMessage());
        }
        note.items.removeIf(i -> i.type.equals(Store.ItemData.ATTACHMENT) && i.values.equals(d.values));
        note.items.add(d);
        return d;
    }

    static List<Store.Note> sorted(List<Store.Note> l) {
        Collections.sort(l, (a, b) -> Integer.compare(a.id, b.id));
        return l;
    }
}
