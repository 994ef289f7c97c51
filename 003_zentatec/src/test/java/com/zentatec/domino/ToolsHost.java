package com.zentatec.domino;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import lotus.domino.Database;
import lotus.domino.DbDirectory;
import lotus.domino.DxlImporter;
import lotus.domino.NoteCollection;
import lotus.domino.NotesException;
import lotus.domino.NotesFactory;
import lotus.domino.Session;

/**
 * Test fixture, and README's step before the command-line tools (T1-T6): puts what the tools read
 * on the stand-in Domino host (/local/notesdata, laid out by stubs/domino/host-setup.sh) through
 * the lotus.domino stand-in API, in its plainest form; what is there already is kept. names.nsf:
 * this server's Server and Server Configuration documents, two people and a mail group.
 * ZentatecBlueSetup.nsf: a policy and its setup, desktop, mail and security settings. The
 * templates dircat5.ntf, toolbox.ntf (StdWidgetCatalog) and mail85.ntf (icon note: english). The
 * language pack french-853 in /home/notes/domino-lpis, holding the dlpi-install stand-in.
 */
public class ToolsHost {
    static final String[][] PEOPLE = {
        {"anntools", "CN=Ann Tools/O=zentatec", "anntools@example.test"},
        {"bobtools", "CN=Bob Tools/O=zentatec", "bobtools@example.test"},
    };

    public static void main(String[] args) throws Exception {
        setUp();
        System.out.println("ToolsHost: the stand-in host holds what the tools read");
    }

    static void setUp() throws Exception {
        Session s = NotesFactory.createSession();
        String server = DominoUtils.getServerNameFromDominoEnv().getCanonical();
        Database names = db(s, "names.nsf", "Directory", "");
        doc(s, names, "Server", "ServerName", server, "");
        doc(s, names, "Server Configuration", "ServerName", server, "");
        for (String[] p : PEOPLE) {
            doc(s, names, "Person", "ShortName", p[0], text("FullName", p[1]) + text("InternetAddress", p[2])
                    + text("MailFile", "mail/" + p[0] + ".nsf") + text("Type", "Person"));
        }
        doc(s, names, "Group", "ListName", "ToolsTeam", text("GroupType", "0") + text("Members", PEOPLE[0][1]));

        Database setup = db(s, "ZentatecBlueSetup.nsf", "ZentatecBlue Setup", "");
        doc(s, setup, "Policy", "FullName", "*/O=Policy", text("Description", "ZentatecBlue policy"));
        doc(s, setup, "PolicySetup", "FullName", "Setup Settings", text("Type", "PolicySetup"));
        doc(s, setup, "PolicyDesktop", "FullName", "Desktop Settings", text("Type", "PolicyDesktop"));
        doc(s, setup, "PolicyMail", "FullName", "Mail Settings", text("Type", "PolicyMail"));
        doc(s, setup, "PolicySecurity", "FullName", "Security Settings", text("Type", "PolicySecurity")
                + text("PasswordQuality", "8") + "<item name='PwdHistCnt'><number>5</number></item>");

        db(s, "dircat5.ntf", "Directory Catalog", "StdR4DirCat");
        db(s, "toolbox.ntf", "Widget Catalog", "StdWidgetCatalog");
        Database mail = db(s, "mail85.ntf", "Mail", "StdR85Mail");
        NoteCollection icon = mail.createNoteCollection(false);
        icon.setSelectIcon(true);
        icon.buildCollection();
        if (icon.getFirstNoteID().isEmpty()) {
            dxl(s, mail, "<note class='icon'>" + text("$LANGUAGE", "english") + "</note>", false);
        }

        File pack = new File("/home/" + DominoTeamNames.getDataTeam() + "/domino-lpis/french-853");
        File standIn = new File("stubs/domino/bin/dlpi-install");
        pack.mkdirs();
        Files.copy((standIn.exists() ? standIn : new File("../" + standIn)).toPath(),
                new File(pack, "dlpi-install").toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    static String text(String name, String value) {
        return "<item name='" + name + "'><text>" + value + "</text></item>";
    }

    /** The database, created with this title and template name when missing. */
    static Database db(Session s, String path, String title, String templateName) throws NotesException {
        DbDirectory dir = s.getDbDirectory(null);
        try {
            return dir.openDatabase(path);
        } catch (NotesException e) {
            Database db = dir.createDatabase(path, true);
            dxl(s, db, "<database title='" + title + "' templatename='" + templateName + "'/>", true);
            return db;
        }
    }

    /** A document of this form, unless one with this key value is there. */
    static void doc(Session s, Database db, String form, String key, String value, String items) throws NotesException {
        if (db.search("Form='" + form + "' & " + key + "='" + value + "'").getCount() == 0) {
            dxl(s, db, "<document form='" + form + "'>" + text("Form", form) + text(key, value) + items + "</document>", false);
        }
    }

    static void dxl(Session s, Database db, String dxl, boolean properties) throws NotesException {
        DxlImporter importer = s.createDxlImporter();
        importer.setDesignImportOption(2);
        importer.setReplaceDbProperties(properties);
        importer.importDxl(dxl, db);
    }
}
