// Stand-in for the Domino server's Java API (lotus.domino): only the members the project calls.
package lotus.domino;

public interface Agent extends Base {
    String getNotesURL() throws NotesException;
    Database getParent() throws NotesException;
    int run(String noteId) throws NotesException;
    void save() throws NotesException;
    void setEnabled(boolean enabled) throws NotesException;
    void setServerName(String server) throws NotesException;
}
