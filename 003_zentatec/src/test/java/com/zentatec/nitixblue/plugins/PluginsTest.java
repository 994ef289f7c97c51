/*
 * Runs the connector's main class in a child JVM against an in-process UniConf server, a GreenMail
 * SMTP server and an NRPC listener, then checks what its maintenance, backup, job and plugin work
 * leaves behind. startDaemon puts every input in place before the launch: the key file,
 * Addon.properties, the mail journals, the last-run markers, a backup log and a plugin jar. A
 * reader thread copies the child's merged output into seen, and expect polls that buffer. All
 * tests share the one daemon, the SMTP inbox, the UniConf client uni and the status text read from
 * statusPort. stopDaemon kills the child before closing the servers it talks to.
 */
package com.zentatec.nitixblue.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.zentatec.nitixblue.ZentatecDominoConnector;
import com.zentatec.uniconf.UniConfClient;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.appliance.Main;

/**
 * N7: the connector's plugins, through its main() in a child JVM as README starts it (with -tvt),
 * against the UniConf replacement (003_zentatec/ndc.keys and the keys below), GreenMail as the
 * Domino server's SMTP port and a listener on a free NRPC port, on the stand-in host that
 * stubs/domino/host-setup.sh lays out.
 */
public class PluginsTest {
	/**
	 * Directory holding the daemon's last-run markers: setup writes the retention period and
	 * backup-log path here, and the maintenance test reads the status marker back.
	 */
	private static final String NOTESDATA = "/home/notesbackup/notesdata/";
	private static final File MAILLOG = new File("/TWISTER/home/maillog/Files");
	/**
	 * OLD_JOURNAL is backdated outside the 30-day retention and NEW_JOURNAL stays inside it, so
	 * one run should delete exactly the old one.
	 */
	private static final File OLD_JOURNAL = new File(MAILLOG, "mjplugtest-old.nsf");
	private static final File NEW_JOURNAL = new File(MAILLOG, "mjplugtest-new.nsf");
	private static Main appliance;
	private static GreenMail smtp;
	private static ServerSocket nrpc;
	private static Process ndc;
	/**
	 * A StringBuffer, because the reader thread appends while test threads call toString. It is
	 * never cleared, so expect also matches text printed before the call.
	 */
	private static final StringBuffer seen = new StringBuffer();
	private static int statusPort;
	private static UniConfClient uni;

	@BeforeClass
	public static void startDaemon() throws Exception {
		// freePort closes its probe socket before GreenMail binds, so the port is only very likely
		// still free.
		int smtpPort = freePort();
		smtp = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", "smtp"));
		smtp.start();
		nrpc = new ServerSocket(0);
		Path dir = Files.createTempDirectory("plugins");
		Path keys = dir.resolve("keys");
		// Base keys plus test keys: the master job's Users mixes ordinary users with the notes and
		// notesbackup accounts, which the job test expects moved into Omit Users. Hold = 1 on the
		// backup job is what makes the status report "Not scheduled".
		Files.write(keys, (new String(Files.readAllBytes(Paths.get("ndc.keys")), StandardCharsets.UTF_8)
				+ "cfg/domino/smtpport = " + smtpPort + "\n"
				+ "cfg/addons/domino/mail log retention period = 30\n"
				+ "cfg/idb/Master Job = plugmaster\n"
				+ "cfg/idb/jobs/plugmaster/Users = alice notes bob notesbackup\n"
				+ "cfg/idb/jobs/plugmaster/Omit Users = carol\n"
				+ "cfg/idb/jobs/plugbackup/Job Name = Domino Backup\n"
				+ "cfg/idb/jobs/plugbackup/Hold = 1\n").getBytes(StandardCharsets.UTF_8));
		// Its UniConf port, read back through getUniConfPort, serves both the child's -uni
		// argument and this JVM's client.
		appliance = Main.start(keys, 0, null, 0, null);
		// read from the daemon's working directory (AddonProperties)
		write(dir.resolve("Addon.properties"), "DominoPortWaiter.dominoNRPCPort=" + nrpc.getLocalPort()
				+ "\nAddonProperties.backupJobName=Domino Backup\n");

		// mail journals: one past the 30 days kept, one within them; the period is the one of the
		// last run, so this run deletes (a changed period only reports)
		MAILLOG.mkdirs();
		for (File journal : new File[] {OLD_JOURNAL, NEW_JOURNAL}) {
			write(journal.toPath(), "<database title='Mail Journal' fromtemplate='StdMailJournaling'/>");
		}
		// The trailing L makes the product long. 40*24*3600 = 3,456,000 still fits an int, but
		// times 1000 it is 3,456,000,000, past Integer.MAX_VALUE.
		OLD_JOURNAL.setLastModified(System.currentTimeMillis() - 40 * 24 * 3600 * 1000L);
		write(Paths.get(NOTESDATA + "last-maillog-retention"), "30");
		// The status marker is removed so the "1" read later can only come from this run.
		new File(NOTESDATA + "last-maintenance-status").delete();
		Path backupLog = dir.resolve("backup.log");
		write(backupLog, "Backing up names.nsf\nError backing up mail/plugtest.nsf: disk full\n");
		// This marker names the backup log whose error line the backup-failed test expects in the
		// mail.
		write(Paths.get(NOTESDATA + "last-backup-logfile"), backupLog.toString());

		// a plugin jar, as under /sandbox-tools/ndc-plugins: its class and name from ndcplugin.properties
		Path jar = Files.createDirectories(dir.resolve("plugins")).resolve("plugtest.jar");
		// The jar holds nothing but ndcplugin.properties. The named class must come from the class
		// path the child inherits below, and the name plugtest-jar is what
		// pluginJarIsLoadedByItsProperties looks for in the output.
		try (JarOutputStream j = new JarOutputStream(Files.newOutputStream(jar))) {
			j.putNextEntry(new ZipEntry("ndcplugin.properties"));
			j.write("ndcplugin_class=com.zentatec.nitixblue.NDCPluginAdapter\nndcplugin_name=plugtest-jar\n"
					.getBytes(StandardCharsets.UTF_8));
		}

		statusPort = freePort();
		// Two native directories joined with the platform's path separator for java.library.path.
		String natives = new File("../004_zentatec/target/native").getAbsolutePath() + File.pathSeparator
				+ new File("../stubs/domino/target/native").getAbsolutePath();
		// The child uses this JVM's java binary and class path. -plugins gets the jar's directory,
		// and the pid file lands in the temp directory.
		ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djava.library.path=" + natives, "-cp", System.getProperty("java.class.path"),
				ZentatecDominoConnector.class.getName(), "-uni", "tcp:127.0.0.1:" + appliance.getUniConfPort(),
				"-statusport", "" + statusPort, "-serviceport", "-" + freePort(),
				"-pid", dir.resolve("ndc.pid").toString(), "-plugins", jar.getParent().toString(), "-tvt");
		// Fixes the child's locale environment; the assertions compare English message text.
		pb.environment().put("LANG", "en_US.utf8");
		// The working directory is the temp directory, so the daemon finds Addon.properties there.
		// stderr is merged so seen holds both streams.
		ndc = pb.directory(dir.toFile()).redirectErrorStream(true).start();
		// read returns -1 at end of stream, which ends the loop. It returns 0 only for an empty
		// buffer, which an 8192-byte buffer never is.
		Thread reader = new Thread(() -> {
			try (InputStream in = ndc.getInputStream()) {
				byte[] b = new byte[8192];
				for (int n; (n = in.read(b)) > 0; ) {
					seen.append(new String(b, 0, n, StandardCharsets.UTF_8));
				}
			} catch (Exception e) {
			}
		});
		// A daemon thread, so a child that never closes its output cannot keep the test JVM alive.
		reader.setDaemon(true);
		reader.start();
		// Blocks until the ready line appears, failing after 120 s or as soon as the child exits.
		expect("The Domino connector is running.", 120);
		uni = new UniConfClient("PluginsTest");
		assertTrue(uni.connect("tcp:127.0.0.1:" + appliance.getUniConfPort()));
	}

	@AfterClass
	public static void stopDaemon() throws Exception {
		if (ndc != null) {
			ndc.destroyForcibly();
		}
		if (uni != null) {
			uni.disconnect();
		}
		appliance.close();
		smtp.stop();
		nrpc.close();
		NEW_JOURNAL.delete();
		OLD_JOURNAL.delete();
	}

	@Test(timeout = 60000)
	public void maintenanceWritesItsStatusAndMailsTheMailLogReport() throws Exception {
		// mail has no limit of its own; the 60 s test timeout bounds the wait. In the regex, (?s)
		// lets .* cross lines, and the order requires the old journal in the deleted part and the
		// new one in the kept part.
		String report = mail("Mail logging report for ");
		assertFalse(seen.toString(), OLD_JOURNAL.exists());
		assertTrue(NEW_JOURNAL.exists());
		assertTrue(report, report.matches("(?s).*were deleted.*mjplugtest-old\\.nsf.*kept on the server.*mjplugtest-new\\.nsf.*"));
		assertEquals("1", new String(Files.readAllBytes(Paths.get(NOTESDATA + "last-maintenance-status"))).trim());
		assertTrue(status().contains("Daily maintenance: Last run"));
	}

	@Test(timeout = 60000)
	public void backupFailedEmailIsBuiltFromTheBackupLog() throws Exception {
		OutputStream stdin = ndc.getOutputStream();
		// A command on the child's stdin. The number 7 returns as the path segment of the
		// tmp/idbd/tree/7 key read below.
		stdin.write("sendBackupFailedEmail 7\n".getBytes(StandardCharsets.UTF_8));
		stdin.flush();
		String message = mail("Domino backup failed on ");
		assertTrue(message, message.contains("Error backing up mail/plugtest.nsf: disk full"));
		assertEquals("The backup failed; the administrator was sent an e-mail.",
				uni.synchronousFetch("tmp/idbd/tree/7/prebackupscript-msg", 20000));
	}

	@Test(timeout = 60000)
	public void idbMasterJobOmitsTheTeamsAndHeldBackupJobIsReported() throws Exception {
		// Only the ordinary users stay in Users. The order in which the two accounts move to Omit
		// Users is not fixed, hence the alternation.
		assertEquals("alice bob", uni.synchronousFetch("cfg/idb/jobs/plugmaster/Users", 20000));
		String omit = uni.synchronousFetch("cfg/idb/jobs/plugmaster/Omit Users", 20000);
		assertTrue(omit, omit.matches("carol (notes notesbackup|notesbackup notes)"));
		assertTrue(status().contains("<font color=\"red\"><b>Backup: Not scheduled.</b></font>"));
	}

	@Test(timeout = 180000)
	public void compactionRunsWhenItsScheduleKeySaysSo() throws Exception {
		// Day and time both come from the one Date a minute ahead, so near midnight the day name
		// and the HH:mm still agree. The day name is forced to English; the time has no letters.
		Date inAMinute = new Date(System.currentTimeMillis() + 60000);
		String day = new SimpleDateFormat("EEEE", Locale.ENGLISH).format(inAMinute);
		uni.sendSet("cfg/domino/compaction/" + day, new SimpleDateFormat("HH:mm").format(inAMinute));
		// 170 s for compaction plus up to 70 s for the retriever line. Since expect returns at
		// once when the text is already in seen, the 180 s test timeout is the real bound.
		expect("Compaction_Task: domino-compact exit status: 0", 170);
		expect("Mail_Retriever_Task: domino-mail-retriever exit status: 0", 70);
	}

	@Test(timeout = 60000)
	public void pluginJarIsLoadedByItsProperties() throws Exception {
		// One second is enough because the plugin is loaded during startup, so the line is already
		// in seen by the time the test runs.
		expect("PluginManager initializing plugtest-jar", 1);
	}

	@Test(timeout = 60000)
	public void tvtStatusReportPrintsEveryBundle() throws Exception {
		// With -tvt the status report also prints the message bundles, so keys from several
		// bundles and the schedule lines all show up in one text.
		String status = status();
		assertTrue(status.contains("ms_msg1 = Starting the Domino connector..."));
		assertTrue(status.contains("Disabled_desc = Users whose accounts are disabled"));
		assertTrue(status.contains("Messages from com/zentatec/licensing/msgs.properties"));
		assertTrue(status.contains("Compaction: Next run:"));
		assertTrue(status.contains("Backup: Next run:"));
	}

	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private static void write(Path p, String text) throws Exception {
		Files.write(p, text.getBytes(StandardCharsets.UTF_8));
	}

	private static void expect(String text, int seconds) throws Exception {
		// Checks the buffer first, then fails once the deadline has passed or the child has
		// exited, with all output so far in the message, then sleeps 200 ms.
		for (long end = System.currentTimeMillis() + seconds * 1000L; !seen.toString().contains(text); Thread.sleep(200)) {
			assertTrue("no '" + text + "' in:\n" + seen, System.currentTimeMillis() < end && ndc.isAlive());
		}
	}

	/** The HTML of the first message received whose subject starts so. */
	private static String mail(String subject) throws Exception {
		while (true) {
			// Rescans every received message on each round, so a message that arrived before the
			// call is found too.
			for (MimeMessage m : smtp.getReceivedMessages()) {
				if (m.getSubject().startsWith(subject)) {
					return ((MimeMultipart) m.getContent()).getBodyPart(0).getContent().toString();
				}
			}
			Thread.sleep(200);
		}
	}

	private static String status() throws Exception {
		// The status port writes its text and closes; readAllBytes returns at end of stream.
		try (Socket s = new Socket("127.0.0.1", statusPort)) {
			return new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
