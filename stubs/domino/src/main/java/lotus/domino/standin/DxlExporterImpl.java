// Stand-in for the Domino server's Java API (lotus.domino): DxlExporter and DxlImporter, over the
// DXL text of Dxl: <database> with <acl> and notes, <document> for one document, <note class=...>
// for design elements; items as <item name=...> holding <text>, <number>, <datetime> (or their
// ...list forms), <richtext>, <formula>, <filedata>, <mime> or <object><file>.
package lotus.domino.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.DxlExporter;
import lotus.domino.DxlImporter;
import lotus.domino.NoteCollection;
import lotus.domino.NotesException;
import lotus.domino.RichTextItem;

class DxlExporterImpl extends Obj implements DxlExporter {
    String log = "", logComment, doctypeSystem;
    boolean outputDoctype;
    Vector omit, restrict;

    String header(String root) {
        String head = "<?xml version='1.0' encoding='utf-8'?>\n";
        if (outputDoctype) {
            head += "<!DOCTYPE " + root + " SYSTEM '" + (doctypeSystem == null ? "xmlschemas/dxl.dtd" : doctypeSystem) + "'>\n";
        }
        return head;
    }

    String done(String dxl) {
        log = logComment == null ? "" : logComment;
        return dxl;
    }

    String notes(DbImpl db, List<Store.Note> notes, boolean acl) throws NotesException {
        Store.DbFile f = db.file();
        StringBuilder sb = new StringBuilder(header("database"));
        String all = Dxl.writeDatabase(f, false, false, false);
        sb.append(all, all.indexOf("<database"), all.indexOf("</database>"));
        if (acl) {
            Dxl.writeAcl(sb, f.roles, f.acl);
        }
        for (Store.Note n : notes) {
            Dxl.writeNote(sb, n, restrict, omit);
        }
        return done(sb.append("</database>\n").toString());
    }

    public String exportDxl(Database db) throws NotesException {
        DbImpl d = (DbImpl) db;
        return notes(d, d.file().notes, true);
    }

    public String exportDxl(Document doc) {
        DocImpl d = (DocImpl) doc;
        StringBuilder sb = new StringBuilder(header("document"));
        Dxl.writeNote(sb, d.note, restrict, omit);
        return done(sb.toString().trim());
    }

    public String exportDxl(DocumentCollection dc) throws NotesException {
        DocCollImpl c = (DocCollImpl) dc;
        return notes(c.db, c.notes, false);
    }

    public String exportDxl(NoteCollection nc) throws NotesException {
        NoteCollImpl c = (NoteCollImpl) nc;
        return notes(c.db, c.notes, c.acl);
    }

    public String getLog() {
        return log;
    }

    public void setLogComment(String s) {
        logComment = s;
    }

    public void setDoctypeSYSTEM(String s) {
        doctypeSystem = s;
    }

    public void setOutputDOCTYPE(boolean b) {
        outputDoctype = b;
    }

    public void setOmitItemNames(Vector v) {
        omit = v;
    }

    public void setRestrictToItemNames(Vector v) {
        restrict = v;
    }

    // Options for content the stand-in's notes never hold (bitmaps, OLE objects, MIME conversion...).
    public void setAttachmentOmittedText(String s) {
    }

    public void setConvertNotesBitmapsToGIF(boolean b) {
    }

    public void setExitOnFirstFatalError(boolean b) {
    }

    public void setForceNoteFormat(boolean b) {
    }

    public void setMIMEOption(int i) {
    }

    public void setOLEObjectOmittedText(String s) {
    }

    public void setOmitMiscFileObjects(boolean b) {
    }

    public void setOmitOLEObjects(boolean b) {
    }

    public void setOmitRichtextAttachments(boolean b) {
    }

    public void setOmitRichtextPictures(boolean b) {
    }

    public void setPictureOmittedText(String s) {
    }

    public void setRichTextOption(int i) {
    }

    public void setUncompressAttachments(boolean b) {
    }
}

/**
 * Imports notes and the ACL. Import options: 1 ignore; 2 create (a new note); 3 create unless a
 * note with that UNID exists; 4 and 6 replace the note with that UNID, else create; 5 replace,
 * else ignore. The ACL is replaced under any option but 1; database properties when asked.
 */
class DxlImporterImpl extends Obj implements DxlImporter {
    int aclOption = 1, designOption = 1, documentOption = 2;
    boolean replaceDbProperties;
    String log = "", logComment;
    final List<String> imported = new ArrayList<>();

    public void importDxl(String dxl, Database db) throws NotesException {
        DbImpl d = (DbImpl) db;
        Dxl.Parsed p;
        try {
            p = Dxl.parse(dxl);
        } catch (NotesException e) {
            log = e.text;
            throw e;
        }
        imported.clear();
        d.update(f -> {
            if (p.hasAcl && aclOption != 1) {
                f.roles = p.roles;
                f.acl = p.acl;
            }
            if (replaceDbProperties && p.database.containsKey("title")) {
                f.title = p.database.get("title");
                f.templateName = p.database.getOrDefault("templatename", f.templateName);
            }
            for (Store.Note n : p.notes) {
                int option = n.noteClass.equals("document") ? documentOption : designOption;
                Store.Note old = f.byUnid(n.unid);
                if (option == 1 || old != null && option == 3 || old == null && option == 5) {
                    continue;
                }
                if (old != null && option == 2) {
                    n.unid = Store.newUnid();
                }
                imported.add(Integer.toHexString(f.put(n).id).toUpperCase());
            }
        });
        log = logComment == null ? "" : logComment;
    }

    public void importDxl(RichTextItem rt, Database db) throws NotesException {
        importDxl(((ItemImpl) rt).data.values.isEmpty() ? "" : RichTextItemImpl.plain(((ItemImpl) rt).data), db);
    }

    public int getImportedNoteCount() {
        return imported.size();
    }

    public String getFirstImportedNoteID() {
        return imported.isEmpty() ? null : imported.get(0);
    }

    public String getNextImportedNoteID(String noteId) {
        int i = imported.indexOf(noteId);
        return i < 0 || i + 1 >= imported.size() ? null : imported.get(i + 1);
    }

    public String getLog() {
        return log;
    }

    public void setLogComment(String s) {
        logComment = s;
    }

    public void setAclImportOption(int i) {
        aclOption = i;
    }

    public void setDesignImportOption(int i) {
        designOption = i;
    }

    public void setDocumentImportOption(int i) {
        documentOption = i;
    }

    public void setReplaceDbProperties(boolean b) {
        replaceDbProperties = b;
    }

    // Options for work the stand-in has none of (no LotusScript, no full-text index, no DTD checks).
    public void setCompileLotusScript(boolean b) {
    }

    public void setCreateFTIndex(boolean b) {
    }

    public void setExitOnFirstFatalError(boolean b) {
    }

    public void setInputValidationOption(int i) {
    }

    public void setReplicaRequiredForReplaceOrUpdate(boolean b) {
    }

    public void setUnknownTokenLogOption(int i) {
    }
}
