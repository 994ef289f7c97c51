// Stand-in for the Domino server's Java API (lotus.domino): only the members the project calls.
package lotus.domino;

import java.io.InputStream;

public interface EmbeddedObject extends Base {
    int EMBED_ATTACHMENT = 1454;
    InputStream getInputStream() throws NotesException;
}
