/*
 * Delivers a MIME message to Domino users by turning it into a document in the sendmail database
 * and sending that document. deliverMIMEMessage runs three steps in a fixed order:
 * addressMIMEMessage fixes the headers and the To list, createDominoMessage builds the document
 * from msg, and deliverMessage sends it. Each step reads the fields the step before it set.
 * Recipients are checked one by one against the Domino directory through DominoUserManager. If any
 * recipient is dropped, or none remain, LocalDomainAdmins is added. main runs the same path from
 * the command line, reading the message from stdin, and recycle releases the database, the
 * document and the user manager.
 */
package com.zentatec.domino;

import com.zentatec.args.ArgDesc;
import com.zentatec.args.ProgramArgs;
import com.zentatec.logging.StdoutHandler;
import com.zentatec.utils.JavaCLI;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NotesException;

/**
 * The DominoSendmail object delivers MIME mail to Domino users by
 * creating and sending a document in LFSendmail.nsf.
 * Two run-modes of operation:
 *  - java com.zentatec.domino.DominoSendmail [options] <args>
 *  - DominoSendmail object has methods to deliver messages
 */
public class DominoSendmail {
    private static Logger logger = Logger.getLogger("com.zentatec.domino.DominoSendmail");

    /**
     * The user manager is set up in the constructor and is used for every directory lookup and for
     * the session and database directory; recycle terminates it.
     */
    private DominoUserManager dum = new DominoUserManager();
    private MimeMessage msg;
    private lotus.domino.Database db;
    private lotus.domino.Document doc;
    private static final String SendmailDatabase = "LFSendmail.nsf";

    /**
     * The object cannot be built unless the user manager initializes, so every later method may
     * assume dum is ready.
     */
    public DominoSendmail() throws javax.mail.MessagingException {
        if (dum.init()==false)
            throw new javax.mail.MessagingException("Failed to initialize DominoUserManager");
    }

    // Deliver a message to addressees
    public boolean deliverMIMEMessage(InputStream in, String fromAddress, Vector recipients) throws MessagingException, lotus.domino.NotesException, IOException{
        // Parses the stream into a MimeMessage using a default mail session with empty properties,
        // then takes the same path as the MimeMessage overload.
        return deliverMIMEMessage(new MimeMessage(Session.getDefaultInstance(new Properties()), in),fromAddress,recipients);
    }

    public boolean deliverMIMEMessage(MimeMessage msg, String fromAddress, Vector recipients) throws MessagingException, lotus.domino.NotesException, IOException{
        // The message is kept in a field because the addressing step and the build step both read
        // it from there.
        this.msg = msg;

        addressMIMEMessage(fromAddress,recipients);

        createDominoMessage();
        return deliverMessage();
    }

    // Validate addressing information.  Always deliver
    // to the LocalDomainAdmins group if any recipients are invalid
    private void addressMIMEMessage(String fromAddress, Vector recipients) throws MessagingException {
        msg.setHeader("X-Mailer","DominoSendmail");
        // A message that has no Date header gets the current time as its sent date.
        if (msg.getSentDate()==null)
            msg.setSentDate(new Date());

        if (fromAddress!=null) {
            // Parsing is non-strict, and addFrom adds to any From addresses already in the message
            // rather than replacing them.
            msg.addFrom(InternetAddress.parse(fromAddress,false));
        }

        // This flag is set whenever a recipient was dropped at any stage or no recipient is left.
        // When set, LocalDomainAdmins is added at the end.
        boolean sendToLocalDomainAdmins =false;
        Address[] toRecipients = null;
        if (recipients!=null) {
            // convertAddresses drops entries that are not strings or that fail to parse. For
            // example, 3 arguments with one unparsable entry give 2 addresses, the sizes differ,
            // and the flag is set.
            toRecipients = convertAddresses(recipients);
            if (toRecipients.length!=recipients.size())
                sendToLocalDomainAdmins = true;
            if (toRecipients.length==0) {
                logger.warning("DominoSendmail: No command-line recipients");
                sendToLocalDomainAdmins = true;
            }
        } else {
            // With no explicit list, only the To header is used; Cc and Bcc recipients are not
            // validated.
            toRecipients = msg.getRecipients(Message.RecipientType.TO);
            // no To header at all
            if (toRecipients==null)
                toRecipients = new Address[0];
            if (toRecipients.length==0) {
                logger.warning("DominoSendmail: No recipients found in the message");
                sendToLocalDomainAdmins = true;
            }
        }

        // Only addresses that resolve to a Domino person or an accepted group survive, so a
        // shorter result means some were rejected.
        Address[] temp = validateRecipients(toRecipients);
        if (temp.length!=toRecipients.length)
            sendToLocalDomainAdmins = true;
        // The warning is only logged when there were candidates to remove; the case with no
        // recipients at all was already flagged above.
        if (temp.length==0 && toRecipients.length!=0) {
            logger.warning("DominoSendmail: Recipient validation removed all recipients");
            sendToLocalDomainAdmins = true;
        }
        toRecipients = temp;

        if (sendToLocalDomainAdmins) {
            // The check compares address strings exactly, so LocalDomainAdmins is not appended
            // twice when it is already listed in that exact form.
            if (recipientsInclude(toRecipients, "LocalDomainAdmins")==false) {
                logger.warning("DominoSendmail: Adding 'LocalDomainAdmins' as a recipient");
                toRecipients = addRecipient(toRecipients, "LocalDomainAdmins");
            }
        }

        // The To header is replaced by the final validated list.
        msg.setRecipients(Message.RecipientType.TO, toRecipients);
    }

    private Address[] convertAddresses(Vector recipients) {
        Vector temp = new Vector();
        for (int i=0; i<recipients.size(); i++) {
            Object o = recipients.elementAt(i);
            if (o  instanceof String) {
                try {
                    temp.add(new InternetAddress((String)o,false));
                } catch (AddressException e) {
                    logger.warning("DominoSendmail: Recipient address ("+o+") ignored, error: "+e);
                }
            }
        }
        return (Address[])temp.toArray(new Address[temp.size()]);
    }

    private Address[] validateRecipients(Address[] recipients) throws AddressException {
        Vector temp = new Vector();
        String recipient = "";
        for (int i=0; i<recipients.length; i++) {
            recipient = recipients[i].toString();
            if (recipient.indexOf('<')!=-1 && recipient.indexOf('>')!=-1) {
                recipient = recipient.substring(recipient.indexOf('<')+1, recipient.indexOf('>'));
            }

            if (isDominoMailRecipient(recipient))
                temp.add(new InternetAddress(recipient,false));
            else {
                logger.warning("DominoSendmail: Recipient ("+recipient+") is not a Domino user, cannot send mail to this user");
            }
        }

        return (Address[])temp.toArray(new Address[temp.size()]);
    }

    /**
     * Matching is exact and case-sensitive on the address's string form.
     */
    private boolean recipientsInclude(Address[] recipients, String recipient) {
        for (int i=0; i<recipients.length; i++) {
            if (recipients[i].toString().equals(recipient))
                return true;
        }
        return false;
    }

    /**
     * Returns a copy that is one element longer with the new address last. If the address cannot
     * be built, the original array is returned unchanged.
     */
    private Address[] addRecipient(Address[] recipients, String newRecipient) {
        try {
            Address[] temp = new Address[recipients.length+1];
            System.arraycopy(recipients,0,temp,0,recipients.length);
            temp[temp.length-1]=new InternetAddress(newRecipient,false);
            recipients = temp;
        } catch (AddressException e) {
            logger.warning("DominoSendmail: Failed to add recipient '"+newRecipient+"'");
        }
        return recipients;
    }

    // Check if the recipient is any of:
    // Person record by InternetAddress field
    // Person record by short name
    // Person record by full name
    // Group
    private boolean isDominoMailRecipient(String recipient) {
        // The lookups run in order: internet address, short name, full name, then group, and the
        // first hit returns true. doc and group hold whatever was fetched so the finally block can
        // recycle it. A group counts only if it exists and its type is "0" or "1". A lookup error
        // counts as not a recipient.
        lotus.domino.Document doc=null;
        DominoGroup group=null;
        try {
            try {
                if ((doc =dum.findUserByInternetAddress(recipient))!=null)
                    return true;
                if ((doc =dum.findUserByShortName(recipient))!=null)
                    return true;
                if ((doc =dum.findUserByFullName(recipient))!=null)
                    return true;

                group = dum.getDominoGroup(recipient, true);
                return (group.groupExists() && (group.getGroupType().equals("0") || group.getGroupType().equals("1")));
            } catch (NotesException e) {
                logger.log(Level.SEVERE, "DominoSendmail: Error validating recipient ("+recipient+")", e);
                return false;
            }
        } finally {
            DominoUtils.safeRecycle(group);
            DominoUtils.safeRecycle(doc);
        }
    }


    //
    // Create the mail message in the sendmail database
    //
    private void createDominoMessage() throws MessagingException, lotus.domino.NotesException, IOException {
        // The sendmail database is opened once per instance and then reused. If opening it throws,
        // it is created instead.
        if (db==null) {
            try {
                db = dum.getDbDirectory().openDatabase(SendmailDatabase);
            } catch (lotus.domino.NotesException e) {
                db = dum.getDbDirectory().createDatabase(SendmailDatabase,true);
            }
        }

        // keep MIME content as MIME rather than converting it
        dum.getSession().setConvertMIME(false);

        // Any document left over from an earlier delivery is released first, so the instance holds
        // at most one document at a time.
        DominoUtils.safeRecycle(doc);
        doc = db.createDocument();
        DominoMailBuilder builder = new DominoMailBuilder(doc);
        builder.buildFrom(msg, dum.getSession());
    }

    //
    // Return true IFF doc.send() succeeds
    //
    private boolean deliverMessage() {
        // Stays false if send throws; the error is logged and the summary below is still written.
        boolean sentOK = false;
        try {
            doc.send();
            sentOK = true;
        } catch (lotus.domino.NotesException e) {
            logger.log(Level.SEVERE, "DominoSendmail: Error", e);
        }

        // Each field keeps "?" if reading the items fails partway, so the log line shows which
        // values could not be read.
        String subject="?",from="?",principal="?",sendTo="?",copyTo="?",blindCopyTo="?";
        try {
            subject=doc.getItemValueString("Subject");
            from=doc.getItemValueString("From");
            principal=doc.getItemValueString("Principal");
            sendTo=doc.getItemValueString("SendTo");
            copyTo=doc.getItemValueString("CopyTo");
            blindCopyTo=doc.getItemValueString("BlindCopyTo");
        } catch (lotus.domino.NotesException e) {

        }

        // CC and BCC only appear in the log line when those items are non-empty.
        logger.info("DominoSendmail: "+(sentOK==true?"Sent":"Failed to send")+
                    " ["+subject+"]"+
                    " from '"+from+"'"+
                    " (principal '"+principal+"')"+
                    " to '"+sendTo+"'"+
                (copyTo!=null && copyTo.length()>0? " CC: '"+copyTo+"'" : "")+
                (blindCopyTo!=null && blindCopyTo.length()>0? " BCC: '"+blindCopyTo+"'" : "")
            );

        return sentOK;
    }

    /**
     * Releases the document before the database that holds it, then the user manager. The fields
     * are set to null, and the null check on dum makes a second call skip the terminate.
     */
    public void recycle() throws lotus.domino.NotesException {
        DominoUtils.safeRecycle(doc);
        doc=null;
        DominoUtils.safeRecycle(db);
        db=null;
        if (dum!=null) {
            dum.term();
            dum=null;
        }
    }

    private static void usage() {
        System.out.println("");
        System.out.println("DominoSendmail");
        System.out.println("");
        System.out.println("Command-line Options:");
        System.out.println("");
        System.out.println("  -t              Get recipient addresses from message contents");
        System.out.println("  -f <from>       Set from address");
        System.out.println("  <recipients...> Recipient addresses");
        System.out.println("");
        System.out.println("Message headers and body are provided to stdin");
    }

    private static final ArgDesc[] argDescs = {
        new ArgDesc("-t",2),
        new ArgDesc("-f",4),
        new ArgDesc("-debug",2),
    };

    private static ProgramArgs getProgramArgs(String[] args) {
        // The anonymous subclass makes ProgramArgs print this program's usage text.
        ProgramArgs pArgs = new ProgramArgs(args, argDescs){
            public void usage() {
                DominoSendmail.usage();
            }
        };

        return pArgs;
    }

    public static void main(String[] args) {
        StdoutHandler.modifyRootLogger();            // we'll see any errors on stdout now
        ProgramArgs pArgs = getProgramArgs(args);
        logger.info("DominoSendmail: Args: "+pArgs);

        // Both readiness checks end the program with status 0 and send nothing.
        if (DominoServerSetup.isServerSetupNecessary()==true) {
            logger.warning("Domino has not yet been set up - mail cannot be sent at this time.");
            System.exit(0);
        }

        if ((new DominoPortWaiter()).isDominoReady()==false) {
            logger.warning("Domino is not running - mail cannot be sent at this time.");
            System.exit(0);
        }

        boolean debug=pArgs.getSwitch("-debug");
        debug=false;
        // The positional arguments are the recipient addresses.
        Vector recipients = pArgs.getPositionalArgs();
        InputStream messageSource = System.in;
        // In debug mode the first positional argument is taken as a file to read the message from
        // instead of stdin.
        if (debug && recipients.size()>0) {
            String testFile = (String)recipients.remove(0);
            try {
                messageSource = new FileInputStream(testFile);
            } catch (FileNotFoundException e) {
                logger.severe("DominoSendmail: Can't open: "+testFile);
            }
        }

        DominoSendmail dsm=null;
        try {
            dsm = new DominoSendmail();
            // -t passes null recipients, so addressing takes the list from the message's To
            // header.
            dsm.deliverMIMEMessage(messageSource,
                                   pArgs.getArg("-f"),
                                   pArgs.getSwitch("-t")?null:recipients);

            // In debug mode an interactive command line is opened with the sender, message,
            // database and document available by name.
            if (debug) {
                DominoCLI dcli = new DominoCLI();
                if (dcli.init()) {
                    JavaCLI jcli = dcli.getJavaCLI();
                    jcli.addReferableObject(dsm, "dsm");
                    jcli.addReferableObject(dsm.msg, "msg");
                    jcli.addReferableObject(dsm.db, "db");
                    jcli.addReferableObject(dsm.doc, "doc");
                    jcli.processCommands();
                }
            }

            // The boolean result of delivery is not checked here; any delivery that throws no
            // exception ends with status 0. System.exit does not return, so the finally block only
            // runs after an exception, which then leads to status 1.
            System.exit(0);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "DominoSendmail: Error", e);
        } finally {
            DominoUtils.safeRecycle(dsm);
        }

        System.exit(1);
    }
}
