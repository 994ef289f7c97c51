package com.zentatec.domino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NotesFactory;

/**
 * T1-T6: each tool's main() in a JVM of its own against the stand-in Domino host, which ToolsHost
 * fills; the NRPC port the tools probe is a listener of the test's (Addon.properties).
 */
public class CommandLineToolsTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Stays open for the whole class so any probe of the NRPC port finds a listener; tearDown
     * closes it.
     */
    static ServerSocket nrpc;
    static final File HOST_LOG = new File("/local/notesdata/standin-host.log");

    @BeforeClass
    public static void setUp() throws Exception {
        ToolsHost.setUp();
        nrpc = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // run starts each child with the temporary root as its working directory, which is where
        // this file is written.
        Files.write(new File(tmp.getRoot(), "Addon.properties").toPath(),
                ("DominoPortWaiter.dominoNRPCPort=" + nrpc.getLocalPort() + "\n").getBytes());
        // the tools probe this host's name: it is 127.0.0.1 for them
        String host = new String(Files.readAllBytes(Paths.get("/proc/sys/kernel/hostname"))).trim();
        // The hosts file reaches each child through -Djdk.net.hosts.file, so a lookup of this
        // machine's name resolves to loopback, where the listener is.
        Files.write(new File(tmp.getRoot(), "hosts").toPath(), ("127.0.0.1 " + host + " localhost\n").getBytes());
    }

    @AfterClass
    public static void tearDown() throws Exception {
        nrpc.close();
    }

    /**
     * Set by every call of run; tests read it after the run they check.
     */
    int exitCode;

    /** Output (and error output) of the class's main() run with these JVM options and arguments. */
    String run(String input, List<String> jvmOptions, String mainClass, String... args) throws Exception {
        // java.library.path joins both native folders with ':', and the child gets the same Java
        // and class path as the test.
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-Djava.library.path=" + new File("../004_zentatec/target/native").getAbsolutePath() + ":"
                        + new File("../stubs/domino/target/native").getAbsolutePath(),
                "-Djdk.net.hosts.file=" + new File(tmp.getRoot(), "hosts"),
                "-cp", System.getProperty("java.class.path")));
        cmd.addAll(jvmOptions);
        cmd.add(mainClass);
        cmd.addAll(Arrays.asList(args));
        File out = tmp.newFile();
        Process p = new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectErrorStream(true)
                .redirectOutput(out).start();
        // Standard input is closed even when the input is empty, so a tool that reads to the end
        // is not left waiting.
        p.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
        p.getOutputStream().close();
        // The child is killed if it has not ended; the assertion after that names the main class
        // that hung.
        boolean ended = p.waitFor(120, TimeUnit.SECONDS);
        if (!ended) {
            p.destroyForcibly();
        }
        assertTrue(mainClass + " ended in time", ended);
        exitCode = p.exitValue();
        return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
    }

    String run(String mainClass, String... args) throws Exception {
        return run("", new ArrayList<>(), mainClass, args);
    }

    /** The host programs' log lines written from here on, for a check after a run. */
    long logMark() {
        // The log's current length in bytes marks where the next run's lines will begin.
        return HOST_LOG.length();
    }

    String logSince(long mark) throws Exception {
        byte[] all = Files.readAllBytes(HOST_LOG.toPath());
        // Decodes only the bytes after the mark.
        return new String(all, (int) mark, all.length - (int) mark, StandardCharsets.UTF_8);
    }

    Database db(String path) throws Exception {
        // Passing null as the server name opens the database locally.
        return NotesFactory.createSession().getDatabase(null, path);
    }

    @Test
    public void sendmailDeliversToKnownRecipientsAndLocalDomainAdmins() throws Exception {
        // nanoTime makes the subject unique, so the search in mail.box finds this run's memo and
        // not an older one.
        String subject = "tools test " + System.nanoTime();
        String message = "Subject: " + subject + "\nTo: other@example.test\nMIME-Version: 1.0\n"
                + "Content-Type: multipart/mixed; boundary=\"b1\"\n\n--b1\nContent-Type: text/plain\n\nHello\n"
                + "--b1\nContent-Type: text/plain; name=\"a.txt\"\n\nattached\n--b1--\n";
        run(message, new ArrayList<>(), DominoSendmail.class.getName(),
                "-f", "sender@example.test", "anntools@example.test", "bobtools", "nobody@nowhere.test");
        assertEquals(0, exitCode);
        Document memo = db("mail.box").search("Subject='" + subject + "'").getFirstDocument();
        assertNotNull(memo);
        assertEquals(Arrays.asList("anntools@example.test", "bobtools", "LocalDomainAdmins"), memo.getItemValue("Recipients"));
        assertEquals("sender@example.test", memo.getItemValueString("From"));
        assertTrue(memo.getItemValueString("Body").contains("multipart/mixed"));
    }

    @Test
    public void replicationDisabledThenDisplayedDisabled() throws Exception {
        run(DominoReplicationSetting.class.getName(), "-disable", "dircat5.ntf");
        // The display runs in a second JVM, so the check shows that the disabled setting was saved
        // and not just held in memory.
        String out = run(DominoReplicationSetting.class.getName(), "-display", "dircat5.ntf");
        assertTrue(out, out.contains("Replication for database dircat5.ntf is Disabled:true."));
    }

    @Test
    public void policiesClonedIntoNamesWithTheCatalogLink() throws Exception {
        String out = run(DominoPolicyManager.class.getName());
        assertTrue(out, out.contains("View 'Policies\\Settings' cloned from"));
        Database names = db("names.nsf");
        // The expected values are built from the server info in the Domino environment, not
        // written into the test.
        DominoServerInfo dsi = DominoUtils.getServerInfoFromDominoEnv();
        assertEquals("*/O=" + dsi.getOrganizationName(),
                names.getView("Policies\\Policies").getFirstDocument().getItemValueString("FullName"));
        Document desktop = names.search("Form='PolicyDesktop'").getFirstDocument();
        String dxl = NotesFactory.createSession().createDxlExporter().exportDxl(desktop);
        assertTrue(dxl, dxl.contains("description='" + dsi.getDominoDomainName() + " Directory Catalog'"));
        assertEquals("1", names.search("Form='PolicySecurity'").getFirstDocument().getItemValueString("PasswordQuality"));
    }

    @Test
    public void daosManagerCompactsWithDaosOn() throws Exception {
        long mark = logMark();
        run(DominoDAOSManager.class.getName(), "-daos", "on", "dircat5.ntf");
        assertEquals(0, exitCode);
        assertTrue(logSince(mark).contains("compact -v -n -daos on dircat5.ntf"));
    }

    @Test
    public void managedClientSetupCreatesToolDocument() throws Exception {
        // The policy manager runs first so that names.nsf holds the PolicyDesktop document checked
        // below.
        run(DominoPolicyManager.class.getName());
        new File("/home/notes/.nmc-dxl-setup").delete();
        File site = tmp.newFolder();
        Files.write(new File(site, "site.xml").toPath(), ("<site><feature id='com.example.support.feature' version='1.0'/>"
                + "<feature id='ExampleWidgetFeature' version='2.1'/></site>").getBytes());
        long mark = logMark();
        run(NotesManagedClientSetup.class.getName(), "-site", site.getPath(), "-url", "http://127.0.0.1/updates");
        assertEquals(NotesManagedClientSetup.RC_OK, exitCode);
        Document tool = db("toolbox.nsf").search("Form='TOOL' & Title='ExampleWidget'").getFirstDocument();
        assertNotNull(tool.getAttachment("extension.xml"));
        assertEquals("toolbox.nsf", db("names.nsf").search("Form='PolicyDesktop'").getFirstDocument()
                .getItemValueString("toolboxCatalogDBName"));
        assertTrue(new File("/home/notes/extra.PolicyDesktop.dxl").exists());
        assertTrue(logSince(mark).contains("drop \"CN=Ann Tools/O=zentatec\""));
    }

    @Test
    public void dlpSynchInstallsTheLanguagePackDominoLacks() throws Exception {
        File keys = tmp.newFile();
        // This key marks the language pack as installed; a second appliance serves it, its address
        // goes only to this child through -D, and the finally block closes it.
        Files.write(keys.toPath(), "cfg/appexpress/dlpi-french-853/installed = 1\n".getBytes());
        standin.appliance.Main uniconf = standin.appliance.Main.start(keys.toPath(), 0, null, 0, null);
        try {
            long mark = logMark();
            String out = run("", Arrays.asList("-DLFUniConfdLocation=tcp:127.0.0.1:" + uniconf.getUniConfPort()),
                    DLPSynch.class.getName());
            assertTrue(out, out.contains("Successfully re-installed language pack [french-853]"));
            // The host log must show the install command, proving that the pack was really
            // installed again.
            assertTrue(logSince(mark).contains("dlpi-install -f"));
        } finally {
            uniconf.close();
        }
    }
}
