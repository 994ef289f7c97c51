// Stand-in for the Domino server's Java API (lotus.domino): only the members the project calls.
package lotus.domino;

public interface DocumentCollection extends Base {
    int getCount() throws NotesException;
    Document getFirstDocument() throws NotesException;
    Document getNextDocument() throws NotesException;
    void removeAll(boolean force) throws NotesException;
}
