// Stand-in for the Domino server's Java API (lotus.domino): only the members the project calls.
package lotus.domino;

import java.util.Vector;

/**
 * Declares access to one item: its values and text, its type codes, copying or removing it, and
 * reading or setting its flags.
 */
public interface Item extends Base {
    int NAMES = 1074;
    int NUMBERS = 768;
    int TEXT = 1280;
    boolean containsValue(Object value) throws NotesException;
    Item copyItemToDocument(Document target, String newName) throws NotesException;
    String getName() throws NotesException;
    String getText() throws NotesException;
    int getType() throws NotesException;
    String getValueString() throws NotesException;
    Vector getValues() throws NotesException;
    boolean isAuthors() throws NotesException;
    boolean isEncrypted() throws NotesException;
    boolean isNames() throws NotesException;
    boolean isProtected() throws NotesException;
    boolean isReaders() throws NotesException;
    boolean isSaveToDisk() throws NotesException;
    boolean isSigned() throws NotesException;
    boolean isSummary() throws NotesException;
    void remove() throws NotesException;
    void setAuthors(boolean b) throws NotesException;
    void setEncrypted(boolean b) throws NotesException;
    void setNames(boolean b) throws NotesException;
    void setProtected(boolean b) throws NotesException;
    void setReaders(boolean b) throws NotesException;
    void setSaveToDisk(boolean b) throws NotesException;
    void setSigned(boolean b) throws NotesException;
    void setSummary(boolean b) throws NotesException;
}
