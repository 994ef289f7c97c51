// Stand-in for the Domino server's Java API (lotus.domino): Registration. It writes Person and
// Server documents into names.nsf, mail files from the mail template, and ID files.
//
// An ID file here is text in Java properties form, as the host stand-ins (stubs/domino/src/main/c)
// read it too: type (user, server or certifier), name (the canonical name; a certifier's is
// "O=Org"), password (a hash from Session.hashPassword; without it any password opens the ID),
// certifier and expiration.
package lotus.domino.standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import lotus.domino.DateTime;
import lotus.domino.NotesException;
import lotus.domino.Registration;

class RegistrationImpl extends Obj implements Registration {
    final SessionImpl session;
    String certifierIdFile, mailTemplate, shortName = "", internetAddress = "";
    boolean createMailDb = true, updateAddressBook = true, storeIdInAddressBook;
    int mailSystem, minPasswordLength, mailQuotaMB;
    DateTime expiration;

    RegistrationImpl(SessionImpl session) {
        this.session = session;
    }

    // ---- ID files

    static Properties readId(String path) throws NotesException {
        Properties p = new Properties();
        try {
            p.load(new java.io.StringReader(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw Store.error(4063, "File does not exist or cannot be read: " + path);
        }
        return p;
    }

    static void writeId(String path, Properties p) throws NotesException {
        try {
            File f = new File(path);
            f.getAbsoluteFile().getParentFile().mkdirs();
            java.io.StringWriter w = new java.io.StringWriter();
            p.store(w, "ID file (server stand-in)");
            Files.write(f.toPath(), w.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw Store.error(4005, "Unable to write ID file " + path + ": " + e.getMessage());
        }
    }

    /** The certifier's ID, opened with its password; its organization from its name, else from this server's. */
    Properties certifier(String password) throws NotesException {
        if (certifierIdFile == null) {
            throw Store.error(4000, "No certifier ID file has been set");
        }
        Properties cert = readId(certifierIdFile);
        String hash = cert.getProperty("password");
        if (hash != null && !session.verifyPassword(password == null ? "" : password, hash)) {
            throw Store.error(4000, "The password supplied is incorrect for the certifier ID " + certifierIdFile);
        }
        if (cert.getProperty("name") == null) {
            cert.setProperty("name", "O=" + new NameImpl(session.getServerName()).getOrganization());
        }
        return cert;
    }

    static String organization(Properties cert) {
        return new NameImpl("CN=x/" + cert.getProperty("name")).getOrganization();
    }

    Properties newId(String type, String name, String password, Properties cert) throws NotesException {
        Properties id = new Properties();
        id.setProperty("type", type);
        id.setProperty("name", name);
        id.setProperty("certifier", cert.getProperty("name"));
        if (password != null && !password.isEmpty()) {
            id.setProperty("password", session.hashPassword(password));
        }
        if (expiration != null) {
            id.setProperty("expiration", new Dates.Value(expiration.toJavaDate().getTime(), false, false).toString());
        }
        return id;
    }

    // ---- registering

    DbImpl names() {
        return new DbImpl(session, Store.file(DirectoryImpl.NAMES));
    }

    static Store.ItemData text(Store.Note n, String name, String... values) {
        Store.ItemData d = new Store.ItemData(name);
        for (String v : values) {
            d.values.add(v == null ? "" : v);
        }
        n.items.add(d);
        return d;
    }

    public boolean registerNewUser(String lastName, String idFile, String mailServer, String firstName, String middleInitial,
            String certifierPassword, String location, String comment, String mailDbPath, String forward, String userPassword)
            throws NotesException {
        if (userPassword != null && userPassword.length() < minPasswordLength) {
            throw Store.error(4000, "The password is too short");
        }
        Properties cert = certifier(certifierPassword);
        String common = (empty(firstName) ? "" : firstName + " ") + (empty(middleInitial) ? "" : middleInitial + " ") + lastName;
        String canonical = "CN=" + common + "/O=" + organization(cert);
        DbImpl names = names();
        if (updateAddressBook && DirectoryImpl.holdsAny(names, canonical)) {
            throw Store.error(4000, "A person named " + canonical + " is already registered in the Domino Directory");
        }
        String mailFile = empty(mailDbPath) ? "" : mailDbPath;
        if (createMailDb && !mailFile.isEmpty()) {
            String path = mailFile.toLowerCase().endsWith(".nsf") ? mailFile : mailFile + ".nsf";
            if (Store.file(path).exists()) {
                throw Store.error(4000, "A file with this person's mail file name already exists.  Supply a unique name for this person's mail file.");
            }
            if (empty(mailTemplate) || !Store.file(mailTemplate).exists()) {
                throw Store.error(4063, "The mail template does not exist: " + mailTemplate);
            }
            DbImpl db = (DbImpl) new DbImpl(session, Store.file(mailTemplate)).createFromTemplate(null, path, true);
            String quotaOwner = canonical;
            db.update(f -> {
                f.title = common;
                f.sizeQuota = mailQuotaMB * 1024;
                AclImpl.entry(f, quotaOwner, true).level = AclImpl.LEVEL_MANAGER;
            });
            lotus.domino.Document calendarProfile = db.getProfileDocument("CalendarProfile", ""); // the mail file's owner
            calendarProfile.replaceItemValue("Owner", canonical);
            calendarProfile.save();
        }
        Properties id = newId("user", canonical, userPassword, cert);
        writeId(idFile, id);
        if (updateAddressBook) {
            Store.Note p = new Store.Note();
            text(p, "Form", "Person");
            text(p, "type", "Person");
            text(p, "FirstName", firstName);
            text(p, "MiddleInitial", middleInitial);
            text(p, "LastName", lastName);
            text(p, "FullName", canonical, common).names = true;
            text(p, "ShortName", shortName);
            text(p, "InternetAddress", internetAddress);
            text(p, "MailSystem", "" + mailSystem);
            text(p, "MailServer", mailServer).names = true;
            text(p, "MailFile", mailFile.replaceAll("(?i)\\.nsf$", ""));
            text(p, "MailDomain", session.getEnvironmentString("Domain", true));
            text(p, "Location", location);
            text(p, "Comment", comment);
            text(p, "MailAddress", forward);
            text(p, "Certificate", id.getProperty("certifier"));
            save(names, p, idFile);
        }
        return true;
    }

    /** Saves a new Person/Server document, with the ID file attached as UserID when IDs are stored there. */
    void save(DbImpl names, Store.Note n, String idFile) throws NotesException {
        DocImpl doc = new DocImpl(names, n);
        if (storeIdInAddressBook) {
            doc.attach(new File(idFile), "UserID");
        }
        doc.save();
    }

    static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    public boolean registerNewServer(String server, String idFile, String domain, String serverPassword, String certifierPassword)
            throws NotesException {
        Properties cert = certifier(certifierPassword);
        String canonical = "CN=" + server + "/O=" + organization(cert);
        DbImpl names = names();
        if (DirectoryImpl.holdsAny(names, canonical)) {
            throw Store.error(4000, "A server named " + canonical + " is already registered in the Domino Directory");
        }
        File noFile = null; // no ID file named: the ID goes into the Server document only
        if (empty(idFile)) {
            try {
                idFile = (noFile = File.createTempFile("server", ".id")).getPath();
            } catch (IOException e) {
                throw Store.error(4005, "Unable to write ID file: " + e.getMessage());
            }
        }
        writeId(idFile, newId("server", canonical, serverPassword, cert));
        if (updateAddressBook) {
            Store.Note s = new Store.Note();
            text(s, "Form", "Server");
            text(s, "type", "Server");
            text(s, "ServerName", canonical).names = true;
            text(s, "Domain", domain);
            text(s, "Certificate", cert.getProperty("name"));
            save(names, s, idFile);
        }
        if (noFile != null) {
            noFile.delete();
        }
        return true;
    }

    /** Writes a Certificate document for the ID's certifier, issued by this certifier. */
    public boolean crossCertify(String idFile, String certifierPassword) throws NotesException {
        Properties cert = certifier(certifierPassword);
        Properties id = readId(idFile);
        Store.Note c = new Store.Note();
        text(c, "Form", "Certificate");
        text(c, "type", "Certificate");
        text(c, "IssuedBy", cert.getProperty("name")).names = true;
        text(c, "IssuedTo", id.getProperty("certifier", id.getProperty("name", ""))).names = true;
        new DocImpl(names(), c).save();
        return true;
    }

    /** Renews the ID's certificate: its certifier and expiration are set anew. */
    public boolean recertify(String idFile, String certifierPassword, String comment) throws NotesException {
        Properties cert = certifier(certifierPassword);
        Properties id = readId(idFile);
        id.setProperty("certifier", cert.getProperty("name"));
        if (expiration != null) {
            id.setProperty("expiration", new Dates.Value(expiration.toJavaDate().getTime(), false, false).toString());
        }
        writeId(idFile, id);
        return true;
    }

    public void setCertifierIDFile(String f) {
        certifierIdFile = f;
    }

    public void setCreateMailDb(boolean b) {
        createMailDb = b;
    }

    public void setExpiration(DateTime d) {
        expiration = d;
    }

    // The stand-in registers on this server only, with one kind of ID and no registration log.
    public void setIDType(int t) {
    }

    public void setNorthAmerican(boolean b) {
    }

    public void setRegistrationLog(String log) {
    }

    public void setRegistrationServer(String server) {
    }

    public void setMailInternetAddress(String a) {
        internetAddress = a == null ? "" : a;
    }

    public void setMailQuotaSizeLimit(int mb) {
        mailQuotaMB = mb;
    }

    public void setMailSystem(int s) {
        mailSystem = s;
    }

    public void setMailTemplateName(String t) {
        mailTemplate = t;
    }

    public void setMinPasswordLength(int n) {
        minPasswordLength = n;
    }

    public void setShortName(String s) {
        shortName = s == null ? "" : s;
    }

    public void setStoreIDInAddressBook(boolean b) {
        storeIdInAddressBook = b;
    }

    public void setUpdateAddressBook(boolean b) {
        updateAddressBook = b;
    }
}
