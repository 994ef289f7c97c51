package com.zentatec.domino;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import lotus.domino.Database;
import lotus.domino.DxlImporter;
import lotus.domino.NotesException;
import lotus.domino.NotesFactory;
import lotus.domino.Session;

/**
 * Test fixture: adds to the stand-in Domino host (/local/notesdata, laid out by
 * stubs/domino/host-setup.sh) what the tools' test (T1-T6) works on, through the lotus.domino
 * stand-in API; what is there already is kept. names.nsf: two people and a mail group. The language
 * pack french-853 in /home/notes/domino-lpis, holding the dlpi-install stand-in.
 */
public class ToolsHost {
    static final String[][] PEOPLE = {
        {"anntools", "CN=Ann Tools/O=zentatec", "anntools@example.test"},
        {"bobtools", "CN=Bob Tools/O=zentatec", "bobtools@example.test"},
    };

    static void setUp() throws Exception {
        Session s = NotesFactory.createSession();
        Database names = s.getDatabase(null, "names.nsf");
        for (String[] p : PEOPLE) {
            doc(s, names, "Person", "ShortName", p[0], text("FullName", p[1]) + text("InternetAddress", p[2])
                    + text("MailFile", "mail/" + p[0] + ".nsf") + text("Type", "Person"));
        }
        doc(s, names, "Group", "ListName", "ToolsTeam", text("GroupType", "0") + text("Members", PEOPLE[0][1]));

        File pack = new File("/home/" + DominoTeamNames.getDataTeam() + "/domino-lpis/french-853");
        File standIn = new File("stubs/domino/bin/dlpi-install");
        pack.mkdirs();
        Files.copy((standIn.exists() ? standIn : new File("../" + standIn)).toPath(),
                new File(pack, "dlpi-install").toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    static String text(String name, String value) {
        return "<item name='" + name + "'><text>" + value + "</text></item>";
    }

    /** A document of this form, unless one with this key value is there. */
    static void doc(Session s, Database db, String form, String key, String value, String items) throws NotesException {
        if (db.search("Form='" + form + "' & " + key + "='" + value + "'").getCount() == 0) {
            dxl(s, db, "<document form='" + form + "'>" + text("Form", form) + text(key, value) + items + "</document>");
        }
    }

    static void dxl(Session s, Database db, String dxl) throws NotesException {
        DxlImporter importer = s.createDxlImporter();
        importer.setDesignImportOption(2);
        importer.importDxl(dxl, db);
    }
}
