// Stand-in for the Domino server's Java API (lotus.domino): only the members the project calls.
package lotus.domino;

import java.util.Vector;

public interface DirectoryNavigator extends Base {
    boolean findNextMatch() throws NotesException;
    boolean findNextName() throws NotesException;
    Vector getNthItemValue(int n) throws NotesException;
    boolean isMatchLocated() throws NotesException;
    boolean isNameLocated() throws NotesException;
}
