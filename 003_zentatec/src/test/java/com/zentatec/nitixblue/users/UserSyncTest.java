package com.zentatec.nitixblue.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.zentatec.uniconf.UniConfClient;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.NotesFactory;
import lotus.domino.Session;
import standin.appliance.Main;

/**
 * N3, N4, N10: users, groups, a room and a client setup set in the UniConf daemon stand-in (started
 * here) the way the appliance sets them reach Domino through the connector daemon, started by its
 * main() in a process of its own with -UserSynch toDomino on the stand-in host laid out by
 * stubs/domino/host-setup.sh. Names carry this run's number, since /local/notesdata is shared.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UserSyncTest
{
    /**
     * The current time modulo one million, between 0 and 999999 and unpadded; a time ending in
     * 123456 gives "123456".
     */
    private static final String RUN = Long.toString(System.currentTimeMillis() % 1000000L);
    private static final File HOST_SCRIPTS = new File("../stubs/domino/bin");
    private static Main appliance;
    private static UniConfClient uniconf;
    private static Process ndc;
    private static File log;
    private static Session session;
    private static java.net.ServerSocket nrpc;
    private static File dir;

    @BeforeClass
    public static void startDaemon() throws Exception
    {
        dir = Files.createTempDirectory("usersync").toFile();
        File keys = new File(dir, "keys");
        // Base keys: an admin root, the domain example.test that the InternetAddress assertion
        // expects, and user "i" + RUN. That user exists before the daemon starts, so only the
        // initial synch can create it.
        Files.write(keys.toPath(), Arrays.asList("cfg/users/root = secret", "cfg/Full Names/root = Administrator",
            "cfg/auth/users/root = 1", "cfg/Admins/root = 1", "cfg/global/domain = example.test",
            "cfg/global/hostname = appliance", "cfg/users/i" + RUN + " = pw", "cfg/Full Names/i" + RUN + " = Ida Initial" + RUN,
            "cfg/auth/users/i" + RUN + " = 1"));
        appliance = Main.start(keys.toPath(), 0, null, 0, null);
        try {
            nrpc = new java.net.ServerSocket(1352); // the NRPC port DominoPortWaiter probes, unless one listens already
        } catch (java.io.IOException alreadyListening) {
        }
        String uni = "tcp:127.0.0.1:" + appliance.getUniConfPort();
        // The daemon writes only to this file. Waits that read the log reread the whole file on
        // each poll.
        log = new File("target/usersync-ndc-" + RUN + ".log");
        // The library path is joined with a literal ':' and the java path with '/', so this launch
        // assumes a Unix-like host.
        ndc = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-DLFUniConfdLocation=" + uni,
            "-Djava.library.path=../004_zentatec/target/native:../stubs/domino/target/native",
            "-cp", System.getProperty("java.class.path"), "com.zentatec.nitixblue.ZentatecDominoConnector",
            "-uni", uni, "-bg", "-statusport", "none", "-pid", new File(dir, "ndc.pid").getPath(),
            "-UserSynch", "toDomino", "-nodelusers", "-notasks", "-nobounce")
            .redirectErrorStream(true).redirectOutput(log).start();
        uniconf = new UniConfClient("UserSyncTest");
        assertTrue(uniconf.connect(uni));
        // The readiness line "NDC: 0|" must appear in the log within 120 s.
        await("NDCReady", 120, () -> new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("NDC: 0|"));
        // The Notes session opens only after the daemon is ready.
        session = NotesFactory.createSession();
    }

    @AfterClass
    public static void stopDaemon() throws Exception
    {
        if (ndc != null) {
            set("tmp/ndc-command/" + ndc.pid(), "quit");
            if (!ndc.waitFor(30, TimeUnit.SECONDS))
                ndc.destroyForcibly();
        }
        if (uniconf != null)
            uniconf.disconnect();
        if (appliance != null)
            appliance.close();
        if (nrpc != null)
            nrpc.close();
        // The listed files go first so the directory, deleted last, has a chance to be empty.
        for (File f : new File[] {new File(dir, "keys"), new File(dir, "ndc.pid"), new File(dir, "ndc.pid.lock"), dir})
            f.delete();
    }

    private static void set(String key, String value) throws Exception
    {
        uniconf.sendSet(key, value);
    }

    /**
     * Three keys per user: password, full name, then the auth flag.
     */
    private static void createUser(String username, String password, String fullName) throws Exception
    {
        set("cfg/users/" + username, password);
        set("cfg/Full Names/" + username, fullName);
        set("cfg/auth/users/" + username, "1");
    }

    /**
     * Checks first, then fails if the deadline has passed, then sleeps 500 ms. An exception thrown
     * by done ends the wait at once.
     */
    private static void await(String what, int seconds, Callable<Boolean> done) throws Exception
    {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.call()) {
            assertTrue("timed out waiting for " + what + " (daemon log: " + log + ")", System.currentTimeMillis() < end);
            Thread.sleep(500);
        }
    }

    private static Document find(String db, String formula) throws Exception
    {
        Database d = session.getDatabase("", db);
        DocumentCollection c = d.search(formula);
        // null when the formula matches nothing; otherwise the first match.
        return c.getCount() == 0 ? null : c.getFirstDocument();
    }

    private static Document person(String shortName) throws Exception
    {
        return find("names.nsf", "Form='Person' & ShortName='" + shortName + "'");
    }

    private static Vector<?> admins() throws Exception
    {
        return find("names.nsf", "Form='Group' & ListName='LocalDomainAdmins'").getItemValue("Members");
    }

    private static boolean mailFileExists(String username)
    {
        return new File("/local/notesdata/mail/" + username + ".nsf").exists();
    }

    /** N10: a client setup found on the newclientinstaller notice is installed for a user created then. */
    @Test
    public void n10ClientSetupInstalledForNewUser() throws Exception
    {
        // The template carries the USERID and USER_LANG_CODE placeholders and a rem line. The
        // expected batch file has them filled with the user name and en, and has no rem line.
        String client = "Csi" + RUN, user = "c" + RUN;
        File installer = new File("/home/notesbackup/" + client + "_INSTALL");
        try {
            installer.mkdirs();
            Files.write(new File(installer, client + "_SETUP.TEMPLATE.BAT").toPath(),
                Arrays.asList("rem set up a client", "set USER=<USERID>", "set LANG=<USER_LANG_CODE>"));
            // The installer directory links copy-<client>-files to the host script that copies the
            // client files.
            Files.createSymbolicLink(new File(installer, "copy-" + client + "-files").toPath(),
                new File(HOST_SCRIPTS, "copy-client-files").getCanonicalFile().toPath());
            set("tmp/nitixblue/newclientinstaller", client);
            createUser(user, "pw" + RUN, "Cid Setup" + RUN);
            File bat = new File("/home/" + user + "/" + client + "/" + client + "_" + user + ".bat");
            await("client setup of " + user, 120, bat::exists);
            assertEquals(Arrays.asList("set USER=" + user, "set LANG=en"), Files.readAllLines(bat.toPath()));
            File installed = new File(installer, "InstalledUsers.list");
            // root already existed and is installed too; the wait ends once root appears in
            // InstalledUsers.list, and the new user must be listed as well.
            await("client setup of root on the notice", 60, () -> installed.exists() && Files.readAllLines(installed.toPath()).contains("root"));
            assertTrue(Files.readAllLines(installed.toPath()).contains(user));
            // the batch files, which hold the password, lie where only their owner can read them
            for (File f : new File("/tmp").listFiles((d, n) -> n.startsWith(client)))
                assertEquals(f.getName(), "rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(f.toPath())));
        } finally {
            // The finally block removes the installer, the home directories, root's client
            // directory and the /tmp files even when an assertion failed, each tree walked deepest
            // first.
            for (File f : Stream.concat(Stream.of(installer, new File("/home/" + user), new File("/home/i" + RUN), new File("/root/" + client)),
                                        Stream.of(new File("/tmp").listFiles((d, n) -> n.startsWith(client)))).toArray(File[]::new))
                if (f.exists())
                    try (Stream<java.nio.file.Path> s = Files.walk(f.toPath())) {
                        s.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
                    }
        }
    }

    /** N4: a user already in UniConf when the daemon starts is created by the initial synch at NDCReady. */
    @Test
    public void n4InitialSynchAtNDCReady() throws Exception
    {
        Document p = person("i" + RUN);
        // The full name from the base keys comes back in canonical form under O=zentatec.
        assertEquals("CN=Ida Initial" + RUN + "/O=zentatec", p.getItemValue("FullName").get(0));
    }

    /** N3: a user created, modified (password, quota, language), renamed and deleted in UniConf. */
    @Test
    public void n3UserCreatedRenamedDeleted() throws Exception
    {
        String user = "a" + RUN;
        set("cfg/User Languages/" + user, "de");
        set("cfg/email quotas/" + user, "100");
        set("cfg/Admins/" + user, "1");
        createUser(user, "pw" + RUN, "Ann Q. Test" + RUN);
        await("Person " + user, 60, () -> person(user) != null);
        Document p = person(user);
        // "Ann Q. Test" + RUN splits by the rule that a period-ended middle word is the initial:
        // Ann | Q. | Test + RUN.
        assertEquals("Ann", p.getItemValueString("FirstName"));
        assertEquals("Q.", p.getItemValueString("MiddleInitial"));
        assertEquals("Test" + RUN, p.getItemValueString("LastName"));
        assertEquals(user + "@example.test", p.getItemValueString("InternetAddress"));
        await("language of " + user, 60, () -> "de".equals(person(user).getItemValueString("FoundationsLanguage")));
        assertTrue(mailFileExists(user));
        assertTrue(new File("/home/notesbackup/notesid/" + user + ".id").exists());
        String oldName = "CN=Ann Q. Test" + RUN + "/O=zentatec";
        // Group membership uses the canonical name, which is kept here for the rename and delete
        // checks.
        await("admin " + user, 30, () -> admins().contains(oldName));

        // Read before the password change so the test can see that the hash changes.
        String httpPassword = p.getItemValueString("HTTPPassword");
        set("cfg/users/" + user, "new" + RUN);
        set("cfg/email quotas/" + user, "250");
        set("cfg/User Languages/" + user, "fr");
        await("modification of " + user, 60, () -> "fr".equals(person(user).getItemValueString("FoundationsLanguage")));
        assertTrue(!httpPassword.equals(person(user).getItemValueString("HTTPPassword")));
        // A quota of 250 becomes a size quota of 250 * 1024 = 256000 on the mail database.
        assertEquals(250 * 1024, session.getDatabase("", "mail/" + user + ".nsf").getSizeQuota());

        set("cfg/Full Names/" + user, "Anna Test" + RUN);
        // A full-name change does not edit the person directly: it shows up as a ProxyAction 5
        // request in admin4.nsf carrying the new name parts.
        await("rename request", 60, () -> find("admin4.nsf", "ProxyAction='5' & ProxyNameList='" + oldName + "'") != null);
        Document rename = find("admin4.nsf", "ProxyAction='5' & ProxyNameList='" + oldName + "'");
        assertEquals("Anna", rename.getItemValueString("ProxyNewFirstName"));
        assertEquals("Test" + RUN, rename.getItemValueString("ProxyNewLastName"));

        // Deleting the three keys should remove the person and the mail file, file a ProxyAction 0
        // request for the old name and drop it from the admin group.
        uniconf.sendDel("cfg/users/" + user);
        uniconf.sendDel("cfg/Full Names/" + user);
        uniconf.sendDel("cfg/auth/users/" + user);
        await("deletion of " + user, 60, () -> person(user) == null && !mailFileExists(user));
        assertTrue(find("admin4.nsf", "ProxyAction='0' & ProxyNameList='" + oldName + "'") != null);
        assertTrue(!admins().contains(oldName));
    }

    /** N4: a group with two members, then one removed; a nickname; a room. */
    @Test
    public void n4GroupAndRoom() throws Exception
    {
        // Group Type 0 makes a group with both users as members; Group Type 1 with a capacity
        // makes a room.
        String one = "m" + RUN, two = "n" + RUN, group = "g" + RUN, room = "r" + RUN;
        createUser(one, "pw", "Mia One" + RUN);
        createUser(two, "pw", "Noa Two" + RUN);
        set("cfg/groups/" + group, one + " " + two);
        set("cfg/Group Type/" + group, "0");
        set("cfg/Group Type/" + room, "1");
        set("cfg/Room Capacity/" + room, "8");
        Vector<String> both = new Vector<String>(Arrays.asList("CN=Mia One" + RUN + "/O=zentatec", "CN=Noa Two" + RUN + "/O=zentatec"));
        await("group " + group, 60, () -> {
            Document g = find("names.nsf", "Form='Group' & ListName='" + group + "'");
            return g != null && g.getItemValue("Members").containsAll(both);
        });
        await("room " + room, 60, () -> find("nitixres.nsf", "Form='Resource' & CommonNameResourceName='" + room + "'") != null);
        Document r = find("nitixres.nsf", "Form='Resource' & CommonNameResourceName='" + room + "'");
        // The capacity is stored as the number 8.0, and the resource is named under O=Office.
        assertEquals(8.0, (Double) r.getItemValue("Capacity").get(0), 0.0);
        assertEquals("CN=" + room + "/O=Office", r.getItemValueString("ResourceName"));

        // a group with a nickname (a second ListName value) is still saved
        set("cfg/nicknames/" + group, "gn" + RUN);
        // The nickname is a second ListName value, so the group is found by it as well.
        await("nickname of " + group, 60, () -> find("names.nsf", "Form='Group' & ListName='gn" + RUN + "'") != null);
        set("cfg/groups/" + group, one);
        set("cfg/nicknames/" + one, "mia" + RUN);
        // Changing the member list to one user must leave exactly that user's canonical name.
        await("member removed from " + group, 60,
            () -> find("names.nsf", "Form='Group' & ListName='" + group + "'").getItemValue("Members").equals(both.subList(0, 1)));
        // A user's nickname is added as another FullName value.
        await("nickname of " + one, 60, () -> person(one).getItemValue("FullName").contains("mia" + RUN));
    }

    /** N3 retry: a creation that Domino refuses for now (the mail file is still there) is queued and succeeds later. */
    @Test
    public void n3RetriedCreationSucceedsLater() throws Exception
    {
        String user = "t" + RUN;
        File mailFile = new File("/local/notesdata/mail/" + user + ".nsf");
        // An empty file at the mail path makes the first registration fail, as the log line
        // awaited below shows.
        Files.write(mailFile.toPath(), new byte[0]);
        createUser(user, "pw", "Tom Retry" + RUN);
        await("refused creation", 60, () -> new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8)
            .contains("registerNewUser(" + user + "): Failed"));
        assertTrue(person(user) == null);
        // Once the file is gone, the queued creation succeeds on a later retry within 180 s.
        mailFile.delete();
        await("retried creation of " + user, 180, () -> person(user) != null);
    }
}
