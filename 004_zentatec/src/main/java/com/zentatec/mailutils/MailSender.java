package com.zentatec.mailutils;

import com.zentatec.utils.ExternalProcess;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

// This class sends mail, either over SMTP or by piping to a sendmail program.

public class MailSender
{
    private static Logger logger = Logger.getLogger("com.zentatec.mailutils.MailSender");

    private final Session session;        // Mail session (specifies the mail host to be used)
    private final String mailhost;        // Mail host to be used (e.g. "127.0.0.1")
    private final int mailport;           // Mail port to be used (e.g. 25), or -2 to use sendmail
    private boolean debug;                // Whether debugging messages should be issued
    private String mailerName;            // Name of program sending mail
    private InternetAddress fromAddress;  // Default From address to use if From address not found in message
    /**
     * Static, so one setting applies to every MailSender in the process.
     */
    private static String sendmailProgram;// Program mail is piped to when the mail port is -2

    /**
     * Constructs a new MailSender object, initialized with a mailhost and mail port.  Assumes SMTP protocol.
     *
     * @param mailhost -- A valid mail host to use when sending messages (e.g. "127.0.0.1"), or null to use the session default
     * @param mailport -- A valid mail port to use when sending messages (e.g. 25), or -2 to pipe to sendmail
     */
    public MailSender(String mailhost, int mailport)
    {
        this.mailhost = mailhost;
        this.mailport = mailport;

        Properties props = new Properties();

        if (mailhost != null)
            props.put("mail.smtp.host", mailhost);

        // getInstance, not getDefaultInstance, gives each sender its own session, so the host set
        // here is not shared with other senders. When mailhost is null, no host property is set
        // and JavaMail falls back to its own default.
        session = Session.getInstance(props, null);
    }

    /**
     * Sets the JavaMail debugging to the given value
     */
    public void setDebug(boolean debug)
    {
        this.debug = debug;
        // The session flag turns on JavaMail's protocol trace, while the field only gates dlog
        // output.
        session.setDebug(debug);
    }

    /**
     * Sets the header that will be used to identify the sending program.
     */
    public void setMailerName(String mailerName)
    {
        this.mailerName = mailerName;
    }

    /**
     * Sets the From address to be used by default if the message itself does not
     * contain a From address.
     *
     * @param from - A valid From address (e.g. "someone@mail.example")
     * @return True if the address was successfully parsed.
     */
    public boolean setFromAddress(String from)
    {
        try
        {
            this.fromAddress = new InternetAddress(from);
            return true;
        }
        catch (AddressException ae)
        {
            // Invalid address string passed in. Keep the previous value.
            return false;
        }
    }

    /**
     * Causes the MailSender to send its messages by piping to the given sendmail program.
     * This is only used when the mail port is -2.
     * <p>
     * Example usage: <code>MailSender.setSendmailProgram("/usr/sbin/sendmail");</code>
     */
    public static void setSendmailProgram(String sendmailProgram)
    {
        MailSender.sendmailProgram = sendmailProgram;
    }

    /**
     * Creates and returns a new message.
     */
    public MimeMessage createMessage()
    {
        return new MimeMessage(session);
    }

    /**
     * Set the TO:, CC:, and BCC: addresses of the given message
     *
     * @param msg  -- The MIME message to add the addressed to.
     * @param to   -- Comma-separated list of addresses, or null.
     * @param cc   -- Comma-separated list of addresses, or null.
     * @param bcc  -- Comma-separated list of addresses, or null.
     */
    public boolean addressMessage(Message msg, String to, String cc, String bcc)
    {
        try
        {
            // A list that fails to parse is logged and that header is left unset, and the method
            // still returns true. A null list leaves existing recipients of that type alone, while
            // a parsed list replaces them.
            Address[] tos = parseAddresses(to, "to");
            if (tos != null)
                msg.setRecipients(Message.RecipientType.TO, tos);

            Address[] ccs = parseAddresses(cc, "cc");
            if (ccs != null)
                msg.setRecipients(Message.RecipientType.CC, ccs);

            Address[] bccs = parseAddresses(bcc, "bcc");
            if (bccs != null)
                msg.setRecipients(Message.RecipientType.BCC, bccs);

            return true;
        }
        catch (MessagingException mex)
        {
            logger.log(Level.SEVERE, mailerName + ": addressMessage", mex);
            return false;
        }
    }

    /**
     * Writes the subject and optional text and attachment to the given message.
     *
     * @param msg   -- The MIME message to compose into.
     * @param subject - The subject of the message.
     * @param text  - The optional text body of the message, or null.
     * @param attachment - The pathname of a file to be attached to the message, or null.
     */
    public boolean composeMessage(Message msg, String subject, String text, String attachment)
    {
        try
        {
            msg.setSubject(subject);

            if (attachment != null)
            {
                MimeBodyPart mbp1 = new MimeBodyPart();
                // The text is added first so it is the leading part, with the file as the second
                // part.
                mbp1.setText(text);

                MimeBodyPart mbp2 = new MimeBodyPart();
                try
                {
                    // If the file can't be read, the subject is already set on msg but no content
                    // is, and the caller gets false.
                    mbp2.attachFile(attachment);
                }
                catch (IOException ioe)
                {
                    logger.log(Level.SEVERE, mailerName + ": composeMessage", ioe);
                    return false;
                }

                MimeMultipart mp = new MimeMultipart();
                mp.addBodyPart(mbp1);
                mp.addBodyPart(mbp2);

                msg.setContent(mp);
            }
            else
            {
                // Without an attachment the body is a single text part that replaces any earlier
                // content.
                msg.setText(text);
            }
            return true;
        }
        catch (MessagingException mex)
        {
            logger.log(Level.SEVERE, mailerName + ": composeMessage", mex);
            return false;
        }
    }

    /**
     * Writes the subject and optional text into the given message.
     *
     * @param msg   -- The MIME message to compose into.
     * @param subject - The subject of the message.
     * @param text  - The optional text body of the message, or null.
     */
    public boolean composeMessage(Message msg, String subject, String text)
    {
        return composeMessage(msg, subject, text, null);
    }

    /**
     * Sends the given message, presumably one composed and addressed previously.
     *
     * If no From: header exists in the given message, the header is set to the
     * From address given to setFromAddress.
     *
     * @param msg - The message to send.
     */
    public boolean sendMessage(Message msg)
    {
        Transport t = null;

        try
        {
            /* If the From: header doesn't exist we set it
               to the default From address. */
            if (msg.getFrom() == null || msg.getFrom().length == 0)
                msg.addFrom(new Address[] { fromAddress });

            if (mailerName != null)
                msg.setHeader("X-Mailer", mailerName);

            // If the Sent date is not set, set it to now.
            if (msg.getSentDate() == null)
                msg.setSentDate(new Date());

            // If port "-2" was specified we do the send via a piped sendmail.
            // Note that a valid SMTP port may be specified even if there is
            // a sendmail program configured for use with this class.

            if (mailport == -2)
            {
                sendViaSendmail(msg);
            }
            else
            {
                t = session.getTransport("smtp");
                // No credentials are passed. A null mailhost makes JavaMail use the session's host
                // setting.
                t.connect(mailhost, mailport, null, null);
                t.sendMessage(msg, msg.getAllRecipients());
            }
            return true;
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, mailerName + ": Error sending mail", ex);
            return false;
        }
        finally
        {
            try
            {
                // t stays null on the sendmail path and when getTransport fails, so nothing is
                // closed then.
                if (t != null)
                    t.close();
            }
            catch (MessagingException ex2)
            {
                // An error on close (e.g. from the "QUIT" reply) is only logged.
                dlog("sendMessage: Exception on Transport.close" + ex2);
            }
        }
    }

    /**
     * Creates, addresses, composes, and sends an email message with the given parameters.
     * If the subject is null, the text is scanned for a newline and the first line is used as the subject.
     *
     * @param to - The comma-separated To: field of the email, or null if none.
     * @param cc - The comma-separated CC: field of the email, or null if none.
     * @param bcc - The comma-separated BCC: field of the email, or null if none.
     * @param subject - The subject of the email message, or null if the first line of the text body should be used.
     * @param text - The body the email
     * @param attachment - Absolute path to the file to attach to the email message, or null if no attachment.
     */
    public boolean createAddressComposeAndSendMessage(String to, String cc, String bcc, String subject, String text, String attachment)
    {
        if (subject == null)
        {
            // With no subject, the first line becomes the subject and is dropped from the body.
            // For example, "Disk full\nDetails..." gives the subject "Disk full". With no newline,
            // the subject stays null and the whole text is the body.
            int index = text.indexOf('\n');
            if (index >= 0)
            {
                subject = text.substring(0, index).trim();
                text = text.substring(index + 1);
            }
        }

        dlog("creating message...");
        Message msg = createMessage();
        dlog("message created");

        dlog("addressing message...");
        boolean ok = addressMessage(msg, to, cc, bcc);
        dlog("message addressed: " + ok);
        // Each step stops the chain on failure, and that step has already logged the error.
        if (!ok)
            return false;

        dlog("composing message...");
        ok = composeMessage(msg, subject, text, attachment);
        dlog("message composed: " + ok);
        if (!ok)
            return false;

        dlog("sending message...");
        ok = sendMessage(msg);
        dlog("message sent: " + ok);
        if (!ok)
            return false;

        return true;
    }

    private void dlog(String msg)
    {
        // Nothing is logged here when debug is false.
        if (debug)
            logger.info(mailerName + ": DEBUG: " + msg);
    }

    /**
     * parseAddresses - Parse the given comma-separated list.
     * Catch and log any exception (the errmsg describes what these addresses are).
     */
    private Address[] parseAddresses(String commaSeparatedList, String what)
    {
        if (commaSeparatedList == null)
            return null;

        try
        {
            // Non-strict parsing lets through some syntax that the strict parser would reject.
            return InternetAddress.parse(commaSeparatedList, false);
        }
        catch (AddressException aex)
        {
            logger.log(Level.SEVERE, mailerName + ": Bad address(es) in " + what + ": " + commaSeparatedList, aex);
            return null;
        }
    }

    /**
     * Sends a message via a sendmail program
     */
    private void sendViaSendmail(Message msg) throws MessagingException, IOException
    {
        // Throwing here makes sendMessage log the problem and return false when port -2 is used
        // without a program.
        if (sendmailProgram == null)
            throw new MessagingException("No sendmail program configured.");

        // Write the message into a temp buffer...
        ByteArrayOutputStream baos = new ByteArrayOutputStream(10240);
        // The whole message, headers included, is rendered into memory before the program starts.
        // 10240 is only the initial buffer size.
        msg.writeTo(baos);

        // Pipe the message buffer to sendmail.
        ExternalProcess ep = new ExternalProcess(sendmailProgram + " -t");
        ep.setProcessStdin(baos.toByteArray());
        ep.run();
        // Only the exit status is checked, and a non-zero status becomes a MessagingException.
        if (ep.getExitStatus() != 0)
            throw new MessagingException("Sendmail program exited with non-zero status: " + ep.getExitStatus());
    }
}
