// Stand-in for the Domino server's Java API (lotus.domino): only the members the project calls.
package lotus.domino;

import java.util.Vector;

/**
 * Declares DXL export of a database, document or collection to a string, plus the option setters
 * to call before exporting; being an interface, it carries no behaviour of its own.
 */
public interface DxlExporter extends Base {
    String exportDxl(Database db) throws NotesException;
    String exportDxl(Document doc) throws NotesException;
    String exportDxl(DocumentCollection dc) throws NotesException;
    String exportDxl(NoteCollection nc) throws NotesException;
    String getLog() throws NotesException;
    void setAttachmentOmittedText(String s) throws NotesException;
    void setConvertNotesBitmapsToGIF(boolean b) throws NotesException;
    void setDoctypeSYSTEM(String s) throws NotesException;
    void setExitOnFirstFatalError(boolean b) throws NotesException;
    void setForceNoteFormat(boolean b) throws NotesException;
    void setLogComment(String s) throws NotesException;
    void setMIMEOption(int i) throws NotesException;
    void setOLEObjectOmittedText(String s) throws NotesException;
    void setOmitItemNames(Vector v) throws NotesException;
    void setOmitMiscFileObjects(boolean b) throws NotesException;
    void setOmitOLEObjects(boolean b) throws NotesException;
    void setOmitRichtextAttachments(boolean b) throws NotesException;
    void setOmitRichtextPictures(boolean b) throws NotesException;
    void setOutputDOCTYPE(boolean b) throws NotesException;
    void setPictureOmittedText(String s) throws NotesException;
    void setRestrictToItemNames(Vector v) throws NotesException;
    void setRichTextOption(int i) throws NotesException;
    void setUncompressAttachments(boolean b) throws NotesException;
}
