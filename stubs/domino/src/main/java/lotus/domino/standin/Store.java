// Stand-in for the Domino server's Java API (lotus.domino): the data directory, notes.ini and the
// database files behind it. A database file holds its notes as DXL text (see Dxl), so what one
// program saves another program reads.
package lotus.domino.standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lotus.domino.NotesException;

final class Store {
    /** notes.ini is found through this system property, else this environment variable, else in the default data directory. */
    static final String NOTES_INI_PROPERTY = "domino.notesini";
    static final String NOTES_INI_ENV = "DOMINO_NOTESINI";
    static final String DEFAULT_DATA_DIR = "/local/notesdata";

    private static final SecureRandom random = new SecureRandom();
    private static final Map<String, DbFile> open = new HashMap<>();
    private static final Object WRITING = new Object();

    private Store() {
    }

    static File notesIni() {
        String p = System.getProperty(NOTES_INI_PROPERTY);
        if (p == null || p.isEmpty()) {
            p = System.getenv(NOTES_INI_ENV);
        }
        return (p == null || p.isEmpty()) ? new File(DEFAULT_DATA_DIR, "notes.ini") : new File(p);
    }

    static File dataDir() {
        String dir = iniGet("Directory");
        return new File(dir == null || dir.isEmpty() ? DEFAULT_DATA_DIR : dir);
    }

    /** A path relative to the data directory, or an absolute one; without an extension it names a .nsf file. */
    static File file(String path) {
        File f = new File(path);
        if (!f.getName().isEmpty() && f.getName().indexOf('.') < 0) {
            f = new File(path + ".nsf");
        }
        return f.isAbsolute() ? f : new File(dataDir(), f.getPath());
    }

    /** The path as the API reports it: relative to the data directory where the file lies there. */
    static String relativePath(File f) {
        String dir = dataDir().getAbsolutePath() + File.separator;
        String p = f.getAbsolutePath();
        return p.startsWith(dir) ? p.substring(dir.length()) : p;
    }

    static synchronized List<String> iniLines() {
        try {
            File ini = notesIni();
            return ini.exists() ? new ArrayList<>(Files.readAllLines(ini.toPath(), StandardCharsets.ISO_8859_1)) : new ArrayList<>();
        } catch (IOException e) {
            return new ArrayList<>();
        }
    }

    /** The value of a notes.ini variable (names compare case-insensitively), or null. */
    static String iniGet(String name) {
        for (String line : iniLines()) {
            int eq = line.indexOf('=');
            if (eq > 0 && line.substring(0, eq).trim().equalsIgnoreCase(name)) {
                return line.substring(eq + 1).trim();
            }
        }
        return null;
    }

    /** Sets a notes.ini variable in place, or appends it; a null value removes it. */
    static synchronized void iniSet(String name, String value) throws NotesException {
        List<String> lines = iniLines();
        boolean done = false;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            int eq = line.indexOf('=');
            if (eq > 0 && line.substring(0, eq).trim().equalsIgnoreCase(name)) {
                if (done || value == null) {
                    lines.remove(i--);
                } else {
                    lines.set(i, line.substring(0, eq).trim() + "=" + value);
                }
                done = true;
            }
        }
        if (!done && value != null) {
            if (lines.isEmpty()) {
                lines.add("[Notes]");
            }
            lines.add(name + "=" + value);
        }
        try {
            File ini = notesIni();
            ini.getAbsoluteFile().getParentFile().mkdirs();
            Files.write(ini.toPath(), lines, StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            throw error(4005, "Unable to write notes.ini: " + e.getMessage());
        }
    }

    static NotesException error(int id, String text) {
        return new NotesException(id, text);
    }

    static String newUnid() {
        StringBuilder sb = new StringBuilder(32);
        for (int i = 0; i < 32; i++) {
            sb.append("0123456789ABCDEF".charAt(random.nextInt(16)));
        }
        return sb.toString();
    }

    static String newReplicaId() {
        return newUnid().substring(0, 16);
    }

    /** The one in-memory copy of a database file in this process. */
    static DbFile db(File f) {
        String key = f.getAbsoluteFile().toPath().normalize().toString();
        synchronized (open) {
            DbFile db = open.get(key);
            if (db == null) {
                db = new DbFile(new File(key));
                open.put(key, db);
            }
            return db;
        }
    }

    /**
     * A database file: its properties, ACL and notes. Reads reload the file when another process
     * saved it; writes take the host's lock, reload, apply the change and write the file back.
     */
    static final class DbFile {
        final File file;
        String title = "";
        String templateName = "";
        String designTemplateName = "";
        String replicaId = "";
        int sizeQuota;
        boolean replicationDisabled;
        int nextNoteId = 0x8F6;
        List<String> roles = new ArrayList<>();
        List<Dxl.AclData> acl = new ArrayList<>();
        List<Note> notes = new ArrayList<>();
        /** The file's identity, modification time and size when it was last read or written. */
        private String stamp = "";

        interface Change {
            void apply(DbFile db) throws NotesException;
        }

        DbFile(File file) {
            this.file = file;
        }

        boolean exists() {
            return file.exists();
        }

        /** Reloads the file when it changed since it was read. */
        synchronized DbFile refresh() throws NotesException {
            if (!file.exists()) {
                throw error(4063, "File does not exist: " + file);
            }
            String now = stamp();
            if (!now.equals(stamp)) {
                read();
                stamp = now;
            }
            return this;
        }

        private String stamp() throws NotesException {
            try {
                java.nio.file.attribute.BasicFileAttributes a = Files.readAttributes(file.toPath(), java.nio.file.attribute.BasicFileAttributes.class);
                return a.fileKey() + " " + a.lastModifiedTime().to(java.util.concurrent.TimeUnit.NANOSECONDS) + " " + a.size();
            } catch (IOException e) {
                throw error(4063, "File does not exist: " + file);
            }
        }

        private void read() throws NotesException {
            roles = new ArrayList<>();
            acl = new ArrayList<>();
            notes = new ArrayList<>();
            try {
                byte[] bytes = Files.readAllBytes(file.toPath());
                if (bytes.length > 0) {
                    Dxl.readDatabase(this, new String(bytes, StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                throw error(4005, "Unable to read " + file + ": " + e.getMessage());
            }
        }

        /** Creates the file (an empty database) if it does not exist. */
        synchronized void create(String title) throws NotesException {
            if (file.exists()) {
                throw error(4005, "Database " + file + " already exists");
            }
            file.getAbsoluteFile().getParentFile().mkdirs();
            update(db -> {
                db.title = title == null ? "" : title;
                db.replicaId = newReplicaId();
            });
        }

        /** Applies a change under the host's lock, on the latest saved state, and writes the file. */
        synchronized void update(Change change) throws NotesException {
            // one lock file for every database, outside the data directory; one writer at a time in this process
            synchronized (WRITING) {
                File lockFile = new File(System.getProperty("java.io.tmpdir"), ".standin-db.lck");
                try (RandomAccessFile raf = new RandomAccessFile(lockFile, "rw");
                     FileChannel ch = raf.getChannel();
                     FileLock lock = ch.lock()) {
                    if (file.exists()) {
                        refresh();
                    } else {
                        roles = new ArrayList<>();
                        acl = new ArrayList<>();
                        notes = new ArrayList<>();
                    }
                    try {
                        change.apply(this);
                    } catch (NotesException | RuntimeException e) {
                        stamp = "";
                        throw e;
                    }
                    File tmp = new File(file.getPath() + ".tmp");
                    try (FileOutputStream out = new FileOutputStream(tmp)) {
                        out.write(Dxl.writeDatabase(this, true, true, true).getBytes(StandardCharsets.UTF_8));
                    }
                    Files.move(tmp.toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                        java.nio.file.StandardCopyOption.ATOMIC_MOVE);
                    stamp = stamp();
                } catch (IOException e) {
                    stamp = "";
                    throw error(4005, "Database is currently in use by you or another user: " + file + " (" + e.getMessage() + ")");
                }
            }
        }

        Note byId(int id) {
            for (Note n : notes) {
                if (n.id == id) {
                    return n;
                }
            }
            return null;
        }

        Note byUnid(String unid) {
            for (Note n : notes) {
                if (n.unid.equalsIgnoreCase(unid)) {
                    return n;
                }
            }
            return null;
        }

        /** Puts a copy of the note in place of the saved one with the same UNID, or adds it with a new note id. */
        Note put(Note note) {
            Note copy = note.copy();
            Note old = byUnid(note.unid);
            if (old != null) {
                copy.id = old.id;
                notes.set(notes.indexOf(old), copy);
            } else {
                copy.id = nextNoteId;
                nextNoteId += 4;
                notes.add(copy);
            }
            return copy;
        }
    }

    /** One note: a document, a profile document or a design element (form, view, agent, file resource...). */
    static final class Note {
        int id;
        String unid = newUnid();
        String noteClass = "document";
        long created = System.currentTimeMillis();
        long modified = created;
        String profile;
        String profileKey = "";
        List<String> folders = new ArrayList<>();
        List<ItemData> items = new ArrayList<>();

        Note copy() {
            Note n = new Note();
            n.id = id;
            n.unid = unid;
            n.noteClass = noteClass;
            n.created = created;
            n.modified = modified;
            n.profile = profile;
            n.profileKey = profileKey;
            n.folders = new ArrayList<>(folders);
            for (ItemData i : items) {
                n.items.add(i.copy());
            }
            return n;
        }

        boolean isDocument() {
            return "document".equals(noteClass) && profile == null;
        }

        ItemData item(String name) {
            for (ItemData i : items) {
                if (i.name.equalsIgnoreCase(name)) {
                    return i;
                }
            }
            return null;
        }

        /** The text of the item's values, "" when it has none. */
        String text(String name) {
            ItemData i = item(name);
            return i == null || i.values.isEmpty() ? "" : String.valueOf(i.values.get(0));
        }

        List<String> texts(String name) {
            List<String> l = new ArrayList<>();
            ItemData i = item(name);
            if (i != null) {
                for (Object v : i.values) {
                    l.add(String.valueOf(v));
                }
            }
            return l;
        }
    }

    /** One item: its name, type, values (String, Double or Dates.Value) and flags. */
    static final class ItemData {
        static final String TEXT = "text", NUMBER = "number", DATETIME = "datetime", RICHTEXT = "richtext",
                FORMULA = "formula", FILEDATA = "filedata", ATTACHMENT = "attachment", MIME = "mime";
        String name;
        String type = TEXT;
        List<Object> values = new ArrayList<>();
        /** For an attachment: the file's bytes in base64. */
        String data;
        boolean summary = true, names, readers, authors, isProtected, encrypted, signed, saveToDisk = true;

        ItemData(String name) {
            this.name = name;
        }

        ItemData copy() {
            ItemData i = new ItemData(name);
            i.type = type;
            i.values = new ArrayList<>(values);
            i.data = data;
            i.summary = summary;
            i.names = names;
            i.readers = readers;
            i.authors = authors;
            i.isProtected = isProtected;
            i.encrypted = encrypted;
            i.signed = signed;
            i.saveToDisk = saveToDisk;
            return i;
        }
    }
}
