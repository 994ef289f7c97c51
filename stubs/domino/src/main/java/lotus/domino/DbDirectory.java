// Stand-in for the Domino server's Java API (lotus.domino): only the members the project calls.
package lotus.domino;

public interface DbDirectory extends Base {
    Database createDatabase(String arg0, boolean arg1) throws NotesException;
    Database getFirstDatabase(int arg0) throws NotesException;
    Database getNextDatabase() throws NotesException;
    Database openDatabase(String arg0) throws NotesException;
}
