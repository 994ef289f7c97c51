// Stand-in for the Domino server's Java API (lotus.domino): only the members the project calls.
package lotus.domino;

public interface Name extends Base {
    String getCanonical() throws NotesException;
    String getCommon() throws NotesException;
    String getOrganization() throws NotesException;
}
