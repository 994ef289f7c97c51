/*
 * Sends mail through MailSender and TemplateMailer and checks what arrives. Over SMTP, messages
 * land in a GreenMail server started fresh for each test on a free local port. On the sendmail
 * route, a shell script records its arguments and the piped message in files. The template test
 * builds table HTML with MailUtils and adds plain and conditional replacements. It then checks the
 * rendered page, the subject taken from the page's description meta tag and the inline image.
 */
package com.zentatec.mailutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.zentatec.utils.TemplateFileReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** MailSender over SMTP to GreenMail and through a sendmail pipe; TemplateMailer with a MailUtils table. */
public class MailTest
{
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private GreenMail greenMail;
	private int port;

	@Before
	public void startSmtp() throws Exception
	{
		// Binding to port 0 lets the system pick a free port. The socket is closed at once so
		// GreenMail can bind that number itself.
		ServerSocket probe = new ServerSocket(0);
		port = probe.getLocalPort();
		probe.close();
		greenMail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		greenMail.start();
	}

	@After
	public void stopSmtp()
	{
		greenMail.stop();
	}

	/**
	 * Writes the bytes to a file of that name in the test's temporary folder and returns the file.
	 */
	private File write(String name, byte[] data) throws Exception
	{
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), data);
		return f;
	}

	@Test(timeout = 30000)
	public void smtpMessageTakesItsSubjectFromTheFirstLineAndCarriesTheAttachment() throws Exception
	{
		File attachment = write("report.txt", "disk usage 93%".getBytes(StandardCharsets.US_ASCII));
		MailSender sender = new MailSender("127.0.0.1", port);
		sender.setMailerName("Backup");
		assertTrue(sender.setFromAddress("server@example.com"));
		// With a null subject, the first line of the body becomes the subject and the rest stays
		// as the text.
		assertTrue(sender.createAddressComposeAndSendMessage("admin@example.com", "ops@example.com", null, null,
			"Disk almost full\nSee the report.", attachment.getPath()));

		// GreenMail keeps one received copy per recipient, so a To plus a Cc address makes two.
		assertTrue(greenMail.waitForIncomingEmail(5000, 2));
		MimeMessage msg = greenMail.getReceivedMessages()[0];
		assertEquals("Disk almost full", msg.getSubject());
		assertEquals("server@example.com", msg.getFrom()[0].toString());
		assertEquals("Backup", msg.getHeader("X-Mailer")[0]);
		assertEquals("ops@example.com", msg.getRecipients(Message.RecipientType.CC)[0].toString());
		MimeMultipart mp = (MimeMultipart)msg.getContent();
		// Part 0 holds the text and part 1 the file, named after the file's base name.
		assertEquals("See the report.", mp.getBodyPart(0).getContent());
		assertEquals("report.txt", mp.getBodyPart(1).getFileName());
	}

	@Test(timeout = 30000)
	public void sendmailPipeGetsTheWholeMessageWithMinusT() throws Exception
	{
		File out = new File(tmp.getRoot(), "piped");
		// The script writes its arguments to "piped.args" and whatever reaches its standard input
		// to "piped", so both can be checked after the send.
		File script = write("sendmail", ("#!/bin/sh\necho \"$@\" > " + out + ".args\ncat > " + out + "\n").getBytes());
		script.setExecutable(true);
		// The program is set statically, so it stays in force for every later sender in this JVM.
		MailSender.setSendmailProgram(script.getPath());
		// The port argument is replaced by UseSendmail, which selects the pipe instead of SMTP.
		MailSender sender = new MailSender(null, TemplateMailer.UseSendmail);
		sender.setFromAddress("server@example.com");
		assertTrue(sender.createAddressComposeAndSendMessage("admin@example.com", null, null, "Backup done", "All databases copied.", null));

		// Only "-t" is passed, which makes sendmail take the recipients from the message headers.
		assertEquals("-t\n", new String(Files.readAllBytes(new File(out + ".args").toPath())));
		MimeMessage msg = new MimeMessage(null, Files.newInputStream(out.toPath()));
		assertEquals("Backup done", msg.getSubject());
		assertEquals("admin@example.com", msg.getRecipients(Message.RecipientType.TO)[0].toString());
		assertEquals("All databases copied.", ((String)msg.getContent()).trim());

		File failing = write("failing", "#!/bin/sh\ncat > /dev/null\nexit 3\n".getBytes());
		failing.setExecutable(true);
		MailSender.setSendmailProgram(failing.getPath());
		// A nonzero exit status from the program makes the send report false.
		assertFalse(sender.createAddressComposeAndSendMessage("admin@example.com", null, null, "x", "y", null));
		// Nothing went over SMTP on either route.
		assertEquals(0, greenMail.getReceivedMessages().length);
	}

	@Test(timeout = 30000)
	public void templateMailCarriesTheTableHtmlAndTheInlineImage() throws Exception
	{
		// Only the localized headers and rows are expected in the HTML; the plain ones are not
		// checked.
		Table table = new Table() {
			public String getName() { return "jobs"; }
			public List<String> getColumnHeaders() { return Arrays.asList("Job", "State"); }
			public List<String> getLocalizedColumnHeaders() { return Arrays.asList("Auftrag", "Zustand"); }
			public List<List<String>> getRows() { return Arrays.asList(Arrays.asList("compact", "done")); }
			public List<List<String>> getLocalizedRows() { return Arrays.asList(Arrays.asList("Komprimieren", "fertig")); }
		};
		Properties props = new Properties();
		// Puts the table's HTML into props, where the template reaches it through the ~jobs~
		// marker named after the table.
		assertTrue(MailUtils.generateTableHTML(table, props));
		props.setProperty("~server~", "M\u00fcnchen");
		TemplateFileReader.addConditionalReplacementProps(props, "failed", false);
		// "retried" is true but sits inside the false "failed" block, so neither text may appear.
		TemplateFileReader.addConditionalReplacementProps(props, "retried", true);
		File template = write("report.html", ("<html><head>\n"
			+ "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n"
			+ "<meta name=\"description\" content=\"Report for ~server~\">\n"
			+ "</head><body><img src=\"cid:nitixblue.attachment\">\n~jobs~\n"
			+ "~IF(failed)~\nFailed\n~IF(retried)~\nRetried\n~ENDIF(retried)~\n~ENDIF(failed)~\n</body></html>\n").getBytes(StandardCharsets.UTF_8));
		// Arbitrary bytes that must come back unchanged from the image part.
		byte[] png = { (byte)0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 1, 2 };
		File image = write("logo.png", png);

		// "inline" becomes the image part's disposition, and port is the SMTP port.
		assertTrue(TemplateMailer.sendTemplateEmail(props, "Server", "admin@example.com", null, template, image, "inline", port));

		assertTrue(greenMail.waitForIncomingEmail(5000, 1));
		MimeMessage msg = greenMail.getReceivedMessages()[0];
		// The subject comes from the description meta tag after replacement, with the UTF-8 umlaut
		// intact.
		assertEquals("Report for M\u00fcnchen", msg.getSubject());
		assertTrue(msg.getFrom()[0].toString(), msg.getFrom()[0].toString().contains("LocalDomainAdmins@"));
		MimeMultipart mp = (MimeMultipart)msg.getContent();
		assertTrue(mp.getContentType(), mp.getContentType().startsWith("multipart/related"));
		String html = (String)mp.getBodyPart(0).getContent();
		assertTrue(html, html.contains("<th style=\"border: 1px solid black; vertical-align: top;\">Auftrag</th>"));
		assertTrue(html, html.contains("<td style=\"border: 1px solid black; vertical-align: top;\">Komprimieren</td><td "));
		assertTrue(html, html.contains("content=\"Report for M\u00fcnchen\""));
		assertFalse(html, html.contains("Failed") || html.contains("Retried"));
		MimeBodyPart img = (MimeBodyPart)mp.getBodyPart(1);
		// The Content-ID matches the cid: reference in the template's img tag.
		assertEquals("<nitixblue.attachment>", img.getContentID());
		assertEquals("inline", img.getDisposition());
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		img.getInputStream().transferTo(got);
		assertTrue(Arrays.equals(png, got.toByteArray()));
	}
}
