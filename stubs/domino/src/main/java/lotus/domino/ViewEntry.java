// Stand-in for the Domino server's Java API (lotus.domino): only the members the project calls.
package lotus.domino;

import java.util.Vector;

public interface ViewEntry extends Base {
    Vector getColumnValues() throws NotesException;
    Document getDocument() throws NotesException;
    String getNoteID() throws NotesException;
}
