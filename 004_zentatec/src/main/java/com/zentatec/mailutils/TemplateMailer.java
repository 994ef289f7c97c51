package com.zentatec.mailutils;

import com.zentatec.utils.TemplateFileReader;

import java.io.File;
import java.net.InetAddress;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/* High level mailing services.
 *
 */
public class TemplateMailer
{
    private static Logger logger = Logger.getLogger("com.zentatec.mailutils.TemplateMailer");

    /**
     * This is the local part used when the caller's from has no '@'.
     */
    private static String DefaultFromAddress = "LocalDomainAdmins";
    private static String SmtpHost           = "127.0.0.1";

    /**
     * Passed straight to MailSender as its port. JavaMail treats -1 as the protocol's default
     * port.
     */
    public static final int DefaultSmtpPort = -1; // Symbolic constant: Use the default platform port
    /**
     * MailSender checks for exactly this value to pipe to the configured sendmail program.
     */
    public static final int UseSendmail = -2;  // Symbolic constant: Send mail using a pipe to sendmail

    /**
     * sendTemplateEmail - Send the template based email with the given parameters.
     * <p>
     * Steps:
     * <ol>
     *     <li>Determine if HTML template has a &quot;Content-Type&quot;
     *     meta tag and if so, read the template using the specified charset, and
     *     set the Java outgoing MIME type to text/html with the same charset.</li>
     *     <li>If a subject is not given, look for a template meta-tag &quot;description&quot;
     *     which will be used as the subject.</li>
     *     <li>If there is no meta-tag &quot;description&quot;, the first line of
     *     the template will be used as the subject.</li>
     * </ol>
     *
     * @param props - The properties to use when substituting the annotations in the template
     * @param from - The sender of the email
     * @param recipient - The address to send the email to
     * @param subject - The subject of the email, or null if not given
     * @param templateFile - The template file to use in composing the email
     * @param attachFile - File to attach to the email message, or null if no attachment
     * @param attachDisp - Attachment disposition such as &quot;inline&quot; or &quot;attachment&quot;
     * @param port - Port to use when connecting to the SMTP host, or UseSendmail if sendmail(1) is to be used instead of SMTP.
     */
    public static boolean sendTemplateEmail(Properties props, String from, String recipient,
            String subject, File templateFile, File attachFile, final String attachDisp, final int port)
    {
        try
        {
            // If the from address has no '@', append <DefaultFromAddress@hostname> to it
            if (from.indexOf('@') < 0)
            {
                String hostname = null;
                try
                {
                    // Any failure, even an Error, is swallowed, so a lookup problem only changes
                    // the address and does not stop the send.
                    hostname = InetAddress.getLocalHost().getCanonicalHostName();
                }
                catch (Throwable e)
                {
                    // Ignored; falls back to "localhost" below
                }

                // A blank host name, or one containing a space, falls back to localhost.
                if ((hostname == null) || (hostname.length() == 0) || (hostname.indexOf(' ') >= 0))
                {
                    hostname = "localhost";
                }

                from = from + "<" + TemplateMailer.DefaultFromAddress + "@" + hostname + ">";
            }

            // Read the template as ASCII first to find the charset it declares.
            String body = TemplateFileReader.readTemplate(templateFile, "ASCII", props, "\n");

            // The first read only has to find the Content-Type meta tag, and the second read
            // decodes the file in the charset it declares.
            String charset = TemplateMailer.findHTMLCharset(body);

            if (charset != null)
            {
                // Re-read.  Charset is not null only if the template contains Content-Type
                // with a charset specified, N.B. the content type is also included in the output
                // in this case.
                body = TemplateFileReader.readTemplate(templateFile, charset, props, "\n");
            }

            if (subject == null)
            {
                subject = TemplateMailer.findMetaTagContent(body, "name", "description");
                // findMetaTagContent returns "" rather than null when nothing matches. If the body
                // has no newline either, the subject stays "".
                if (subject == null || subject.length() == 0)
                {
                    // Use first line of message body as subject, but
                    // do not include first line in the body.
                    int index = body.indexOf('\n');
                    if (index >= 0)
                    {
                        subject = body.substring(0, index).trim();
                        body = body.substring(index+1);  // extract rest of the body (line 2 to end)
                    }
                }
            }

            // Send the template
            MailSender m = new MailSender(TemplateMailer.SmtpHost, port);

            m.setMailerName("TemplateMailer");
            m.setFromAddress(from);

            MimeMessage msg = m.createMessage();

            // With a charset, non-ASCII text in the subject is encoded in the template's charset,
            // matching the body.
            if (charset == null)
            {
                msg.setSubject(subject);
            }
            else
            {
                msg.setSubject(subject, charset);
            }

            //Start filling out the message
            MimeMultipart mp = new MimeMultipart();
            // "related" lets the HTML refer to the attachment by its Content-ID.
            mp.setSubType("related");  // Template mimetype and attachment

            MimeBodyPart mainPart = new MimeBodyPart();

            mainPart.setContent(body, "text/html" + (charset == null ? "" : ";charset=" + charset));
            mp.addBodyPart(mainPart);

            // A missing attachment file is skipped and the mail is still sent.
            if (attachFile != null && attachFile.exists() == true)  // if the attachment exists, put it in
            {

                MimeBodyPart attachPart = new MimeBodyPart();
                attachPart.attachFile(attachFile);

                // The HTML can refer to this part as cid:nitixblue.attachment.
                attachPart.setContentID("<nitixblue.attachment>");
                attachPart.setDisposition(attachDisp);
                mp.addBodyPart(attachPart);
            }
            // Here is the combined attachment/related bodyparts
            msg.setContent(mp);

            m.addressMessage(msg, recipient, null, null);

            logger.info("Sending email (" + subject + ") to " + recipient + " via SMTP on port: " + port);
            if (!m.sendMessage(msg))
            {
                logger.warning("Mail NOT sent to " + recipient);
                return false;
            }
            else
            {
                logger.info("Mail sent to " + recipient);
                return true;
            }
        }
        catch (Exception e)
        {
            logger.log(Level.WARNING, "sendTemplateEmail", e);
            return false;
        }
    }

    /**
     * findMetaTagContent - Find and return the content of a meta tag in the given HTML.
     *
     * This finds the first meta tag that has the given attribute name and value and
     * also has a "content" attribute, and returns the text between the quotes of
     * that "content" attribute.
     *
     * @param html - The HTML in which to look for the value.
     * @param attrName - A meta tag attribute name to match, such as "name" or "http-equiv"
     * @param attrValue - A meta tag attribute value to match, such as "description"
     * @return With the above samples, this would return the value of the "content" meta tag attribute. If not found, returns "".
     */
    public static String findMetaTagContent(String html, String attrName, String attrValue)
    {
        // A match runs from "<meta" to the first '>' outside double quotes, so it ends with that
        // tag. Several tags on one line are tested one at a time.
        final String metaTagPatternDesc                = "<\\s*meta(?:[^>\"]|\"[^\"]*\")*>";
        // The lazy .*? stops at the first closing quote. Only double-quoted values match.
        final String contentPatternDesc                = "content\\s*=\\s*\".*?\"";
        final Pattern regexMetaPattern                 = Pattern.compile(metaTagPatternDesc, Pattern.CASE_INSENSITIVE);
        final Pattern regexContentPattern              = Pattern.compile(contentPatternDesc, Pattern.CASE_INSENSITIVE);

        final Matcher regexMetaTagMatcher = regexMetaPattern.matcher(html);

        while (regexMetaTagMatcher.find())  // Sweep through the matched groups looking at the meta tags
        {
            final String testForMetaTag = regexMetaTagMatcher.group();
            // Look for attrName="attrValue" within this meta tag
            String    metaTagAttributePatternDesc  = attrName + "\\s*=\\s*\"" + attrValue + "\"";
            // Matching is case-insensitive, so http-equiv="content-type" also matches
            // "Content-Type".
            Pattern   metaTagAttributePattern      = Pattern.compile(metaTagAttributePatternDesc, Pattern.CASE_INSENSITIVE);
            Matcher   metaTagAttributeMatcher      = metaTagAttributePattern.matcher(testForMetaTag);

            if (metaTagAttributeMatcher.find())
            {
                // See if this meta tag contains content
                Matcher matcherForContent = regexContentPattern.matcher(testForMetaTag);

                if (matcherForContent.find())
                {
                    final String nascent = matcherForContent.group();
                    int startMark = nascent.indexOf('"');
                    int stopMark  = nascent.lastIndexOf('"');
                    // The content pattern always holds two quotes, so this strips them. For
                    // example, content="text/html; charset=UTF-8" yields text/html; charset=UTF-8.
                    if (startMark >= 0 && stopMark >= 0)
                    {
                        return nascent.substring(startMark + 1, stopMark);
                    }
                }
            }
        }

        // Callers test for an empty string, not null.
        return "";
    } // findMetaTagContent

    /**
     * Returns the MIME charset defined by the HTML template, or null if not defined. e.g UTF-8
     *
     * @param html The HTML template to scan for a charset.
     * @return The charset for this template (by looking for a Content-Type meta tag) or null if not found.
     */
    public static String findHTMLCharset(String html)
    {
        // First, get the content of the Content-Type meta tag
        final String content = TemplateMailer.findMetaTagContent(html, "http-equiv", "Content-Type");

        if (content.length() == 0)
        {
            return null;
        }

        final String targetString = "charset=";
        // This search is case-sensitive, unlike the meta tag search, so "Charset=" is not found.
        int offset = content.indexOf(targetString);

        if (offset < 0)
        {
            return null;
        }

        // This takes everything after charset= up to an optional ';'. For example, "text/html;
        // charset=ISO-8859-1; x" yields ISO-8859-1.
        String charset = content.substring(offset + targetString.length());
        offset = charset.indexOf(';');

        if (offset >= 0)
        {
            charset = charset.substring(0, offset);
        }
        return charset;
    } // findHTMLCharset
}
