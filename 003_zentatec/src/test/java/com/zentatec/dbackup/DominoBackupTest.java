/*
 * Runs DominoBackup in a separate JVM for each call of run() and checks the files it leaves under
 * the destination directory. startAppliance starts one configuration service for the whole class,
 * whose address every child JVM gets through JAVA_TOOL_OPTIONS. dataDirectory builds a fresh data
 * directory before each test: notes.ini, three databases with one saved document each, a plain
 * file and a symlink. backsUp holds the checks shared by every backup method, while the other
 * tests run the program twice, add a broken database, or prepare older backup folders before the
 * run. prefix lets a test put a command in front of the java command line.
 */
package com.zentatec.dbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lotus.domino.DbDirectory;
import lotus.domino.Document;
import lotus.domino.NotesFactory;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.appliance.Main;

/**
 * T7: DominoBackup started as its own program (it ends with System.exit) on a temporary data
 * directory with two databases, daoscat.nsf, a plain file and a symlink to a database; the
 * appliance stand-in serves cfg/users/root.
 */
public class DominoBackupTest {
    private static Main appliance;
    private static String uniconf;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File data, dst;
    private DbDirectory dir;

    @BeforeClass
    public static void startAppliance() throws Exception {
        // The key file is made with Files.createTempFile rather than the TemporaryFolder rule,
        // because that rule belongs to each test while the appliance lives for the whole class.
        Path keys = Files.createTempFile("keys", ".txt");
        Files.write(keys, "cfg/users/root = secret\n".getBytes(StandardCharsets.UTF_8));
        appliance = Main.start(keys, 0, null, 0, null);
        // The port comes from the running appliance, so no fixed port is needed; run hands this
        // address to each child as -DLFUniConfdLocation.
        uniconf = "tcp:127.0.0.1:" + appliance.getUniConfPort();
    }

    @AfterClass
    public static void stopAppliance() {
        appliance.close();
        // dataDirectory sets this property for each test, and TemporaryFolder deletes that
        // directory afterwards, so clearing it keeps a later class in the same JVM from seeing a
        // path that no longer exists.
        System.clearProperty("domino.notesini");
    }

    @Before
    public void dataDirectory() throws Exception {
        data = tmp.newFolder("notesdata");
        // The destination is not created here; the test only reads what the program writes below
        // it.
        dst = new File(tmp.getRoot(), "backup");
        File ini = new File(data, "notes.ini");
        write(ini, "[Notes]\nDirectory=" + data + "\nServerName=CN=domino/O=zentatec\n");
        // run reads this property back to give the child the same notes.ini through
        // DOMINO_NOTESINI, so this JVM's session and the program use one data directory.
        System.setProperty("domino.notesini", ini.getPath());
        dir = NotesFactory.createSession().getDbDirectory(null);
        // Named like a mail journal, but without its template: backed up as a database.
        for (String path : new String[] {"names.nsf", "mail/MJ01.nsf", "daoscat.nsf"}) {
            Document doc = dir.createDatabase(path, true).createDocument();
            doc.replaceItemValue("Subject", path);
            doc.save(true, false);
        }
        write(new File(data, "plain.txt"), "plain");
        // The link points at names.nsf; backsUp checks that no regular file takes its place in the
        // backup.
        Files.createSymbolicLink(new File(data, "link.nsf").toPath(), new File(data, "names.nsf").toPath());
    }

    /**
     * Each of these tests runs the shared checks with one method or option set; the last two
     * differ only by -useSubProcs.
     */
    @Test public void nsfcopy() throws Exception { backsUp("-method:nsfcopy"); }
    @Test public void replicate() throws Exception { backsUp("-method:replicate"); }
    @Test public void copy() throws Exception { backsUp("-method:copy"); }
    @Test public void sync() throws Exception { backsUp("-method:sync"); }
    @Test public void noDomino() throws Exception { backsUp("-nodomino"); }
    @Test public void noDominoSubProcesses() throws Exception { backsUp("-nodomino", "-useSubProcs"); }

    private void backsUp(String... args) throws Exception {
        // Exit code 0 means every database was backed up; the failure tests expect 255.
        assertEquals(0, run(args));
        // Without -multi the backup lands in dst/backup, while multiKeepsTheNewestGoodBackupOnly
        // shows timestamped folders instead.
        File b = new File(dst, "backup");
        for (String path : new String[] {"names.nsf", "mail/MJ01.nsf"}) {
            // Matching replica IDs show that each backup is a replica of its source and not a new
            // database; the path is the first argument so a failure names the database.
            assertEquals(path, dir.openDatabase(path).getReplicaID(),
                dir.openDatabase(new File(b, path).getPath()).getReplicaID());
        }
        assertEquals("plain", read(new File(b, "plain.txt")));
        assertFalse(new File(b, "daoscat.nsf").exists());
        // Neither the top folder nor mail/ may keep a lock file after the run.
        assertFalse(new File(b, ".standin-db.lck").exists() || new File(b, "mail/.standin-db.lck").exists());
        // The link is not copied as a database: at most a link to the source stands in its place.
        assertFalse(Files.isRegularFile(new File(b, "link.nsf").toPath(), LinkOption.NOFOLLOW_LINKS));
        // The status is "1" after a good run and "0" after one with a failed database, as
        // failingDatabaseGivesStatusZeroUnlessIgnored shows.
        assertEquals("1", read(new File(b, ".backup-status")));
        assertEquals(2, Files.readAllLines(new File(dst, "last-backup").toPath()).size());
        // last-backup-logfile holds the path of the log file, so the tests read it twice: once for
        // the path, then for the log itself.
        assertTrue(new File(read(new File(dst, "last-backup-logfile"))).getName().startsWith("BackupLog_"));
    }

    @Test
    public void secondRunsBringChangesOverAndRemoveDeadFiles() throws Exception {
        assertEquals(0, run("-method:sync"));
        File b = new File(dst, "backup");
        // DatabaseSynchronizer treats a database as unchanged unless its last-modified time is
        // after both stored times, so the sleep in added makes the new document count as a change.
        String doc = added();
        new File(data, "plain.txt").delete();
        assertEquals(0, run("-method:sync"));
        // added sets Subject to the UNID, so finding that Subject under the same UNID in the
        // backup shows the document arrived with its UNID kept.
        assertEquals(doc, dir.openDatabase(new File(b, "names.nsf").getPath()).getDocumentByUNID(doc).getItemValueString("Subject"));
        assertTrue(read(new File(read(new File(dst, "last-backup-logfile")))).contains("Synchronized 'names.nsf'"));
        // plain.txt was deleted from the source before the second run, so the backup must drop it
        // too.
        assertFalse(new File(b, "plain.txt").exists());
        assertTrue(new File(b, "BackupTimes.properties").exists());
        // Replication of the existing backup; backup times only serve synchronization and are dropped.
        doc = added();
        assertEquals(0, run("-method:replicate"));
        assertEquals(doc, dir.openDatabase(new File(b, "names.nsf").getPath()).getDocumentByUNID(doc).getItemValueString("Subject"));
        assertTrue(read(new File(read(new File(dst, "last-backup-logfile")))).contains("'names.nsf', OK replication"));
        assertFalse(new File(b, "BackupTimes.properties").exists());
    }

    /** A new document in names.nsf, a second later than the last backup; returns its UNID, also its Subject. */
    private String added() throws Exception {
        Thread.sleep(1100);
        Document doc = dir.openDatabase("names.nsf").createDocument();
        doc.replaceItemValue("Subject", doc.getUniversalID());
        doc.save(true, false);
        return doc.getUniversalID();
    }

    @Test
    public void subProcessesStoreTheirBackupTimes() throws Exception {
        assertEquals(0, run("-method:sync", "-useSubProcs"));
        String times = read(new File(dst, "backup/BackupTimes.properties"));
        // The file's text is the assertion message, so a failure shows what the sub-processes
        // actually stored.
        assertTrue(times, times.contains("names.nsf=D{") && times.contains("mail/MJ01.nsf=D{"));
    }

    @Test
    public void failingDatabaseGivesStatusZeroUnlessIgnored() throws Exception {
        write(new File(data, "bad.nsf"), "not a database");
        // A file that is not a database makes the run fail with 255, while the other databases are
        // still backed up.
        assertEquals(255, run("-method:replicate"));
        File b = new File(dst, "backup");
        assertEquals("0", read(new File(b, ".backup-status")));
        assertTrue(read(new File(read(new File(dst, "last-backup-logfile")))).contains("Error backing up bad.nsf"));

        File ignore = new File(tmp.getRoot(), "ignore");
        // The ignore file has a comment line and names the file in a different case; the test
        // expects that entry to cover bad.nsf, so the run exits 0 and the status returns to "1".
        write(ignore, "# suppressed\nBAD.nsf\n");
        assertEquals(0, run("-method:replicate", "-ignorefile", ignore.getPath()));
        assertEquals("1", read(new File(b, ".backup-status")));
    }

    /** -nodomino: a database the program cannot read (root without its file-access override) fails alone. */
    @Test
    public void noDominoUnreadableDatabaseFailsAlone() throws Exception {
        write(new File(data, "bad.nsf"), "unreadable");
        // Clearing read permission alone does not stop root, so prefix starts the child under
        // setpriv with the two file-access capabilities dropped. JUnit makes a new instance for
        // each test, so prefix is empty again in the other tests.
        new File(data, "bad.nsf").setReadable(false, false);
        prefix = new String[] {"setpriv", "--bounding-set", "-dac_override,-dac_read_search"};
        assertEquals(255, run("-nodomino"));
        File b = new File(dst, "backup");
        assertEquals("0", read(new File(b, ".backup-status")));
        // The unreadable file fails alone: both real databases are still copied as files.
        assertTrue(new File(b, "names.nsf").isFile() && new File(b, "mail/MJ01.nsf").isFile());
    }

    @Test
    public void multiKeepsTheNewestGoodBackupOnly() throws Exception {
        // Two older folders are each marked good with status "1"; after the -multi run only the
        // newer of them and the new timestamped folder remain, so 19990101-000000 must be gone.
        for (String old : new String[] {"19990101-000000", "20000101-000000"}) {
            new File(dst, old).mkdirs();
            write(new File(dst, old + "/.backup-status"), "1");
        }
        assertEquals(0, run("-method:copy", "-multi"));
        List<String> left = new ArrayList<>(Arrays.asList(dst.list()));
        assertTrue(left.remove("20000101-000000") && left.remove("last-backup") && left.remove("last-backup-logfile"));
        assertEquals(1, left.size());
        // The remaining entry is the new backup folder, named as eight digits, a hyphen and six
        // digits.
        assertTrue(left.get(0), left.get(0).matches("\\d{8}-\\d{6}"));
        assertEquals("1", read(new File(dst, left.get(0) + "/.backup-status")));
    }

    private String[] prefix = {};

    /** Runs the program as README does (after the prefix's command); sub-processes inherit the environment. */
    private int run(String... args) throws Exception {
        // The working directory is one module folder, so its parent is the root where the native
        // library folders sit.
        File root = new File("..").getCanonicalFile();
        List<String> cmd = new ArrayList<>(Arrays.asList(prefix));
        cmd.addAll(Arrays.asList(System.getProperty("java.home") + "/bin/java",
            "-cp", System.getProperty("java.class.path"), DominoBackup.class.getName(),
            "-src", data.getPath(), "-dst", dst.getPath(), "-tmp", tmp.getRoot() + "/tmp"));
        cmd.addAll(Arrays.asList(args));
        // Output from every run in a test is appended to one file in the temporary root.
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(new File(tmp.getRoot(), "out.txt")));
        pb.environment().put("DOMINO_NOTESINI", System.getProperty("domino.notesini"));
        pb.environment().put("LD_LIBRARY_PATH", root + "/004_zentatec/target/native:" + root + "/stubs/domino/target/native");
        // JAVA_TOOL_OPTIONS is read by every JVM that starts, so sub-processes started with
        // -useSubProcs also get the configuration address.
        pb.environment().put("JAVA_TOOL_OPTIONS", "-DLFUniConfdLocation=" + uniconf);
        Process p = pb.start();
        // After 120 seconds the child is killed and the test fails instead of hanging.
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new AssertionError("DominoBackup did not end");
        }
        return p.exitValue();
    }

    private static void write(File f, String s) throws Exception {
        Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File f) throws Exception {
        // Trimming removes a trailing newline, so files are compared by their content alone, for
        // example "1".
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim();
    }
}
