// Stand-in for the Domino server's Java API (lotus.domino): only the members the project calls.
package lotus.domino;

public interface MIMEHeader extends Base {
    boolean setHeaderVal(String value) throws NotesException;
}
