// Stand-in for the Domino server's Java API (lotus.domino): ACL and ACLEntry, a working copy of the
// database's ACL that save() writes back.
package lotus.domino.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import lotus.domino.ACL;
import lotus.domino.ACLEntry;
import lotus.domino.NotesException;

/**
 * Keeps a working copy of a database's roles and ACL entries, taken from the stored file when it
 * is built. Edits to entries and roles change only this copy until save() writes them back through
 * db.update. AclEntryImpl wrappers share the same AclData objects, so their setters also wait for
 * that save. Names match ignoring case, in full or abbreviated form, and roles are kept in
 * bracketed form.
 */
class AclImpl extends Obj implements ACL {
    final DbImpl db;
    final List<String> roles = new ArrayList<>();
    final List<Dxl.AclData> entries = new ArrayList<>();
    int pos = -1;

    AclImpl(DbImpl db) throws NotesException {
        this.db = db;
        Store.DbFile f = db.file();
        roles.addAll(f.roles);
        for (Dxl.AclData a : f.acl) {
            entries.add(a.copy());
        }
    }

    static boolean sameName(String a, String b) {
        return a.equalsIgnoreCase(b) || NameImpl.abbreviate(a).equalsIgnoreCase(NameImpl.abbreviate(b));
    }

    static Dxl.AclData find(List<Dxl.AclData> acl, String name) {
        for (Dxl.AclData a : acl) {
            if (sameName(a.name, name)) {
                return a;
            }
        }
        return null;
    }

    static Dxl.AclData entry(Store.DbFile f, String name, boolean create) {
        Dxl.AclData a = find(f.acl, name);
        if (a == null && create) {
            a = new Dxl.AclData(name, LEVEL_NOACCESS);
            f.acl.add(a);
        }
        return a;
    }

    /** The level of a session's user: the server itself (user null) is Manager; others by entry, else -Default-. */
    static int levelOf(Store.DbFile f, String user) {
        // Only the user's own entry and -Default- are checked here; group entries that list the
        // user give no access, whereas a real server also grants access through groups.
        if (user == null) {
            return LEVEL_MANAGER;
        }
        Dxl.AclData a = find(f.acl, user);
        if (a == null) {
            a = find(f.acl, "-Default-");
        }
        return a == null ? LEVEL_NOACCESS : a.level;
    }

    public ACLEntry createACLEntry(String name, int level) throws NotesException {
        if (find(entries, name) != null) {
            throw Store.error(4470, "Entry already exists in the ACL: " + name);
        }
        Dxl.AclData a = new Dxl.AclData(name, level);
        entries.add(a);
        return new AclEntryImpl(this, a);
    }

    public ACLEntry getEntry(String name) {
        Dxl.AclData a = find(entries, name);
        return a == null ? null : new AclEntryImpl(this, a);
    }

    public ACLEntry getFirstEntry() {
        pos = -1;
        return getNextEntry();
    }

    public ACLEntry getNextEntry() {
        pos++;
        return pos < entries.size() ? new AclEntryImpl(this, entries.get(pos)) : null;
    }

    public void removeACLEntry(String name) {
        entries.removeIf(a -> sameName(a.name, name));
    }

    public void addRole(String role) {
        String r = bracket(role);
        if (!roles.contains(r)) {
            roles.add(r);
        }
    }

    public void deleteRole(String role) {
        String r = bracket(role);
        roles.remove(r);
        for (Dxl.AclData a : entries) {
            a.roles.remove(r);
        }
    }

    public void renameRole(String oldName, String newName) {
        String o = bracket(oldName), n = bracket(newName);
        roles.replaceAll(r -> r.equals(o) ? n : r);
        for (Dxl.AclData a : entries) {
            a.roles.replaceAll(r -> r.equals(o) ? n : r);
        }
    }

    static String bracket(String role) {
        return role.startsWith("[") ? role : "[" + role + "]";
    }

    public void save() throws NotesException {
        db.update(f -> {
            f.roles = new ArrayList<>(roles);
            f.acl = new ArrayList<>();
            for (Dxl.AclData a : entries) {
                f.acl.add(a.copy());
            }
        });
    }
}

class AclEntryImpl extends Obj implements ACLEntry {
    final AclImpl acl;
    final Dxl.AclData data;

    AclEntryImpl(AclImpl acl, Dxl.AclData data) {
        this.acl = acl;
        this.data = data;
    }

    public String getName() {
        return data.name;
    }

    public int getLevel() {
        return data.level;
    }

    public void setLevel(int level) {
        data.level = level;
    }

    public Vector getRoles() {
        return new Vector(data.roles);
    }

    public void enableRole(String role) throws NotesException {
        String r = AclImpl.bracket(role);
        if (!acl.roles.contains(r)) {
            throw Store.error(4461, "Role does not exist in the ACL: " + role);
        }
        if (!data.roles.contains(r)) {
            data.roles.add(r);
        }
    }

    public void setUserType(int type) {
        data.userType = type;
    }

    public boolean isAdminServer() {
        return data.flag("adminserver");
    }

    public boolean isPerson() {
        return data.flag("person");
    }

    public void setAdminServer(boolean b) {
        data.flags.put("adminserver", b);
    }

    public void setAdminReaderAuthor(boolean b) {
        data.flags.put("adminreaderauthor", b);
    }

    public void setCanCreateDocuments(boolean b) {
        data.flags.put("createdocs", b);
    }

    public void setCanCreateLSOrJavaAgent(boolean b) {
        data.flags.put("createlsjavaagent", b);
    }

    public void setCanCreatePersonalAgent(boolean b) {
        data.flags.put("createpersonalagent", b);
    }

    public void setCanCreatePersonalFolder(boolean b) {
        data.flags.put("createpersonalfolder", b);
    }

    public void setCanCreateSharedFolder(boolean b) {
        data.flags.put("createsharedfolder", b);
    }

    public void setCanDeleteDocuments(boolean b) {
        data.flags.put("deletedocs", b);
    }

    public void setCanReplicateOrCopyDocuments(boolean b) {
        data.flags.put("replicateorcopydocs", b);
    }

    public void setGroup(boolean b) {
        data.flags.put("group", b);
    }

    public void setPerson(boolean b) {
        data.flags.put("person", b);
    }

    public void setServer(boolean b) {
        data.flags.put("server", b);
    }

    public void setPublicReader(boolean b) {
        data.flags.put("readpublicdocs", b);
    }

    public void setPublicWriter(boolean b) {
        data.flags.put("writepublicdocs", b);
    }

    public String toString() {
        return data.name;
    }
}
