package com.zentatec.nbinstaller;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.zentatec.licensing.AppStartLicenseDefinition;
import com.zentatec.licensing.LicenseDefinition;
import com.zentatec.uniconf.UniConfClient;
import com.zentatec.utils.ObfuscatedInputStream;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.mail.internet.MimeMessage;

import lotus.domino.ACL;
import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NotesFactory;
import lotus.domino.Session;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.appliance.Main;

/**
 * The installer (I1-I3) and the obfuscator (T8) started as README starts them, in child JVMs, against
 * the UniConf replacement (in-process, on a free port), the Domino stand-in on the laid-out host and
 * GreenMail as the Domino SMTP port.
 */
public class ZentatecBlueInstallerTest
{
    private static final String CP = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
    private static final String NATIVE = new File("../004_zentatec/target/native").getAbsolutePath() + File.pathSeparator
        + new File("../stubs/domino/target/native").getAbsolutePath();
    private static final String GROUP = "Form='Group'&ListName='hinstgroup'";
    private static final String HEAD = "appname=HinstTest\nDontWaitForDomino=true\n";

    private static Main appliance;
    private static GreenMail mail;
    /** Domino's NRPC port as the programs probe it (AddonProperties in the install directory). */
    private static ServerSocket nrpc;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File dir;

    @BeforeClass
    public static void startServers() throws Exception
    {
        int smtpPort;
        try (ServerSocket s = new ServerSocket(0)) {
            smtpPort = s.getLocalPort();
        }
        mail = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        File keys = File.createTempFile("hinst-keys", ".txt");
        keys.deleteOnExit();
        Files.writeString(keys.toPath(), "cfg/users/root = secret\ncfg/global/domain = example.test\n"
            + "cfg/global/hostname = mail\ncfg/global/default language = en\ncfg/domino/smtpport = " + smtpPort + "\n");
        appliance = Main.start(keys.toPath(), 0, null, 0, null);
        nrpc = new ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress());
    }

    @AfterClass
    public static void stopServers()
    {
        appliance.close();
        mail.stop();
        try { nrpc.close(); } catch (IOException e) { }
    }

    @Before
    public void installDir() throws Exception
    {
        dir = tmp.getRoot();
        mail.purgeEmailFromAllMailboxes();
        nrpcPort(nrpc.getLocalPort());
        write("InstallerResources.properties", "Title=Installed by the test\n");
        write("Install.html", "<html><head><meta name=\"description\" content=\"@APPNAME@ installed on @SERVERNAME@\"></head>"
            + "<body>@APPLINK@</body></html>\n");
        write("Failure.html", "<html><head><meta name=\"description\" content=\"@APPNAME@ failed\"></head>"
            + "<body>@FAILURE_REASON@</body></html>\n");
    }

    /** What the runs leave for the connector daemon (licence definitions, the restart request) goes. */
    @After
    public void cleanUp()
    {
        for (String f : new String[] { "/home/notes/.domino-require-restart", "/home/notesbackup/.lic/hinsttest.lic",
                "/home/notesbackup/.lic/.hinsttest.lic", "/home/notesbackup/.lic/.hinstdb.lic.arf" })
            new File(f).delete();
    }

    /** T8: a plain script through the obfuscator's stdout is read back and run without -no. */
    @Test
    public void obfuscatedScriptRunsInInstaller() throws Exception
    {
        String script = HEAD + "<SetUniConfKeys>\n  <cfg>\n    <hinst>\n      obfuscated=yes\n    </hinst>\n  </cfg>\n</SetUniConfKeys>\n";
        File plain = write("plain.txt", script);
        File obfuscated = new File(dir, "script.obf");
        Process p = new ProcessBuilder("java", "-Djava.library.path=" + NATIVE, "-cp", CP,
            "com.zentatec.utils.ObfuscatedOutputStream").redirectInput(plain).redirectOutput(obfuscated)
            .redirectError(new File(dir, "obfuscator.log")).start();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        byte[] data = Files.readAllBytes(obfuscated.toPath());
        assertFalse(new String(data, UTF_8).contains("appname"));
        assertEquals(script, new String(new ObfuscatedInputStream(new ByteArrayInputStream(data)).readAllBytes(), UTF_8));

        assertEquals(0, install("script.obf"));
        assertEquals("yes", key("cfg/hinst/obfuscated"));
    }

    /** I1: conditions, Script and DominoCLI blocks, @keys, the final steps. */
    @Test
    public void scriptLanguageAndFinalSteps() throws Exception
    {
        File out = new File(dir, "script.out");
        new File("/home/notes/.domino-require-restart").delete();
        write("script.txt", HEAD + "InstallerResources=InstallerResources.properties\nLicenseFilename=hinsttest.lic\n"
            + "LicenseFeature=HinstTest\nRequestDominoServerReboot=true\n"
            + "<Block>\n  condition=getUniconfValue(\"cfg/global/domain\") == \"example.test\"\n"
            + "  <SetUniConfKeys>\n    cfg/hinst/title=@Title\n  </SetUniConfKeys>\n</Block>\n"
            + "<Block>\n  condition=getNotesIniValue(\"ServerSetup\") == \"0\"\n"
            + "  <SetUniConfKeys>\n    cfg/hinst/skipped=yes\n  </SetUniConfKeys>\n</Block>\n"
            + "<literal:Script>\n  #!/bin/sh\n  echo \"$appname ran\" > " + out + "\n</Script>\n"
            + "<literal:DominoCLI>\ndsi getServerName\n</DominoCLI>\n");

        assertEquals(0, install("-no", "script.txt"));
        assertEquals("Installed by the test", key("cfg/hinst/title"));
        assertEquals("", key("cfg/hinst/skipped"));
        assertEquals("HinstTest ran\n", Files.readString(out.toPath()));
        assertTrue(Files.readString(new File(dir, "installer.log").toPath()).contains("Result is object"));
        assertTrue(new File("/home/notesbackup/.lic/hinsttest.lic").isFile());
        assertEquals("1", Files.readString(new File("/home/notes/.domino-require-restart").toPath()).trim());
    }

    /** I1: a condition that cannot be evaluated fails the install; only SendFailureEmail runs after it, no Script. */
    @Test
    public void failedConditionSendsOnlyFailureEmail() throws Exception
    {
        write("script.txt", HEAD + "<Block>\n  condition=(1 == 1\n</Block>\n"
            + "<SetUniConfKeys>\n  cfg/hinst/afterfailure=yes\n</SetUniConfKeys>\n"
            + "<literal:Script>\n  #!/bin/sh\n  touch " + dir + "/script.ran\n</Script>\n"
            + "<SendInstallEmail>\n  email=Install.html\n</SendInstallEmail>\n"
            + "<SendFailureEmail>\n  email=Failure.html\n</SendFailureEmail>\n");

        assertEquals(255, install("-no", "script.txt"));
        assertEquals("", key("cfg/hinst/afterfailure"));
        assertFalse(new File(dir, "script.ran").exists());
        MimeMessage[] received = mail.getReceivedMessages();
        assertEquals(1, received.length);
        assertEquals("HinstTest failed", received[0].getSubject());
    }

    /** I2: a database from a template (to a %notesdata% path, installed twice) with its ACL, modified, processed, its agent run; then removed. */
    @Test
    public void databaseActions() throws Exception
    {
        write("app.ntf", "<?xml version='1.0' encoding='utf-8'?>\n<database title='Hinst' replicaid='8A31C0DE5E7A0002' "
            + "templatename='HinstTemplate'>\n<acl><aclentry name='-Default-' level='author' type='0'></aclentry></acl>\n"
            + "<note class='agent'><item name='$TITLE'><text>Setup</text></item></note>\n</database>\n");
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(dir, "nitixblue.jar")))) {
            jar.putNextEntry(new JarEntry("com/zentatec/domino/nativeDominoMethods.bin"));
            jar.write(Files.readAllBytes(new File("../stubs/domino/bin/nativeDominoMethods").toPath()));
        }
        write("install.txt", HEAD + "<InstallDatabase>\n  src=app.ntf\n  dst=%notesdata%/hinsttest/app.nsf\n  Method=CreateFromTemplate\n"
            + "  <ModifyACL>\n    <addRole>\n      name=[HinstAdmin]\n    </addRole>\n"
            + "    <createACLEntry>\n      name=LocalDomainAdmins\n      level=Manager\n      <literal:JavaCLI>\n"
            + "      aclEntry enableRole [HinstAdmin]\n      </JavaCLI>\n    </createACLEntry>\n"
            + "    <modifyACLEntry>\n      name=-Default-\n      level=Reader\n    </modifyACLEntry>\n  </ModifyACL>\n"
            + "</InstallDatabase>\n<ModifyDatabase>\n  db=hinsttest/app.nsf\n  <literal:JavaCLI>\n  db setTitle Hinst-Modified\n"
            + "  </JavaCLI>\n</ModifyDatabase>\n<ProcessDatabases>\n  LicenseFilename=hinstdb.lic\n  <Database>\n"
            + "    Name=hinsttest/app.nsf\n    Sign=true\n    EnforceACL=true\n    RunUpdall=true -R\n  </Database>\n"
            + "</ProcessDatabases>\n<RunAgent>\n  installdb=hinsttest/app.nsf\n  agent=Setup\n</RunAgent>\n"
            // a template installed in place becomes the database of the same name
            + "<InstallDatabase>\n  src=%notesdata%/hinsttest/inplace.ntf\n  Method=CreateFromTemplate\n</InstallDatabase>\n");
        new File("/local/notesdata/hinsttest").mkdirs();
        Files.write(new File("/local/notesdata/hinsttest/inplace.ntf").toPath(), Files.readAllBytes(new File(dir, "app.ntf").toPath()));
        write("uninstall.txt", HEAD + "<RemoveDatabase>\n  src=%notesdata%/hinsttest/app.nsf\n</RemoveDatabase>\n"
            + "<RemoveDatabase>\n  src=%notesdata%/hinsttest/inplace.nsf\n</RemoveDatabase>\n");
        // Domino down: Sign signs at once (with Domino up it waits for an adminp answer)
        try (ServerSocket closed = new ServerSocket(0)) {
            nrpcPort(closed.getLocalPort());
        }

        assertEquals(0, install("-no", "install.txt"));
        assertEquals(0, install("-no", "install.txt"));
        Session s = NotesFactory.createSession();
        Database db = s.getDatabase(null, "hinsttest/app.nsf");
        assertEquals("Hinst-Modified", db.getTitle());
        assertEquals("HinstTemplate", db.getDesignTemplateName());
        ACL acl = db.getACL();
        assertEquals(ACL.LEVEL_MANAGER, acl.getEntry("LocalDomainAdmins").getLevel());
        assertTrue(acl.getEntry("LocalDomainAdmins").getRoles().contains("[HinstAdmin]"));
        assertEquals(ACL.LEVEL_READER, acl.getEntry("-Default-").getLevel());
        assertTrue(new File("/home/notesbackup/.lic/.hinstdb.lic.arf").isFile());
        String host = Files.readString(new File("/local/notesdata/standin-host.log").toPath());
        assertTrue(host.contains("updall -R hinsttest/app.nsf"));
        assertTrue(host.contains("nativeDominoMethods 1 hinsttest/app.nsf Setup"));
        assertEquals("HinstTemplate", s.getDatabase(null, "hinsttest/inplace.nsf").getDesignTemplateName());
        assertTrue(new File("/local/notesdata/hinsttest/inplace.ntf").isFile());

        assertEquals(0, install("-no", "-uninstall", "uninstall.txt"));
        assertFalse(new File("/local/notesdata/hinsttest/app.nsf").exists());
    }

    /** I3: accounts, server settings, service access, notes.ini, files and the install e-mail; then undone. */
    @Test
    public void accountAndSettingsActions() throws Exception
    {
        write("hinst.conf", "x=1\n");
        File target = new File(dir, "target");
        write("install.txt", HEAD + "LicenseFilename=hinstacc.lic\nLicenseFeature=HinstTest\n"
            + "<literal:DominoCLI>\ndum createGroup hinstgroup hinstuser \"Hinst group\"\n</DominoCLI>\n"
            + "<CreateZentatecAccounts>\n  <User>\n    Username=hinstuser\n    Fullname=Hinst User\n  </User>\n"
            + "  <Group>\n    Groupname=hinstgroup\n    MinimumMembers=hinstuser\n    LicenseSubFeature=\n"
            + "    Category=Hinst\n  </Group>\n  <WaitForZentatecAccounts>\n    WaitPerAccount=10\n"
            + "  </WaitForZentatecAccounts>\n</CreateZentatecAccounts>\n"
            + "<ServerSettings>\n  <Grant>\n    What=hinst\n    Who=hinstuser;LocalDomainAdmins\n  </Grant>\n</ServerSettings>\n"
            + "<ServiceAccessControl>\n  LotusNotes=Enable\n  LotusiNotes=OnlyTrustedHosts\n</ServiceAccessControl>\n"
            + "<ModifyNotesIni>\n  port=8088\n  <SetValues>\n    Hinst_Port=%port%\n    Hinst_Host=%x_fqhn%\n"
            + "    Hinst_Once=? first\n  </SetValues>\n  <AddToList>\n    Hinst_List=b\n  </AddToList>\n"
            + "  <RemoveFromList>\n    Hinst_List=a\n  </RemoveFromList>\n</ModifyNotesIni>\n"
            + "<ModifyFilesystem>\n  <AddFile>\n    src=hinst.conf\n    dst=" + target + "/hinst.conf\n    owner=root\n"
            + "    perms=640\n    noshadow=true\n  </AddFile>\n</ModifyFilesystem>\n"
            + "<SendInstallEmail>\n  email=Install.html\n  startnsf=hinst.nsf\n</SendInstallEmail>\n"
            + "<SendFailureEmail>\n  email=Failure.html\n</SendFailureEmail>\n");
        write("uninstall.txt", HEAD + "<ModifyNotesIni>\n  <RemoveValues>\n    Hinst_Port=\n    Hinst_Host=\n"
            + "    Hinst_Once=\n    Hinst_List=\n  </RemoveValues>\n</ModifyNotesIni>\n<ModifyFilesystem>\n  <RemoveFile>\n"
            + "    dst=" + target + "/hinst.conf\n    noshadow=true\n  </RemoveFile>\n</ModifyFilesystem>\n"
            + "<RemoveLicenseFile>\n  dst=hinstacc.lic\n</RemoveLicenseFile>\n");
        Session s = NotesFactory.createSession();
        Database names = s.getDatabase(null, "names.nsf");
        for (Document g; (g = names.search(GROUP).getFirstDocument()) != null; )
            g.remove(true);
        s.setEnvironmentVar("Hinst_Once", null, true);
        s.setEnvironmentVar("Hinst_List", "a,c", true);

        assertEquals(0, install("-no", "install.txt"));
        assertEquals("Hinst User", key("cfg/Full Names/hinstuser"));
        assertTrue(key("cfg/Groups/hinstgroup").contains("hinstuser"));
        AppStartLicenseDefinition def = (AppStartLicenseDefinition)LicenseDefinition.readFrom(
            new File("/home/notesbackup/.lic/hinstacc.lic"), false);
        assertEquals("hinstgroup", def.getSubfeatureForLicensedGroup("hinstgroup"));
        assertEquals("Hinst", names.search(GROUP).getFirstDocument().getItemValueString("ListCategory"));
        assertEquals("hinstuser;LocalDomainAdmins", key("cfg/domino/serversettings/grant/hinst"));
        assertEquals("2", key("cfg/servers/notes"));
        assertEquals("1", key("cfg/servers/web mail"));
        assertEquals("8088", s.getEnvironmentString("Hinst_Port", true));
        assertEquals("mail.example.test", s.getEnvironmentString("Hinst_Host", true));
        assertEquals("first", s.getEnvironmentString("Hinst_Once", true));
        assertEquals("c,b", s.getEnvironmentString("Hinst_List", true));
        assertEquals("x=1\n", Files.readString(new File(target, "hinst.conf").toPath()));
        MimeMessage[] received = mail.getReceivedMessages();
        assertEquals(1, received.length);
        assertEquals("HinstTest installed on domino", received[0].getSubject());
        assertTrue(((javax.mail.Multipart)received[0].getContent()).getBodyPart(0).getContent().toString()
            .contains("Notes://domino/hinst.nsf"));

        assertEquals(0, install("-no", "-uninstall", "uninstall.txt"));
        assertEquals(null, s.getEnvironmentString("Hinst_Port", true));
        assertEquals(null, s.getEnvironmentString("Hinst_List", true));
        assertFalse(new File(target, "hinst.conf").exists());
        assertFalse(new File("/home/notesbackup/.lic/hinstacc.lic").exists());
    }

    private void nrpcPort(int port) throws IOException
    {
        write("Addon.properties", "DominoPortWaiter.dominoNRPCPort=" + port + "\n");
    }

    private File write(String name, String text) throws IOException
    {
        File f = new File(dir, name);
        Files.writeString(f.toPath(), text);
        return f;
    }

    /** Runs README's installer command in the install directory; its output goes to installer.log. */
    private int install(String... args) throws Exception
    {
        List<String> cmd = new ArrayList<>(Arrays.asList("java", "-Djava.library.path=" + NATIVE,
            "-DLFUniConfdLocation=tcp:127.0.0.1:" + appliance.getUniConfPort(), "-cp", CP,
            ZentatecBlueInstaller.class.getName()));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
            .redirectOutput(new File(dir, "installer.log")).start();
        if (!p.waitFor(180, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new AssertionError("installer did not finish");
        }
        return p.exitValue();
    }

    private static String key(String key) throws IOException
    {
        UniConfClient c = new UniConfClient("ZentatecBlueInstallerTest");
        try {
            assertTrue(c.connect("tcp:127.0.0.1:" + appliance.getUniConfPort()));
            return c.synchronousFetch(key, "", 10000L);
        } finally {
            c.disconnect();
        }
    }
}
