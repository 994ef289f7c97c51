// Stand-in for the Domino server's Java API (lotus.domino): Database, over one database file
// under the data directory (Store.DbFile).
package lotus.domino.standin;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import lotus.domino.ACL;
import lotus.domino.Agent;
import lotus.domino.Database;
import lotus.domino.DateTime;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.Form;
import lotus.domino.NoteCollection;
import lotus.domino.NotesException;
import lotus.domino.Replication;
import lotus.domino.View;

class DbImpl extends Obj implements Database {
    final SessionImpl session;
    final Store.DbFile file;
    private boolean opened;

    DbImpl(SessionImpl session, File f) {
        this.session = session;
        this.file = Store.db(f);
    }

    /** The file's latest saved state; a missing file is an error. */
    Store.DbFile file() throws NotesException {
        return file.refresh();
    }

    void update(Store.DbFile.Change change) throws NotesException {
        if (!file.exists()) {
            throw Store.error(4063, "Database " + file.file + " has not been opened yet");
        }
        file.update(change);
    }

    public boolean open() {
        opened = file.exists();
        return opened;
    }

    public boolean isOpen() {
        return opened && file.exists();
    }

    public String toString() {
        return getFilePath();
    }

    // ---- properties

    public String getFileName() {
        return file.file.getName();
    }

    public String getFilePath() {
        return Store.relativePath(file.file);
    }

    public String getTitle() throws NotesException {
        return file().title;
    }

    public void setTitle(String title) throws NotesException {
        update(f -> f.title = title);
    }

    public String getTemplateName() throws NotesException {
        return file().templateName;
    }

    public String getDesignTemplateName() throws NotesException {
        return file().designTemplateName;
    }

    public String getReplicaID() throws NotesException {
        return file().replicaId;
    }

    public int getSizeQuota() throws NotesException {
        return file().sizeQuota;
    }

    public void setSizeQuota(int quota) throws NotesException {
        update(f -> f.sizeQuota = quota);
    }

    public double getSize() {
        return file.file.length();
    }

    public DateTime getLastModified() throws NotesException {
        file();
        return new Dates.DateTimeImpl(new Dates.Value(file.file.lastModified(), false, false));
    }

    public int getCurrentAccessLevel() throws NotesException {
        return AclImpl.levelOf(file(), session.user);
    }

    public Replication getReplicationInfo() throws NotesException {
        file();
        return new ReplicationImpl(this);
    }

    public void sign() {
    }

    public void remove() throws NotesException {
        file();
        if (!file.file.delete()) {
            throw Store.error(4005, "Unable to delete database " + file.file);
        }
        opened = false;
    }

    // ---- documents

    public Document createDocument() throws NotesException {
        file();
        return new DocImpl(this, new Store.Note());
    }

    DocImpl doc(Store.Note n) {
        return new DocImpl(this, n.copy());
    }

    public Document getDocumentByID(String noteId) throws NotesException {
        Store.Note n;
        try {
            n = file().byId(Integer.parseInt(noteId.trim(), 16));
        } catch (NumberFormatException e) {
            n = null;
        }
        if (n == null) {
            throw Store.error(4091, "Invalid or nonexistent document: " + noteId);
        }
        return doc(n);
    }

    public Document getDocumentByUNID(String unid) throws NotesException {
        Store.Note n = unid == null ? null : file().byUnid(unid);
        if (n == null) {
            throw Store.error(4091, "Invalid universal id: " + unid);
        }
        return doc(n);
    }

    List<Store.Note> documents() throws NotesException {
        List<Store.Note> l = new ArrayList<>();
        for (Store.Note n : file().notes) {
            if (n.isDocument()) {
                l.add(n);
            }
        }
        return l;
    }

    public DocumentCollection getAllDocuments() throws NotesException {
        return new DocCollImpl(this, documents());
    }

    public DocumentCollection getModifiedDocuments() throws NotesException {
        return getAllDocuments();
    }

    public DocumentCollection search(String formula) throws NotesException {
        return search(formula, null, 0);
    }

    /** Documents that match the formula (see Formula), modified after the cutoff; max 0 means all. */
    public DocumentCollection search(String formula, DateTime cutoff, int max) throws NotesException {
        Formula f = Formula.parse(formula);
        long since = cutoff == null ? Long.MIN_VALUE : cutoff.toJavaDate().getTime();
        List<Store.Note> l = new ArrayList<>();
        for (Store.Note n : documents()) {
            if (n.modified > since && f.matches(n) && (max <= 0 || l.size() < max)) {
                l.add(n);
            }
        }
        return new DocCollImpl(this, l);
    }

    public Document getProfileDocument(String name, String key) throws NotesException {
        for (Store.Note n : file().notes) {
            if (name.equalsIgnoreCase(n.profile) && n.profileKey.equalsIgnoreCase(key == null ? "" : key)) {
                return doc(n);
            }
        }
        Store.Note n = new Store.Note();
        n.profile = name;
        n.profileKey = key == null ? "" : key;
        return new DocImpl(this, n);
    }

    public DocumentCollection getProfileDocCollection(String name) throws NotesException {
        List<Store.Note> l = new ArrayList<>();
        for (Store.Note n : file().notes) {
            if (name.equalsIgnoreCase(n.profile)) {
                l.add(n);
            }
        }
        return new DocCollImpl(this, l);
    }

    public NoteCollection createNoteCollection(boolean selectAll) throws NotesException {
        file();
        return new NoteCollImpl(this, selectAll);
    }

    // ---- design

    /** The design note of the class whose $TITLE names it (titles are "name|alias|..."), or null. */
    Store.Note design(String noteClass, String name) throws NotesException {
        for (Store.Note n : file().notes) {
            if (n.noteClass.equals(noteClass)) {
                for (String title : n.texts("$TITLE")) {
                    for (String alias : title.split("\\|")) {
                        if (alias.trim().equalsIgnoreCase(name.trim())) {
                            return n;
                        }
                    }
                }
            }
        }
        return null;
    }

    public View getView(String name) throws NotesException {
        Store.Note n = design("view", name);
        ViewImpl.Def def = ViewImpl.def(name);
        if (n == null && def == null) {
            return null;
        }
        return new ViewImpl(this, name, n, def);
    }

    public Vector getViews() throws NotesException {
        Vector v = new Vector();
        for (Store.Note n : file().notes) {
            if (n.noteClass.equals("view")) {
                String name = n.text("$TITLE").split("\\|")[0];
                v.add(new ViewImpl(this, name, n, ViewImpl.def(name)));
            }
        }
        return v;
    }

    public Form getForm(String name) throws NotesException {
        Store.Note n = design("form", name);
        return n == null ? null : new FormImpl(this, n);
    }

    public Agent getAgent(String name) throws NotesException {
        Store.Note n = design("agent", name);
        return n == null ? null : new AgentImpl(this, n);
    }

    public Vector getAgents() throws NotesException {
        Vector v = new Vector();
        for (Store.Note n : file().notes) {
            if (n.noteClass.equals("agent")) {
                v.add(new AgentImpl(this, n));
            }
        }
        return v;
    }

    String notesUrl(Store.Note n, String action) throws NotesException {
        return "notes:///" + getReplicaID() + "/" + n.unid + "?" + action;
    }

    // ---- ACL

    public ACL getACL() throws NotesException {
        file();
        return new AclImpl(this);
    }

    public void grantAccess(String name, int level) throws NotesException {
        update(f -> AclImpl.entry(f, name, true).level = level);
    }

    // ---- copies

    /** A new database file holding a copy of this one's ACL and design (and documents when asked). */
    DbImpl copyTo(String path, boolean documents, boolean sameReplica) throws NotesException {
        Store.DbFile src = file();
        DbImpl dst = new DbImpl(session, Store.file(path));
        if (dst.file.exists()) {
            throw Store.error(4005, "Database " + path + " already exists");
        }
        dst.file.file.getAbsoluteFile().getParentFile().mkdirs();
        dst.file.update(f -> {
            f.title = src.title;
            f.replicaId = sameReplica ? src.replicaId : Store.newReplicaId();
            f.templateName = sameReplica ? src.templateName : "";
            f.designTemplateName = src.designTemplateName;
            f.sizeQuota = src.sizeQuota;
            f.roles = new ArrayList<>(src.roles);
            for (Dxl.AclData a : src.acl) {
                f.acl.add(a.copy());
            }
            for (Store.Note n : src.notes) {
                if (documents || !n.noteClass.equals("document")) {
                    f.put(n);
                }
            }
        });
        dst.opened = true;
        return dst;
    }

    public Database createCopy(String server, String path) throws NotesException {
        return copyTo(path, false, false);
    }

    public Database createReplica(String server, String path) throws NotesException {
        return copyTo(path, true, true);
    }

    /** A new database from this template: its design and ACL, inheriting its design when asked. */
    public Database createFromTemplate(String server, String path, boolean inherit) throws NotesException {
        DbImpl db = copyTo(path, false, false);
        String templateName = file().templateName;
        db.update(f -> f.designTemplateName = inherit ? templateName : "");
        return db;
    }

    /**
     * Replicates from this server's replica (the other database file under the data directory with
     * the same replica id): its newer notes come in, notes it no longer holds go. Other servers are
     * not reachable.
     */
    public boolean replicate(String server) throws NotesException {
        if (server != null && !server.isEmpty() && !session.isThisServer(server)) {
            return false;
        }
        String id = getReplicaID();
        List<File> all = new ArrayList<>();
        DbDirImpl.walk(Store.dataDir(), DbDirImpl.ALL, all);
        for (File f : all) {
            Store.DbFile src = Store.db(f);
            try {
                if (src == file || !src.refresh().replicaId.equals(id)) {
                    continue;
                }
            } catch (NotesException e) {
                continue;
            }
            List<Store.Note> notes = new ArrayList<>();
            for (Store.Note n : src.notes) {
                notes.add(n.copy());
            }
            update(dst -> {
                dst.notes.removeIf(n -> src.byUnid(n.unid) == null);
                for (Store.Note n : notes) {
                    Store.Note old = dst.byUnid(n.unid);
                    if (old == null || old.modified < n.modified) {
                        dst.put(n);
                    }
                }
            });
            return true;
        }
        return false;
    }
}

/** A collection of documents, taken when the collection was made. */
class DocCollImpl extends Obj implements DocumentCollection {
    final DbImpl db;
    final List<Store.Note> notes;
    int pos = -1;

    DocCollImpl(DbImpl db, List<Store.Note> notes) {
        this.db = db;
        this.notes = DocImpl.sorted(new ArrayList<>(notes));
    }

    public int getCount() {
        return notes.size();
    }

    public Document getFirstDocument() {
        pos = -1;
        return getNextDocument();
    }

    public Document getNextDocument() {
        pos++;
        return pos < notes.size() ? db.doc(notes.get(pos)) : null;
    }

    public void removeAll(boolean force) throws NotesException {
        List<String> unids = new ArrayList<>();
        for (Store.Note n : notes) {
            unids.add(n.unid);
        }
        db.update(f -> f.notes.removeIf(n -> unids.contains(n.unid)));
        notes.clear();
    }
}

/** Note ids of the notes selected by class; the ACL, when selected, goes with it into DXL. */
class NoteCollImpl extends Obj implements NoteCollection {
    final DbImpl db;
    boolean data, design, acl, icon, misc;
    List<Store.Note> notes = new ArrayList<>();
    int pos;

    NoteCollImpl(DbImpl db, boolean all) {
        this.db = db;
        data = design = acl = icon = misc = all;
    }

    public void selectAllDataNotes(boolean b) {
        data = b;
    }

    public void selectAllDesignElements(boolean b) {
        design = b;
        icon = b;
        misc = b;
    }

    public void setSelectAcl(boolean b) {
        acl = b;
    }

    public void setSelectIcon(boolean b) {
        icon = b;
    }

    public void setSelectMiscFormatElements(boolean b) {
        misc = b;
    }

    static final List<String> MISC = java.util.Arrays.asList("fileresource", "imageresource", "stylesheetresource", "misc");

    public void buildCollection() throws NotesException {
        notes = new ArrayList<>();
        for (Store.Note n : db.file().notes) {
            String c = n.noteClass;
            boolean sel = c.equals("document") ? data : c.equals("icon") ? icon : MISC.contains(c) ? misc : design;
            if (sel) {
                notes.add(n);
            }
        }
        DocImpl.sorted(notes);
    }

    public String getFirstNoteID() {
        pos = 0;
        return notes.isEmpty() ? "" : Integer.toHexString(notes.get(0).id).toUpperCase();
    }

    public String getNextNoteID(String noteId) {
        for (int i = 0; i < notes.size() - 1; i++) {
            if (notes.get(i).id == Integer.parseInt(noteId, 16)) {
                return Integer.toHexString(notes.get(i + 1).id).toUpperCase();
            }
        }
        return "";
    }
}

class FormImpl extends Obj implements Form {
    final DbImpl db;
    final Store.Note note;

    FormImpl(DbImpl db, Store.Note note) {
        this.db = db;
        this.note = note;
    }

    public String getNotesURL() throws NotesException {
        return db.notesUrl(note, "OpenForm");
    }
}

/**
 * An agent's design note. The stand-in runs no agent code: run() records the request in the
 * console record under the data directory (see SessionImpl.record).
 */
class AgentImpl extends Obj implements Agent {
    final DbImpl db;
    final Store.Note note;

    AgentImpl(DbImpl db, Store.Note note) {
        this.db = db;
        this.note = note.copy();
    }

    public String getNotesURL() throws NotesException {
        return db.notesUrl(note, "OpenAgent");
    }

    public Database getParent() {
        return db;
    }

    public int run(String noteId) throws NotesException {
        SessionImpl.record("Agent.run '" + note.text("$TITLE") + "' in " + db.getFilePath() + " on note " + noteId);
        return 0;
    }

    public void setEnabled(boolean enabled) {
        set("$Enabled", enabled ? "1" : "0");
    }

    public void setServerName(String server) {
        set("$MachineName", server);
    }

    private void set(String item, String value) {
        Store.ItemData d = note.item(item);
        if (d == null) {
            d = new Store.ItemData(item);
            note.items.add(d);
        }
        d.values.clear();
        d.values.add(value);
    }

    public void save() throws NotesException {
        db.update(f -> f.put(note));
    }

    public String toString() {
        return note.text("$TITLE");
    }
}

class ReplicationImpl extends Obj implements Replication {
    final DbImpl db;
    boolean disabled;

    ReplicationImpl(DbImpl db) throws NotesException {
        this.db = db;
        disabled = db.file().replicationDisabled;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean b) {
        disabled = b;
    }

    public int save() throws NotesException {
        db.update(f -> f.replicationDisabled = disabled);
        return 0;
    }

    public int clearHistory() {
        return 0;
    }
}
