/*
 * Runs the connector's main class in a child JVM with user synch from Domino and a service port,
 * then uses the project's endpoint classes in this JVM to call the services it serves. startDaemon
 * copies the Domino data directory, points notes.ini's Directory at the copy, clears the
 * mail-serving persons and the LocalDomainAdmins group from names.nsf and saves one admin person.
 * The daemon's pass at ready time therefore has exactly that user to create. Tests start only
 * after the pass has logged success, and both share the daemon, servicePort and the uniconf
 * client. stop kills the child and waits for it, then deletes the data copy.
 */
package com.zentatec.nitixblue.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zentatec.domino.DominoServiceEndpoint;
import com.zentatec.endpoint.Endpoint;
import com.zentatec.endpoint.ServiceEndpointRegistry;
import com.zentatec.endpoint.ServiceLocationInfo;
import com.zentatec.endpoint.SocketServiceEndpointManager;
import com.zentatec.fas.UserAuthenticationServiceEndpoint;
import com.zentatec.fcs.CoreServiceAccessCredentials;
import com.zentatec.fcs.CoreServices;
import com.zentatec.fcs.LFUserInfo;
import com.zentatec.fcs.UserManagementService;
import com.zentatec.nitixblue.ZentatecDominoConnector;
import com.zentatec.uniconf.UniConfClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.NotesFactory;
import lotus.domino.Session;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.appliance.Main;

/**
 * N8 and N9: the connector's main() in a child JVM with -serviceport and -UserSynch fromDomino, against
 * the UniConf replacement (README's key file; its remote-control server on 127.0.0.1:4242, the port
 * ZentatecRemoteControlClient is fixed to) and the Domino stand-in host; clients in this JVM use the
 * project's own endpoint classes.
 */
public class ServicesTest {
	private static final String USER_AUTH = "addon:domino:UserAuthenticationService";
	private static final String SHORT = "backsynch";
	/**
	 * The canonical name serves both as the person's FullName and as the LocalDomainAdmins member,
	 * which makes the saved person an admin.
	 */
	private static final String FULL_NAME = "CN=Back Synch/O=zentatec";
	private static Main appliance;
	private static ServerSocket nrpc;
	private static Process ndc;
	private static final StringBuffer out = new StringBuffer();
	private static int servicePort, statusPort;
	private static Session session;
	private static Path data;
	/**
	 * The person's universal ID, which the backSynch test expects at the end of the user's
	 * password key.
	 */
	private static String unid;
	private static UniConfClient uniconf;

	@BeforeClass
	public static void startDaemon() throws Exception {
		appliance = Main.start(Paths.get("ndc.keys"), 0, null, 4242, null);
		try {
			nrpc = new ServerSocket(1352); // the NRPC port DominoPortWaiter probes, unless one listens already
		} catch (IOException alreadyListening) {
		}
		// a copy of the host's data directory, without the home users other tests left in names.nsf (the
		// pass takes 30 s for each user it creates, as no account appears for UserAccountWaiter)
		data = Files.createTempDirectory("ndc-data");
		// Only plain files are copied; subdirectories of the data directory are left out.
		for (File f : new File("/local/notesdata").listFiles()) {
			if (f.isFile()) {
				Files.copy(f.toPath(), data.resolve(f.getName()));
			}
		}
		Path ini = data.resolve("notes.ini");
		// (?m) makes ^ and $ match at each line, so only the Directory line is rewritten to the
		// copy. The same ini goes to the child through -Ddomino.notesini.
		Files.write(ini, new String(Files.readAllBytes(ini)).replaceAll("(?m)^Directory=.*$", "Directory=" + data).getBytes());
		System.setProperty("domino.notesini", ini.toString());
		session = NotesFactory.createSession();
		Database names = names();
		// Two sweeps: every person with a MailServer item, then the admin group.
		for (String formula : new String[] {"Form='Person' & @IsAvailable(MailServer)", "ListName='LocalDomainAdmins'"}) {
			// Documents are gathered first and removed after, so the walk over the collection
			// finishes before any document it holds is removed.
			java.util.List<Document> docs = new java.util.ArrayList<>();
			DocumentCollection c = names.search(formula);
			for (Document d = c.getFirstDocument(); d != null; d = c.getNextDocument()) {
				docs.add(d);
			}
			for (Document d : docs) {
				d.remove(true);
			}
		}
		String server = session.getEnvironmentString("ServerName", true);
		save(names, "Form", "Group", "ListName", "LocalDomainAdmins", "Members", FULL_NAME);
		// The person gets this server as MailServer, the same item the cleanup formula selects on,
		// and the hash of "bspw", the password later accepted by authenticateUser.
		unid = save(names, "Form", "Person", "Type", "Person", "FullName", FULL_NAME, "ShortName", SHORT,
				"FirstName", "Back", "MiddleInitial", "", "LastName", "Synch", "MailServer", server,
				"HTTPPassword", session.hashPassword("bspw"));
		// Both sockets are open at once so the two ports differ. Both close before the child binds
		// them.
		try (ServerSocket free = new ServerSocket(0); ServerSocket free2 = new ServerSocket(0)) {
			servicePort = free.getLocalPort();
			statusPort = free2.getLocalPort();
		}
		String uni = "tcp:127.0.0.1:" + appliance.getUniConfPort();
		ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djava.library.path=../004_zentatec/target/native" + File.pathSeparator + "../stubs/domino/target/native",
				"-DLFUniConfdLocation=" + uni, "-Ddomino.notesini=" + ini, "-cp", System.getProperty("java.class.path"),
				ZentatecDominoConnector.class.getName(), "-uni", uni, "-statusport", "" + statusPort,
				"-serviceport", "-" + servicePort, "-UserSynch", "fromDomino", "-pid", File.createTempFile("ndc", ".pid").getPath());
		pb.environment().put("LANG", "en_US.utf8");
		pb.redirectErrorStream(true);
		ndc = pb.start();
		Thread reader = new Thread(() -> {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(ndc.getInputStream()))) {
				for (String line; (line = r.readLine()) != null; ) {
					out.append(line).append('\n');
				}
			} catch (IOException e) {
			}
		});
		reader.setDaemon(true);
		reader.start();
		// the pass at NDCReady: 30 s for the user it creates (no account appears for UserAccountWaiter)
		long end = System.currentTimeMillis() + 150000;
		while (out.indexOf("backSynch[client]: ...done") < 0 && ndc.isAlive() && System.currentTimeMillis() < end) {
			Thread.sleep(500);
		}
		assertTrue(out.toString(), out.indexOf("backSynch[client]: ...done, status = 0") >= 0);
		uniconf = new UniConfClient("ServicesTest", null);
		assertTrue(uniconf.connect(uni));
	}

	private static Database names() throws Exception {
		return session.getDatabase(null, "names.nsf");
	}

	/**
	 * items alternate name, value; an odd count throws ArrayIndexOutOfBoundsException on the last
	 * name. Returns the saved document's universal ID.
	 */
	private static String save(Database db, String... items) throws Exception {
		Document doc = db.createDocument();
		for (int i = 0; i < items.length; i += 2) {
			doc.replaceItemValue(items[i], items[i + 1]);
		}
		doc.save(true, false);
		return doc.getUniversalID();
	}

	@AfterClass
	public static void stop() throws Exception {
		if (ndc != null) {
			// waitFor makes the child gone before the UniConf server it uses is closed.
			ndc.destroyForcibly().waitFor();
		}
		if (uniconf != null) {
			uniconf.disconnect();
		}
		appliance.close();
		if (nrpc != null) {
			nrpc.close();
		}
		System.clearProperty("domino.notesini");
		// Reverse order puts each file before its parent directory, so directories are empty when
		// deleted.
		Files.walk(data).sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
	}

	private static String key(String key) throws IOException {
		// The tests read a null result as an absent key.
		return uniconf.synchronousFetch(key, 10000L);
	}

	private static Endpoint access(String service) {
		SocketServiceEndpointManager sem = new SocketServiceEndpointManager("ServicesTest");
		sem.addAccessibleService(service);
		ServiceEndpointRegistry.registerServiceEndpointManager(sem);
		return ServiceEndpointRegistry.accessService(service, "127.0.0.1", new int[] {servicePort}, 5000, false);
	}

	/** N8: the pass at NDCReady made the Domino home user an appliance user; authenticateUser checks its Domino password. */
	@Test(timeout = 60000)
	public void backSynchCreatesDominoUserAndAuthenticatesIt() throws Exception {
		assertTrue(out.toString(), out.indexOf("Created Foundations user '" + SHORT + "'.") >= 0);
		String password = key("cfg/users/" + SHORT);
		// The password key holds a NOLOGIN marker instead of a password and ends with the person's
		// universal ID.
		assertTrue(password, password.startsWith("NOLOGIN:a:addon:") && password.endsWith(":" + unid));
		assertEquals("Back Synch", key("cfg/Full Names/" + SHORT));
		try (java.net.Socket status = new java.net.Socket("127.0.0.1", statusPort)) { // the pass's action messages
			String text = new String(status.getInputStream().readAllBytes());
			assertTrue(text, text.contains("Created user " + SHORT + "."));
		}

		// The factory lets accessService build a UserAuthenticationServiceEndpoint for this
		// service name.
		ServiceEndpointRegistry.registerFactory(USER_AUTH,
				(name, in, o, client) -> new UserAuthenticationServiceEndpoint(in, o, client));
		assertFalse(((UserAuthenticationServiceEndpoint) access(USER_AUTH)).authorize("root", "wrong", true));
		UserAuthenticationServiceEndpoint auth = (UserAuthenticationServiceEndpoint) access(USER_AUTH);
		assertTrue(auth.authorize("root", "secret", true)); // a refused client left the BackSynch service running
		boolean[] admin = new boolean[2];
		// The return is 1 for the wrong Domino password and 0 for the right one; admin is filled
		// by the call, and only its second element is checked.
		assertEquals(1, auth.authenticateUser(SHORT, "wrong", admin));
		assertEquals(0, auth.authenticateUser(SHORT, "bspw", admin));
		assertFalse(admin[1]);
		auth.close();
		assertNotNull(key("cfg/Users2/" + SHORT)); // the password cached through Core:UserManagement
	}

	/** N9: Domino:ServerRegistration and Core:UserManagement served on -serviceport. */
	@Test(timeout = 120000)
	public void serviceEndpointsRegisterServerAndManageUsers() throws Exception {
		// Loads and initializes the class before access, so whatever its static initialization
		// registers is in place.
		Class.forName(DominoServiceEndpoint.class.getName());
		DominoServiceEndpoint dse = (DominoServiceEndpoint) access(DominoServiceEndpoint.ServerRegistration);
		StringBuffer actual = new StringBuffer();
		assertTrue(dse.registerNewServer(SHORT, "serverpw", actual));
		assertEquals(SHORT, actual.toString());
		// Registration must leave exactly one server document under the canonical name.
		assertEquals(1, names().search("ServerName='CN=" + SHORT + "/O=zentatec'").getCount());
		dse.close();

		Class.forName(CoreServices.class.getName());
		// With this location, CoreServices finds Core:UserManagement on the daemon's service port.
		ServiceEndpointRegistry.registerServiceLocation(
				new ServiceLocationInfo("Core:UserManagement", "127.0.0.1", new int[] {servicePort}));
		UserManagementService ums = CoreServices.getUserManagementService("127.0.0.1", new CoreServiceAccessCredentials());
		LFUserInfo ui = new LFUserInfo();
		ui.setUsername("nina");
		ui.setPassword("ninapw", true);
		ui.setFullName("Nina Example");
		ums.createUser(ui);
		assertEquals("Nina Example", key("cfg/Full Names/nina"));
		assertEquals("Nina Example", ums.getUserInfo("nina").getFullName());
		// After the rename, the old user key is gone and the full name is under the new name.
		ums.renameUser("nina", "nora");
		assertNull(key("cfg/users/nina"));
		assertEquals("Nina Example", key("cfg/Full Names/nora"));
		ums.deleteUser("nora");
		// Polls for up to 10 s, then asserts once more so a key still present fails the test.
		for (long end = System.currentTimeMillis() + 10000; key("cfg/users/nora") != null && System.currentTimeMillis() < end; ) {
			Thread.sleep(200); // the daemon deletes the key with a UniConf del, which has no reply
		}
		assertNull(key("cfg/users/nora"));
		assertNull(ums.getUserInfo("nora"));
		CoreServices.detach(ums);
	}
}
