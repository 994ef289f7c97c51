package lotus.domino.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import lotus.domino.Database;
import lotus.domino.DirectoryNavigator;
import lotus.domino.Document;
import lotus.domino.DxlExporter;
import lotus.domino.DxlImporter;
import lotus.domino.NoteCollection;
import lotus.domino.NotesException;
import lotus.domino.NotesFactory;
import lotus.domino.Registration;
import lotus.domino.Session;
import lotus.domino.View;

/** The rules the programs' Domino jobs rest on, against a data directory of its own. */
public class StandinRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    File dir;
    Session session;

    @Before
    public void setUp() throws Exception {
        dir = tmp.getRoot();
        File ini = new File(dir, "notes.ini");
        Files.write(ini.toPath(), Arrays.asList("[Notes]", "Directory=" + dir, "ServerName=srv/Acme", "Domain=AcmeDom"));
        System.setProperty(Store.NOTES_INI_PROPERTY, ini.getPath());
        session = NotesFactory.createSession();
    }

    @After
    public void tearDown() {
        System.clearProperty(Store.NOTES_INI_PROPERTY);
    }

    Document doc(Database db, String... items) throws NotesException {
        Document d = db.createDocument();
        for (int i = 0; i < items.length; i += 2) {
            d.replaceItemValue(items[i], items[i + 1]);
        }
        d.save();
        return d;
    }

    @Test
    public void savedDocumentsReachOtherSessionsAndOtherWriters() throws Exception {
        Database db = session.getDbDirectory(null).createDatabase("mail/x.nsf", true);
        String unid = doc(db, "Form", "Memo", "Subject", "hi").getUniversalID();
        // another process: a second copy of the file's model writes to it
        Store.DbFile other = new Store.DbFile(new File(dir, "mail/x.nsf"));
        Thread.sleep(20);
        other.update(f -> {
            Store.Note n = new Store.Note();
            n.items.add(new Store.ItemData("Form"));
            n.items.get(0).values.add("Memo");
            f.put(n);
        });
        Database again = NotesFactory.createSession().getDatabase(null, "mail/x.nsf");
        assertEquals("hi", again.getDocumentByUNID(unid).getItemValueString("Subject"));
        assertEquals(2, again.getAllDocuments().getCount());
        assertEquals(2, db.search("Form='Memo'").getCount());
    }

    @Test
    public void viewsSelectByFormAndDirectoryLooksNamesUpCaseInsensitively() throws Exception {
        Database names = session.getDbDirectory(null).createDatabase("names.nsf", true);
        Document person = doc(names, "Form", "Person", "Type", "Person", "ShortName", "jdoe");
        person.replaceItemValue("FullName", new Vector(Arrays.asList("CN=John Doe/O=Acme", "John Doe")));
        person.save();
        doc(names, "Form", "Group", "ListName", "Sales");
        View people = names.getView("People");
        assertEquals(1, people.getEntryCount());
        assertNull(people.getNextDocument(people.getFirstDocument()));
        assertEquals("Sales", names.getView("($VIMGroups)").getFirstDocument().getItemValueString("ListName"));
        assertNull(names.getView("No such view"));

        DirectoryNavigator nav = session.getDirectory().lookupNames("($Users)",
                new Vector(Arrays.asList("nobody", "JOHN DOE/acme")), new Vector(Arrays.asList("ShortName", "$$UNID")), false);
        assertTrue(nav.isNameLocated());
        assertEquals("jdoe", nav.getNthItemValue(1).get(0));
        assertEquals(person.getUniversalID(), nav.getNthItemValue(2).get(0));
        assertFalse(nav.findNextName());
        assertFalse(session.getDirectory().lookupNames("Groups", new Vector(Arrays.asList("John Doe")), new Vector(), false).isNameLocated());
    }

    @Test
    public void searchFormulas() throws Exception {
        Database db = session.getDbDirectory(null).createDatabase("m.nsf", true);
        doc(db, "Form", "Person", "LastName", "O'Neil", "MigCode", "7");
        doc(db, "Form", "Person", "LastName", "Lee");
        doc(db, "Form", "Appointment", "MigCode", "7");
        assertEquals(1, db.search("Form='Person'&LastName='O\\'Neil'").getCount());
        assertEquals(0, db.search("Form='person'&LastName='Lee'").getCount());
        assertEquals(2, db.search("@IsAvailable(MigCode)", null, 0).getCount());
        assertEquals(1, db.search("@IsAvailable(MigCode)", null, 1).getCount());
        db.search("@IsAvailable(MigCode)").removeAll(true);
        assertEquals(1, db.getAllDocuments().getCount());
        try {
            db.search("Form=Person");
            fail();
        } catch (NotesException e) {
            assertTrue(e.text.length() > 0);
        }
    }

    @Test
    public void registrationWritesPersonMailFileAndIdFile() throws Exception {
        session.getDbDirectory(null).createDatabase("names.nsf", true);
        Database template = session.getDbDirectory(null).createDatabase("mail85.ntf", true);
        File cert = new File(dir, "cert.id");
        Files.write(cert.toPath(), Arrays.asList("type=certifier", "name=O=Acme", "password=" + session.hashPassword("cpw")));
        Registration reg = session.createRegistration();
        reg.setCertifierIDFile(cert.getPath());
        reg.setMailTemplateName("mail85.ntf");
        reg.setShortName("jdoe");
        reg.setMailQuotaSizeLimit(10);
        File id = new File(dir, "ids/jdoe.id");
        assertTrue(reg.registerNewUser("Doe", id.getPath(), "CN=srv/O=Acme", "John", "", "cpw", "", "", "mail/jdoe.nsf", "", "upw"));

        DirectoryNavigator nav = session.getDirectory().lookupNames("People", new Vector(Arrays.asList("jdoe")),
                new Vector(Arrays.asList("FullName", "MailFile")), false);
        assertEquals("CN=John Doe/O=Acme", nav.getNthItemValue(1).get(0));
        assertEquals("mail/jdoe", nav.getNthItemValue(2).get(0));
        Database mail = session.getDbDirectory(null).openDatabase("mail/jdoe.nsf");
        assertEquals(10240, mail.getSizeQuota());
        assertEquals(6, mail.getACL().getEntry("John Doe/Acme").getLevel());
        assertTrue(session.verifyPassword("upw", RegistrationImpl.readId(id.getPath()).getProperty("password")));

        reg.setShortName("jdoe2");
        try {
            reg.registerNewUser("Doe2", id.getPath(), "", "John", "", "cpw", "", "", "mail/jdoe.nsf", "", "upw");
            fail();
        } catch (NotesException e) {
            assertTrue(e.text.contains("A file with this person's mail file name already exists"));
        }
        try {
            reg.registerNewUser("Roe", id.getPath(), "", "Ann", "", "wrong", "", "", "", "", "upw");
            fail();
        } catch (NotesException e) {
            assertNotNull(e.text);
        }
    }

    @Test
    public void dxlRoundTripsDocumentsAndAcl() throws Exception {
        Database db = session.getDbDirectory(null).createDatabase("d.nsf", true);
        // the shape DominoUtils.createDocumentFromDXL builds: items put in before </document>
        DxlExporter de = session.createDxlExporter();
        Document temp = db.createDocument();
        String dxl = de.exportDxl(temp);
        int end = dxl.indexOf("</document>");
        dxl = dxl.substring(0, end) + "<item name='$FilterFormula'><formula>@All</formula></item>"
                + "<item name='ExclFromView'><textlist><text>A</text><text>D</text></textlist></item>"
                + "<item name='N'><number>5</number></item></document>";
        DxlImporter di = session.createDxlImporter();
        di.setDocumentImportOption(2);
        di.importDxl(dxl, db);
        assertEquals(1, di.getImportedNoteCount());
        Document d = db.getDocumentByID(di.getFirstImportedNoteID());
        assertEquals(Arrays.asList("A", "D"), d.getItemValue("ExclFromView"));
        assertEquals(5.0, d.getItemValueDouble("N"), 0);
        assertEquals("@All", d.getItemValueString("$FilterFormula"));

        db.grantAccess("CN=Ann Lee/O=Acme", 3);
        NoteCollection nc = db.createNoteCollection(false);
        nc.setSelectAcl(true);
        nc.buildCollection();
        String acl = session.createDxlExporter().exportDxl(nc);
        lotus.domino.ACL edited = db.getACL();
        edited.removeACLEntry("Ann Lee/Acme");
        edited.save();
        assertNull(db.getACL().getEntry("CN=Ann Lee/O=Acme"));
        di = session.createDxlImporter();
        di.setAclImportOption(5);
        di.setDocumentImportOption(1);
        di.importDxl(acl, db);
        assertEquals(3, db.getACL().getEntry("CN=Ann Lee/O=Acme").getLevel());
    }
}
