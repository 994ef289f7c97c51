// Stand-in for the Domino server's Java API (lotus.domino): only the members the project calls.
package lotus.domino;

import java.util.Vector;

public interface Directory extends Base {
    DirectoryNavigator lookupAllNames(String arg0, Vector arg1) throws NotesException;
    DirectoryNavigator lookupNames(String arg0, Vector arg1, Vector arg2, boolean arg3) throws NotesException;
}
