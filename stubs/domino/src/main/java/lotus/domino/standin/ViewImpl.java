// Stand-in for the Domino server's Java API (lotus.domino): View, ViewEntry and
// ViewEntryCollection. A view selects the documents of its forms (and those put in its folder).
package lotus.domino.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import lotus.domino.Document;
import lotus.domino.NotesException;
import lotus.domino.View;
import lotus.domino.ViewEntry;
import lotus.domino.ViewEntryCollection;

/**
 * Keeps each view's documents as a cached list of the database's notes: the constructor takes the
 * forms and columns from the design note or from the name table, refresh() refills the list from
 * the latest saved state, and the document, entry and count methods all read that list.
 */
class ViewImpl extends Obj implements View {
    /** A view the programs name: its names, the forms it selects and its columns (item names). */
    static final class Def {
        final List<String> names, forms, columns;

        Def(String names, String forms, String columns) {
            this.names = Arrays.asList(names.split("\\|"));
            this.forms = Arrays.asList(forms.split("\\|"));
            this.columns = Arrays.asList(columns.split("\\|"));
        }
    }

    /** The views the programs name, with the forms each selects; the first columns are the lookup keys. */
    static final Def[] VIEWS = {
        new Def("People|($People)|$Contacts|Contacts", "Person", "FullName|ShortName|InternetAddress"),
        new Def("($Users)", "Person|Group|Server", "FullName|ShortName|InternetAddress|ListName|ServerName"),
        new Def("Groups|($Groups)|($VIMGroups)", "Group", "ListName|InternetAddress"),
        new Def("Servers|($Servers)", "Server", "ServerName"),
        new Def("($ServerConfig)|Configurations", "Configuration|Server Configuration", "ServerName"),
        new Def("($Domains)|Domains", "Domain", "Domain|OtherDomainName"),
        new Def("(Server Mail Rules)|Rules", "Mailrule", "OrderNum|ConditionList|ActionList"),
        new Def("Policies\\Policies", "Policy", "FullName"),
        new Def("Policies\\Settings", "PolicySetup|PolicyDesktop|PolicyMail|PolicySecurity", "FullName|Form"),
        new Def("All Widgets", "TOOL", "Title"),
    };

    static Def def(String name) {
        for (Def d : VIEWS) {
            for (String n : d.names) {
                if (n.equalsIgnoreCase(name.trim())) {
                    return d;
                }
            }
        }
        return null;
    }

    final DbImpl db;
    final String name;
    Store.Note note;
    final List<String> forms = new ArrayList<>();
    final List<String> columns = new ArrayList<>();
    List<Store.Note> entries;

    /**
     * The view of the design note (its $TITLE, and the forms its $SelectForms item names) or,
     * without one, of the table above.
     */
    ViewImpl(DbImpl db, String name, Store.Note note, Def def) {
        this.db = db;
        this.name = name;
        this.note = note;
        if (note != null && note.item("$SelectForms") != null) {
            forms.addAll(note.texts("$SelectForms"));
            columns.addAll(note.texts("$Columns"));
        } else if (def != null) {
            forms.addAll(def.forms);
            columns.addAll(def.columns);
        }
    }

    boolean selects(Store.Note n) {
        if (!n.isDocument()) {
            return false;
        }
        for (String f : n.folders) {
            if (f.equalsIgnoreCase(name)) {
                return true;
            }
        }
        String form = n.text("Form");
        for (String f : forms) {
            if (f.equalsIgnoreCase(form)) {
                return true;
            }
        }
        return false;
    }

    List<Store.Note> entries() throws NotesException {
        if (entries == null) {
            refresh();
        }
        return entries;
    }

    /** Takes the view's documents from the database's latest saved state. */
    public void refresh() throws NotesException {
        List<Store.Note> l = new ArrayList<>();
        for (Store.Note n : db.file().notes) {
            if (selects(n)) {
                l.add(n);
            }
        }
        entries = DocImpl.sorted(l);
    }

    public String getName() {
        return name;
    }

    /**
     * Gives the item names the view reads, where Domino's View.getColumnNames gives the column
     * titles.
     */
    public Vector getColumnNames() {
        return new Vector(columns);
    }

    public int getEntryCount() throws NotesException {
        return getAllEntries().getCount();
    }

    DocImpl doc(int i) throws NotesException {
        if (i < 0 || i >= entries().size()) {
            return null;
        }
        DocImpl d = db.doc(entries.get(i));
        d.parentView = this;
        return d;
    }

    public Document getFirstDocument() throws NotesException {
        return doc(0);
    }

    public Document getNextDocument(Document doc) throws NotesException {
        String unid = doc.getUniversalID();
        List<Store.Note> l = entries();
        for (int i = 0; i < l.size(); i++) {
            if (l.get(i).unid.equalsIgnoreCase(unid)) {
                return doc(i + 1);
            }
        }
        return null;
    }

    /** One entry per value of the sorted key column (the first), as Domino's lookup views show multiple values. */
    public ViewEntryCollection getAllEntries() throws NotesException {
        List<Store.Note> notes = new ArrayList<>();
        List<Object> keys = new ArrayList<>();
        for (Store.Note n : entries()) {
            Vector values = columns.isEmpty() ? new Vector() : db.doc(n).getItemValue(columns.get(0));
            for (int i = 0; i < Math.max(1, values.size()); i++) {
                notes.add(n);
                keys.add(values.size() > 1 ? values.get(i) : null);
            }
        }
        return new EntriesImpl(this, notes, keys);
    }

    /** The UNID of the view's design note; a view known only from the table gets its note now. */
    public String getUniversalID() throws NotesException {
        if (note == null) {
            Store.Note n = new Store.Note();
            n.noteClass = "view";
            Store.ItemData title = new Store.ItemData("$TITLE");
            title.values.add(name);
            n.items.add(title);
            db.update(f -> note = f.put(n));
        }
        return note.unid;
    }

    public void remove() throws NotesException {
        if (note != null) {
            String unid = note.unid;
            db.update(f -> f.notes.removeIf(n -> n.unid.equals(unid)));
            note = null;
        }
    }

    public String toString() {
        return name;
    }
}

class EntryImpl extends Obj implements ViewEntry {
    final ViewImpl view;
    final Store.Note note;
    final Object key;

    EntryImpl(ViewImpl view, Store.Note note, Object key) {
        this.view = view;
        this.note = note;
        this.key = key;
    }

    public Document getDocument() {
        DocImpl d = view.db.doc(note);
        d.parentView = view;
        return d;
    }

    public String getNoteID() {
        return Integer.toHexString(note.id).toUpperCase();
    }

    public Vector getColumnValues() {
        Vector v = ((DocImpl) getDocument()).getColumnValues();
        if (key != null) {
            v.set(0, key);
        }
        return v;
    }
}

class EntriesImpl extends Obj implements ViewEntryCollection {
    final ViewImpl view;
    final List<Store.Note> notes;
    final List<Object> keys;
    int pos = -1;

    EntriesImpl(ViewImpl view, List<Store.Note> notes, List<Object> keys) {
        this.view = view;
        this.notes = notes;
        this.keys = keys;
    }

    public int getCount() {
        return notes.size();
    }

    public ViewEntry getFirstEntry() {
        pos = -1;
        return getNextEntry();
    }

    public ViewEntry getNextEntry() {
        pos++;
        return pos < notes.size() ? new EntryImpl(view, notes.get(pos), keys.get(pos)) : null;
    }

    public void removeAll(boolean force) throws NotesException {
        new DocCollImpl(view.db, notes).removeAll(force);
        notes.clear();
        view.entries = null;
    }
}
