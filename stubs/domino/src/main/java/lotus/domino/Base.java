// Stand-in for the Domino server's Java API (lotus.domino): only the members the project calls.
package lotus.domino;

import java.util.Vector;

public interface Base {
    void recycle() throws NotesException;

    void recycle(Vector objects) throws NotesException;
}
