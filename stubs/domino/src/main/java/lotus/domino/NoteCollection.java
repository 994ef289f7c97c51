// Stand-in for the Domino server's Java API (lotus.domino): only the members the project calls.
package lotus.domino;

public interface NoteCollection extends Base {
    void buildCollection() throws NotesException;
    String getFirstNoteID() throws NotesException;
    String getNextNoteID(String arg0) throws NotesException;
    void selectAllDataNotes(boolean arg0) throws NotesException;
    void selectAllDesignElements(boolean arg0) throws NotesException;
    void setSelectAcl(boolean arg0) throws NotesException;
    void setSelectIcon(boolean arg0) throws NotesException;
    void setSelectMiscFormatElements(boolean arg0) throws NotesException;
}
