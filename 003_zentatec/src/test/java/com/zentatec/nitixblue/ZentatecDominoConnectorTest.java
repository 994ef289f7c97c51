package com.zentatec.nitixblue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NotesFactory;
import lotus.domino.Session;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.appliance.Main;

/**
 * N1 and N2: the connector's main() in a child JVM, against the UniConf replacement (README's key file)
 * and the Domino stand-in host (laid out by stubs/domino/host-setup.sh; the databases a set-up
 * server holds are made here when missing).
 */
public class ZentatecDominoConnectorTest {
	private static Main appliance;
	private static ServerSocket nrpc;
	private static String adminName;

	@BeforeClass
	public static void startReplacements() throws Exception {
		appliance = Main.start(Paths.get("ndc.keys"), 0, null, 0, null);
		try {
			nrpc = new ServerSocket(1352); // the NRPC port DominoPortWaiter probes, unless one listens already
		} catch (IOException alreadyListening) {
		}
		Session s = NotesFactory.createSession();
		Database names = null;
		for (String name : new String[] {"admin4.nsf", "mail85.ntf", "resrc8.ntf", "busytime.nsf", "names.nsf"}) {
			names = s.getDatabase(null, name);
			if (!names.isOpen()) {
				names = s.getDbDirectory(null).createDatabase(name, true);
			}
		}
		String server = s.getEnvironmentString("ServerName", true);
		String admin = s.getEnvironmentString("Admin", true);
		if (names.search("ServerName='" + server + "'").getCount() == 0) {
			save(names, "Form", "Server", "ServerName", server, "Domain", s.getEnvironmentString("Domain", true),
					"SMTPFullHostDomain", "appliance.example.test");
		}
		if (names.search("FullName='" + admin + "'").getCount() == 0) {
			save(names, "Form", "Person", "Type", "Person", "FullName", admin, "LastName", "admin");
		}
		adminName = admin;
	}

	private static void save(Database db, String... items) throws Exception {
		Document doc = db.createDocument();
		for (int i = 0; i < items.length; i += 2) {
			doc.replaceItemValue(items[i], items[i + 1]);
		}
		doc.save(true, false);
	}

	@AfterClass
	public static void stopReplacements() throws IOException {
		appliance.close();
		if (nrpc != null) {
			nrpc.close();
		}
	}

	/** The daemon as README starts it; its output is read line by line. */
	private static class Daemon {
		final Process process;
		final BufferedReader out;
		final int statusPort;
		final StringBuilder seen = new StringBuilder();

		Daemon() throws IOException {
			try (ServerSocket free = new ServerSocket(0)) {
				statusPort = free.getLocalPort();
			}
			File pid = File.createTempFile("ndc", ".pid");
			String natives = "../004_zentatec/target/native" + File.pathSeparator + "../stubs/domino/target/native";
			ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
					"-Djava.library.path=" + natives, "-cp", System.getProperty("java.class.path"),
					ZentatecDominoConnector.class.getName(), "-uni", "tcp:127.0.0.1:" + appliance.getUniConfPort(),
					"-statusport", "" + statusPort, "-pid", pid.getPath());
			pb.environment().put("LANG", "en_US.utf8"); // the language in the keys, so no Domino restart
			pb.redirectErrorStream(true);
			process = pb.start();
			out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
		}

		/** Reads output until a line holds text; false at the end of the output. */
		boolean await(String text) throws IOException {
			for (String line; (line = out.readLine()) != null; ) {
				seen.append(line).append('\n');
				if (line.contains(text)) {
					return true;
				}
			}
			return false;
		}

		void expect(String text) throws IOException {
			boolean found = await(text);
			assertTrue("no '" + text + "' in:\n" + seen, found);
		}

		String status() throws IOException {
			try (Socket s = new Socket("127.0.0.1", statusPort)) {
				return new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			}
		}

		void stop() {
			process.destroyForcibly();
		}
	}

	@Test(timeout = 120000)
	public void reachesNDCReadyAndReportsStatus() throws Exception {
		Daemon ndc = new Daemon();
		try {
			ndc.expect("NDCReady event received");
			ndc.expect("Synchronization with Domino is complete.");
			String status = ndc.status();
			assertTrue(status, status.matches("(?s)-?[01]\nThe Domino connector is running\\.\n.*"));
			assertTrue(status, status.contains("Daily maintenance: Next run:"));
		} finally {
			ndc.stop();
		}
	}

	@Test(timeout = 120000)
	public void answersCommandsAndQuitsThroughUniConf() throws Exception {
		Daemon ndc = new Daemon();
		try {
			ndc.expect("The Domino connector is running.");
			PrintStream in = new PrintStream(ndc.process.getOutputStream(), true, "UTF-8");
			in.println("showdbs none 0");
			ndc.expect("names.nsf");
			in.println("nlook ($Users) FullName");
			ndc.expect(adminName);
			in.println("sendBackupFailedEmail 7"); // a plugin's command
			ndc.expect("BackupPlugin: Received Backup Failure Email command for job ID 7");
			in.println("frobnicate");
			ndc.expect("NDC received unknown command (frobnicate)");
			try (Socket uniconf = new Socket("127.0.0.1", appliance.getUniConfPort())) {
				OutputStream o = uniconf.getOutputStream();
				o.write(("set tmp/ndc-command/" + ndc.process.pid() + " quit\n").getBytes(StandardCharsets.UTF_8));
				o.flush();
				ndc.expect("ShutdownThread: Exiting");
			}
			assertTrue(ndc.process.waitFor(30, TimeUnit.SECONDS));
			assertEquals(0, ndc.process.exitValue());
		} finally {
			ndc.stop();
		}
	}
}
