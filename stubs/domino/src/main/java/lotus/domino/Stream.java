// Stand-in for the Domino server's Java API (lotus.domino): only the members the project calls.
package lotus.domino;

import java.io.InputStream;

public interface Stream extends Base {
    void setContents(InputStream in) throws NotesException;
}
