// Stand-in for the Domino server's Java API (lotus.domino): only the members the project calls.
package lotus.domino;

import java.util.Vector;

public interface View extends Base {
    ViewEntryCollection getAllEntries() throws NotesException;
    Vector getColumnNames() throws NotesException;
    int getEntryCount() throws NotesException;
    Document getFirstDocument() throws NotesException;
    String getName() throws NotesException;
    Document getNextDocument(Document doc) throws NotesException;
    String getUniversalID() throws NotesException;
    void refresh() throws NotesException;
    void remove() throws NotesException;
}
