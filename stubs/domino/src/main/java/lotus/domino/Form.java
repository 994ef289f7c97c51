// Stand-in for the Domino server's Java API (lotus.domino): only the members the project calls.
package lotus.domino;

public interface Form extends Base {
    String getNotesURL() throws NotesException;
}
