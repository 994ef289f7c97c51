package com.zentatec.nitixblue.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zentatec.domino.ACLRecorder;
import com.zentatec.licensing.AppStartLicenseDefinition;
import com.zentatec.licensing.LicenseManager;
import com.zentatec.nitixblue.ZentatecDominoConnector;
import com.zentatec.uniconf.UniConfClient;
import com.zentatec.uniconf.UniConfKeyCacheAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import lotus.domino.ACL;
import lotus.domino.Document;
import lotus.domino.NotesFactory;
import lotus.domino.Session;
import lotus.domino.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.appliance.Main;

/**
 * N5 and N6: the connector's main() in a child JVM against the UniConf replacement (in-process, free
 * port) and the Domino stand-in on a data directory of its own (notes.ini through domino.notesini).
 */
public class ConnectorConfigTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File data, lic, cwd;
	private Main appliance;
	private ServerSocket nrpc;
	private UniConfClient uni;
	private Process ndc;
	private BufferedReader out;
	private final StringBuilder seen = new StringBuilder();

	@Before
	public void layOut() throws Exception {
		data = tmp.newFolder("data");
		lic = tmp.newFolder("lic");
		cwd = tmp.newFolder("cwd");
		write(new File(data, "notes.ini"), "[Notes]\nDirectory=" + data + "\nServerName=CN=domino/O=zentatec\n"
				+ "Domain=zentatec\nAdmin=CN=admin/O=zentatec\nServerSetup=1\nKeyFileName=server.id\n");
		write(new File(data, "server.id"), "type=server\nname=CN=domino/O=zentatec\n");
		write(new File(data, "cert.id"), "type=certifier\nname=O=zentatec\n");
		write(new File(data, "admin4.nsf"), "");
		write(new File(data, "names.nsf"), "<database title='Directory'>"
				+ "<document><item name='Form'><text>Server</text></item>" + serverName() + "</document>"
				+ "<document><item name='Form'><text>Server Configuration</text></item>" + serverName() + "</document>"
				+ "</database>");
		System.setProperty("domino.notesini", new File(data, "notes.ini").getPath());
		nrpc = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")); // what DominoPortWaiter probes
		write(new File(cwd, "Addon.properties"), "AddonProperties.addonName=domino\n"
				+ "DominoPortWaiter.dominoNRPCPort=" + nrpc.getLocalPort() + "\n");
		File keys = new File(cwd, "keys");
		write(keys, "cfg/users/root = secret\ncfg/global/hostname = nb1\ncfg/global/domain = example.test\n"
				+ "cfg/global/default language = en\ncfg/global/have disk = 1\ncfg/servers/smtp = 1\n");
		appliance = Main.start(keys.toPath(), 0, null, 0, null);
		uni = new UniConfClient("test");
		assertTrue(uni.connect("tcp:127.0.0.1:" + appliance.getUniConfPort()));
	}

	private static String serverName() {
		return "<item name='ServerName'><text>CN=domino/O=zentatec</text></item><item name='Domain'><text>zentatec</text></item>";
	}

	private static void write(File f, String text) throws Exception {
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	@After
	public void stop() {
		if (ndc != null) {
			ndc.destroyForcibly();
		}
		uni.disconnect();
		appliance.close();
		try {
			nrpc.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Starts main() in a child JVM (its own pid file and licence directory) until the daemon runs; a
	 * start that asks for a Domino restart (the first one sets translog up) is started again.
	 */
	private void startDaemon(String... more) throws Exception {
		for (int start = 0; start < 2; start++) {
			String natives = new File("../004_zentatec/target/native").getAbsolutePath() + File.pathSeparator
					+ new File("../stubs/domino/target/native").getAbsolutePath();
			ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
					"-Ddomino.notesini=" + System.getProperty("domino.notesini"), "-Djava.library.path=" + natives,
					"-cp", System.getProperty("java.class.path"), ZentatecDominoConnector.class.getName(),
					"-uni", "tcp:127.0.0.1:" + appliance.getUniConfPort(), "-pid", new File(cwd, "ndc.pid").getPath(),
					"-LicenseDefDir", lic.getPath(), "-nomaint", "-nobackup", "-nocompact", "-noidbsync", "-nocsi");
			pb.command().addAll(Arrays.asList(more));
			pb.directory(cwd).redirectErrorStream(true).environment().put("LANG", "en_US.utf8");
			ndc = pb.start();
			out = new BufferedReader(new InputStreamReader(ndc.getInputStream(), StandardCharsets.UTF_8));
			if (await("The Domino connector is running.")) {
				return;
			}
			assertEquals(0, ndc.waitFor());
		}
		fail("not running:\n" + seen);
	}

	/** Reads the daemon's output until a line holds text; false when it ends. */
	private boolean await(String text) throws Exception {
		for (String line; (line = out.readLine()) != null; ) {
			seen.append(line).append('\n');
			if (line.contains(text)) {
				return true;
			}
		}
		return false;
	}

	private void expect(String text) throws Exception {
		assertTrue("no '" + text + "' in:\n" + seen, await(text));
	}

	/** The daemon asked for a Domino restart: it quit with 0 after writing the restart flag. */
	private void expectRestart() throws Exception {
		expect("NDC: 1|Restarting Domino...");
		expect("ShutdownThread: Exiting");
		assertTrue(ndc.waitFor(30, TimeUnit.SECONDS));
		assertEquals(0, ndc.exitValue());
		assertEquals("1", new String(Files.readAllBytes(Paths.get(ZentatecDominoConnector.flagRequireRestartFile))).trim());
	}

	private static Document serverDoc() throws Exception {
		return NotesFactory.createSession().getDatabase(null, "names.nsf").getView("($Servers)").getFirstDocument();
	}

	@Test(timeout = 120000)
	public void smtpPortAndTranslogReachServerDocumentAndNotesIni() throws Exception {
		startDaemon();
		uni.sendSet("cfg/domino/smtpport", "2527");
		expect("console command: restart task smtp");
		expect("synchSetup(smtpServiceEnabledChanged) done.");
		assertEquals(2527.0, serverDoc().getItemValueDouble("SMTP_Port"), 0);
		uni.sendSet("cfg/domino/serversettings/grant/FullAdmin", "alice");
		expect("Granted: FullAdmin = [LocalDomainAdmins,alice]");
		// a removed grant key leaves the names that must be there
		uni.sendDel("cfg/domino/serversettings/grant/FullAdmin");
		expect("Granted: FullAdmin = [LocalDomainAdmins]");
		uni.sendSet("cfg/domino/translog", "0");
		expectRestart();
		assertEquals("0", serverDoc().getItemValueString("TRANSLOG_Status"));
		assertEquals("0", NotesFactory.createSession().getEnvironmentString("TRANSLOG_Status", true));
	}

	@Test(timeout = 120000)
	public void languageChangeAsksForDominoRestart() throws Exception {
		startDaemon();
		assertTrue(seen.toString(), seen.indexOf("NDC: 1|Reading the language setting...") >= 0);
		uni.sendSet("cfg/global/default language", "de");
		expect("Setting up DWA Redirection for 'de'");
		expectRestart();
	}

	@Test(timeout = 120000)
	public void unlicensedGroupIsTrimmedAndEnforcedAclRestored() throws Exception {
		// The installer's App Start definition: two licensed groups under Staff, ACL of fax.nsf enforced.
		AppStartLicenseDefinition def = new AppStartLicenseDefinition();
		def.setFeature("Fax");
		def.addGroup("Staff/Fax");
		def.addGroup("Staff/Sales");
		def.addLicensedGroup("Fax", "fax");
		def.addLicensedGroup("Sales", "sales");
		def.setEnforceACL(true);
		LicenseManager lm = new LicenseManager(lic.getPath());
		assertTrue(lm.saveLicenseDefinition(def, "fax.lic"));
		write(new File(data, "fax.nsf"), "<database title='Fax'><acl>"
				+ "<aclentry name='-Default-' level='noaccess'/></acl></database>");
		Session s = NotesFactory.createSession();
		ACLRecorder aclr = new ACLRecorder("fax.lic", new String[] {"fax.nsf"}, lm.getEnforcedACLFilename("fax.lic"));
		assertTrue(aclr.capture(s, s.getDbDirectory(null)) && aclr.store());
		ACL acl = s.getDatabase(null, "fax.nsf").getACL();
		acl.getEntry("-Default-").setLevel(ACL.LEVEL_EDITOR);
		acl.save();

		uni.sendSet("cfg/groups/Staff", "Fax Sales");
		startDaemon("-usersynch", "toDomino", "-noAutoCreateTeamRooms");
		expect("NDC: Refreshed ACLs for: Fax"); // the first licence check
		assertEquals(ACL.LEVEL_NOACCESS, s.getDatabase(null, "fax.nsf").getACL().getEntry("-Default-").getLevel());
		assertTrue(messages(), messages().contains("Fax: the licensed group sales does not exist."));

		uni.sendSet("cfg/groups/Fax", "alice bob");
		expect("Proposed user list (alice bob) has been changed to ()");
		expect("NDC: Saved Domino group Fax.");
		View groups = s.getDatabase(null, "names.nsf").getView("($VIMGroups)");
		Document group = groups.getFirstDocument();
		while (!group.getItemValueString("ListName").equalsIgnoreCase("Fax")) {
			group = groups.getNextDocument(group);
		}
		assertEquals("", group.getItemValueString("Members"));
		assertTrue(messages(), messages().contains(
				"Group fax is licensed for 0 members but has 2; these members are not licensed: alice bob"));
		// the licence manager's cfg/auth/users/fax keys name the group Fax, not a new user
		expect("Ignoring created user 'fax' (it's a group)");
		assertEquals(0, s.getDatabase(null, "names.nsf").search("Form='Person'").getCount());
	}

	/** The licence manager's messages for the administrator (Base64 values), one a line. */
	private String messages() {
		UniConfKeyCacheAdapter msgs = uni.synchronousFetch(new String[] {"cfg/Application Messages/*"}, 10000);
		String all = "";
		for (String key : msgs.getKeysStartingWith("cfg/Application Messages/")) {
			all += new String(Base64.getDecoder().decode(msgs.getKeyValue(key)), StandardCharsets.UTF_8) + "\n";
		}
		return all;
	}
}
