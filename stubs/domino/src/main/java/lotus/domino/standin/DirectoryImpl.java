// Stand-in for the Domino server's Java API (lotus.domino): Directory and DirectoryNavigator,
// name lookups in the views of names.nsf.
package lotus.domino.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import lotus.domino.Directory;
import lotus.domino.DirectoryNavigator;
import lotus.domino.NotesException;

class DirectoryImpl extends Obj implements Directory {
    static final String NAMES = "names.nsf";

    final SessionImpl session;

    DirectoryImpl(SessionImpl session) {
        this.session = session;
    }

    List<Store.Note> view(String viewName) throws NotesException {
        DbImpl db = new DbImpl(session, Store.file(NAMES));
        ViewImpl view = (ViewImpl) db.getView(viewName);
        if (view == null) {
            throw Store.error(4000, "View " + viewName + " not found in " + NAMES);
        }
        return view.entries();
    }

    /**
     * For each name, the documents of the view whose key items (FullName, ShortName,
     * InternetAddress, ListName, ServerName) hold it: compared case-insensitively, a canonical
     * value also matching its abbreviated form and common name; partial also matches a prefix.
     */
    public DirectoryNavigator lookupNames(String viewName, Vector names, Vector items, boolean partial) throws NotesException {
        List<Store.Note> docs = view(viewName);
        List<List<Store.Note>> matches = new ArrayList<>();
        for (Object name : names) {
            String want = String.valueOf(name).trim().toLowerCase();
            List<Store.Note> l = new ArrayList<>();
            for (Store.Note n : docs) {
                if (holds(n, want, partial)) {
                    l.add(n);
                }
            }
            matches.add(l);
        }
        return new Navigator(matches, items);
    }

    static boolean holds(Store.Note n, String want, boolean partial) {
        for (String item : new String[] {"FullName", "ShortName", "InternetAddress", "ListName", "ServerName"}) {
            for (String v : n.texts(item)) {
                String abbr = NameImpl.abbreviate(v).toLowerCase();
                String common = new NameImpl(v).getCommon().toLowerCase();
                for (String form : new String[] {v.toLowerCase(), abbr, common}) {
                    if (!want.isEmpty() && (form.equals(want) || partial && form.startsWith(want))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Whether a document of names.nsf holds the name (false while there is no names.nsf). */
    static boolean holdsAny(DbImpl names, String name) throws NotesException {
        if (!names.file.exists()) {
            return false;
        }
        for (Store.Note n : names.documents()) {
            if (holds(n, name.trim().toLowerCase(), false)) {
                return true;
            }
        }
        return false;
    }

    /** Every document of the view, as the matches of one name. */
    public DirectoryNavigator lookupAllNames(String viewName, Vector items) throws NotesException {
        List<List<Store.Note>> matches = new ArrayList<>();
        matches.add(view(viewName));
        return new Navigator(matches, items);
    }

    /** Walks the names that have matches, and the matches of each; item values are asked for by 1-based index. */
    static class Navigator extends Obj implements DirectoryNavigator {
        final List<List<Store.Note>> matches;
        final Vector items;
        int name = -1, match;

        Navigator(List<List<Store.Note>> matches, Vector items) {
            this.matches = matches;
            this.items = items;
            findNextName();
        }

        public boolean findNextName() {
            do {
                name++;
            } while (name < matches.size() && matches.get(name).isEmpty());
            match = 0;
            return isNameLocated();
        }

        public boolean findNextMatch() {
            if (isMatchLocated()) {
                match++;
            }
            return isMatchLocated();
        }

        public boolean isNameLocated() {
            return name < matches.size();
        }

        public boolean isMatchLocated() {
            return isNameLocated() && match < matches.get(name).size();
        }

        public Vector getNthItemValue(int n) throws NotesException {
            if (!isMatchLocated() || n < 1 || n > items.size()) {
                throw Store.error(4000, "No item value at " + n);
            }
            Store.Note note = matches.get(name).get(match);
            String item = String.valueOf(items.get(n - 1));
            if (item.equalsIgnoreCase("$$UNID")) {
                Vector v = new Vector();
                v.add(note.unid);
                return v;
            }
            return DocImpl.values(note.item(item));
        }
    }
}
