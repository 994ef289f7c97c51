// Stand-in for the Domino server's Java API (lotus.domino): only the members the project calls.
package lotus.domino;

public interface DxlImporter extends Base {
    String getFirstImportedNoteID() throws NotesException;
    int getImportedNoteCount() throws NotesException;
    String getLog() throws NotesException;
    String getNextImportedNoteID(String arg0) throws NotesException;
    void importDxl(String arg0, Database arg1) throws NotesException;
    void importDxl(RichTextItem arg0, Database arg1) throws NotesException;
    void setAclImportOption(int arg0) throws NotesException;
    void setCompileLotusScript(boolean arg0) throws NotesException;
    void setCreateFTIndex(boolean arg0) throws NotesException;
    void setDesignImportOption(int arg0) throws NotesException;
    void setDocumentImportOption(int arg0) throws NotesException;
    void setExitOnFirstFatalError(boolean arg0) throws NotesException;
    void setInputValidationOption(int arg0) throws NotesException;
    void setLogComment(String arg0) throws NotesException;
    void setReplaceDbProperties(boolean arg0) throws NotesException;
    void setReplicaRequiredForReplaceOrUpdate(boolean arg0) throws NotesException;
    void setUnknownTokenLogOption(int arg0) throws NotesException;
}
