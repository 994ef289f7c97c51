// Stand-in for the Domino server's Java API (lotus.domino): only the members the project calls.
package lotus.domino;

import java.util.Vector;

public interface DxlExporter extends Base {
    String exportDxl(Database arg0) throws NotesException;
    String exportDxl(Document arg0) throws NotesException;
    String exportDxl(DocumentCollection arg0) throws NotesException;
    String exportDxl(NoteCollection arg0) throws NotesException;
    String getLog() throws NotesException;
    void setAttachmentOmittedText(String arg0) throws NotesException;
    void setConvertNotesBitmapsToGIF(boolean arg0) throws NotesException;
    void setDoctypeSYSTEM(String arg0) throws NotesException;
    void setExitOnFirstFatalError(boolean arg0) throws NotesException;
    void setForceNoteFormat(boolean arg0) throws NotesException;
    void setLogComment(String arg0) throws NotesException;
    void setMIMEOption(int arg0) throws NotesException;
    void setOLEObjectOmittedText(String arg0) throws NotesException;
    void setOmitItemNames(Vector arg0) throws NotesException;
    void setOmitMiscFileObjects(boolean arg0) throws NotesException;
    void setOmitOLEObjects(boolean arg0) throws NotesException;
    void setOmitRichtextAttachments(boolean arg0) throws NotesException;
    void setOmitRichtextPictures(boolean arg0) throws NotesException;
    void setOutputDOCTYPE(boolean arg0) throws NotesException;
    void setPictureOmittedText(String arg0) throws NotesException;
    void setRestrictToItemNames(Vector arg0) throws NotesException;
    void setRichTextOption(int arg0) throws NotesException;
    void setUncompressAttachments(boolean arg0) throws NotesException;
}
