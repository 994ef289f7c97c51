// Stand-in for the Domino server's Java API (lotus.domino): only the members the project calls.
package lotus.domino;

public interface NoteCollection extends Base {
    void buildCollection() throws NotesException;
    String getFirstNoteID() throws NotesException;
    String getNextNoteID(String noteId) throws NotesException;
    void selectAllDataNotes(boolean b) throws NotesException;
    void selectAllDesignElements(boolean b) throws NotesException;
    void setSelectAcl(boolean b) throws NotesException;
    void setSelectIcon(boolean b) throws NotesException;
    void setSelectMiscFormatElements(boolean b) throws NotesException;
}
