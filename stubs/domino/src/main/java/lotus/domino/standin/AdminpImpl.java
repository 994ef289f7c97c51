// Stand-in for the Domino server's Java API (lotus.domino): AdministrationProcess. Each call writes
// a request document (Form AdminRequest) into admin4.nsf and returns its note id; deletions asked
// for "immediately" also remove the entry from names.nsf at once (a user also from the groups).
package lotus.domino.standin;

import java.util.ArrayList;
import java.util.List;

import lotus.domino.AdministrationProcess;
import lotus.domino.NotesException;

/**
 * Every request is built the same way in request(): fixed Proxy items give the action, server,
 * author and the author's organization. Further items are then read from the varargs as name/value
 * pairs, and the saved note's id is returned.
 */
class AdminpImpl extends Obj implements AdministrationProcess {
    static final String ADMIN4 = "admin4.nsf";
    static final String DELETE = "0", RENAME_USER = "5";

    final SessionImpl session;
    final String server;
    String certifierFile, certifierPassword;

    AdminpImpl(SessionImpl session, String server) {
        this.session = session;
        this.server = server == null || server.isEmpty() ? session.getServerName() : server;
    }

    String request(String action, String nameList, String... items) throws NotesException {
        DbImpl admin4 = new DbImpl(session, Store.file(ADMIN4));
        DocImpl doc = new DocImpl(admin4, new Store.Note());
        doc.replaceItemValue("Form", "AdminRequest");
        doc.replaceItemValue("Type", "AdminRequest");
        doc.replaceItemValue("ProxyAction", action);
        doc.replaceItemValue("ProxyProcess", "Adminp");
        doc.replaceItemValue("ProxyServer", new NameImpl(server).getCanonical());
        doc.replaceItemValue("ProxyAuthor", session.getUserName());
        doc.replaceItemValue("ProxyNameList", nameList);
        doc.replaceItemValue("ProxyOriginatingOrganization", new NameImpl(session.getUserName()).getOrganization());
        for (int i = 0; i + 1 < items.length; i += 2) {
            doc.replaceItemValue(items[i], items[i + 1]);
        }
        doc.save();
        return doc.getNoteID();
    }

    /** Removes the names.nsf documents that hold the name. */
    void removeFromDirectory(String name) throws NotesException {
        DbImpl names = new DbImpl(session, Store.file(DirectoryImpl.NAMES));
        List<String> unids = new ArrayList<>();
        for (Store.Note n : names.documents()) {
            if (DirectoryImpl.holds(n, name.trim().toLowerCase(), false)) {
                unids.add(n.unid);
            }
        }
        if (!unids.isEmpty()) {
            names.update(f -> f.notes.removeIf(n -> unids.contains(n.unid)));
        }
    }

    public String deleteUser(String user, boolean immediate, int mailFileAction, String denyGroup) throws NotesException {
        if (immediate) {
            removeFromDirectory(user);
            // and from the members of every group
            new DbImpl(session, Store.file(DirectoryImpl.NAMES)).update(f -> f.notes.forEach(n -> {
                if (n.item("Members") != null) {
                    // Members are matched on the exact text passed in, ignoring only case, so a
                    // member listed under another form of the same name, such as abbreviated
                    // against canonical, stays in the group.
                    n.item("Members").values.removeIf(v -> String.valueOf(v).equalsIgnoreCase(user));
                }
            }));
        }
        return request(DELETE, user, "ProxyDeleteMailFile", "" + mailFileAction, "ProxyDenyAccessGroup", denyGroup);
    }

    public String deleteGroup(String group, boolean immediate) throws NotesException {
        if (immediate) {
            removeFromDirectory(group);
        }
        return request(DELETE, group);
    }

    public String renameNotesUser(String user, String lastName, String firstName, String middleInitial, String orgUnit)
            throws NotesException {
        return request(RENAME_USER, user, "ProxyNewLastName", lastName, "ProxyNewFirstName", firstName,
                "ProxyNewMiddleInitial", middleInitial, "ProxyNewOrgUnit", orgUnit);
    }

    public void setCertifierFile(String f) {
        certifierFile = f;
    }

    public void setCertifierPassword(String p) {
        certifierPassword = p;
    }
}
