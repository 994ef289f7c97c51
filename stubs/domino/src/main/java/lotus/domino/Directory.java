// Stand-in for the Domino server's Java API (lotus.domino): only the members the project calls.
package lotus.domino;

import java.util.Vector;

public interface Directory extends Base {
    DirectoryNavigator lookupAllNames(String viewName, Vector items) throws NotesException;
    DirectoryNavigator lookupNames(String viewName, Vector names, Vector items, boolean partial) throws NotesException;
}
