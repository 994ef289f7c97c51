// Stand-in for the Domino server's Java API (lotus.domino): only the members the project calls.
package lotus.domino;

public interface ViewEntryCollection extends Base {
    int getCount() throws NotesException;
    ViewEntry getFirstEntry() throws NotesException;
    ViewEntry getNextEntry() throws NotesException;
    void removeAll(boolean force) throws NotesException;
}
