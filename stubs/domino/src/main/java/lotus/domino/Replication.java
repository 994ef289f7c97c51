// Stand-in for the Domino server's Java API (lotus.domino): only the members the project calls.
package lotus.domino;

public interface Replication extends Base {
    int clearHistory() throws NotesException;
    boolean isDisabled() throws NotesException;
    int save() throws NotesException;
    void setDisabled(boolean b) throws NotesException;
}
