// Stand-in for the Domino server's Java API (lotus.domino): DbDirectory, the database files under
// the data directory.
package lotus.domino.standin;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lotus.domino.Database;
import lotus.domino.DbDirectory;
import lotus.domino.NotesException;

/**
 * Lists database files by walking the data directory recursively in sorted name order, keeping
 * files whose extension fits the requested type. For replica candidates it also drops files whose
 * stored replication is disabled or that fail to load. getNextDatabase then returns them one per
 * call.
 */
class DbDirImpl extends Obj implements DbDirectory {
    /**
     * The file kinds the programs ask for by number (DominoCLI showdbs names them): replica
     * candidates (databases whose replication is on), template candidates (every database file),
     * databases (.nsf), templates (.ntf).
     */
    static final int REPLICA_CANDIDATE = 1245, ALL = 1246, DATABASE = 1247, TEMPLATE = 1248;

    final SessionImpl session;
    List<File> found = new ArrayList<>();
    int pos;

    DbDirImpl(SessionImpl session) {
        this.session = session;
    }

    static void walk(File dir, int type, List<File> out) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File f : files) {
            String n = f.getName().toLowerCase();
            if (f.isDirectory()) {
                walk(f, type, out);
            } else if (type == TEMPLATE ? n.endsWith(".ntf")
                    : type == ALL ? n.endsWith(".nsf") || n.endsWith(".ntf") || n.endsWith(".box")
                    : n.endsWith(".nsf")) {
                out.add(f);
            }
        }
    }

    public Database getFirstDatabase(int type) throws NotesException {
        if (type < REPLICA_CANDIDATE || type > TEMPLATE) {
            throw Store.error(4000, "Invalid database type: " + type);
        }
        found = new ArrayList<>();
        walk(Store.dataDir(), type, found);
        if (type == REPLICA_CANDIDATE) {
            found.removeIf(f -> {
                try {
                    return Store.db(f).refresh().replicationDisabled;
                } catch (NotesException e) {
                    return true;
                }
            });
        }
        pos = 0;
        return getNextDatabase();
    }

    public Database getNextDatabase() {
        return pos < found.size() ? new DbImpl(session, found.get(pos++)) : null;
    }

    public Database openDatabase(String path) throws NotesException {
        DbImpl db = new DbImpl(session, Store.file(path));
        if (!db.open()) {
            throw Store.error(4063, "File does not exist: " + path);
        }
        return db;
    }

    public Database createDatabase(String path, boolean open) throws NotesException {
        DbImpl db = new DbImpl(session, Store.file(path));
        db.file.create("");
        db.update(f -> {
            f.acl.add(new Dxl.AclData("-Default-", AclImpl.LEVEL_MANAGER));
            if (!session.getServerName().isEmpty()) {
                f.acl.add(new Dxl.AclData(session.getServerName(), AclImpl.LEVEL_MANAGER));
            }
        });
        if (open) {
            db.open();
        }
        return db;
    }
}
