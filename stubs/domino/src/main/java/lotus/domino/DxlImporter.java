// Stand-in for the Domino server's Java API (lotus.domino): only the members the project calls.
package lotus.domino;

/**
 * Declares DXL import into a database, the option setters to call before importing, and a walk
 * over the note ids that the import created.
 */
public interface DxlImporter extends Base {
    String getFirstImportedNoteID() throws NotesException;
    int getImportedNoteCount() throws NotesException;
    String getLog() throws NotesException;
    String getNextImportedNoteID(String noteId) throws NotesException;
    void importDxl(String dxl, Database db) throws NotesException;
    void importDxl(RichTextItem rt, Database db) throws NotesException;
    void setAclImportOption(int i) throws NotesException;
    void setCompileLotusScript(boolean b) throws NotesException;
    void setCreateFTIndex(boolean b) throws NotesException;
    void setDesignImportOption(int i) throws NotesException;
    void setDocumentImportOption(int i) throws NotesException;
    void setExitOnFirstFatalError(boolean b) throws NotesException;
    void setInputValidationOption(int i) throws NotesException;
    void setLogComment(String s) throws NotesException;
    void setReplaceDbProperties(boolean b) throws NotesException;
    void setReplicaRequiredForReplaceOrUpdate(boolean b) throws NotesException;
    void setUnknownTokenLogOption(int i) throws NotesException;
}
