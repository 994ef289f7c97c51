// Stand-in for the Domino server's Java API (lotus.domino): only the members the project calls.
package lotus.domino;

public interface DbDirectory extends Base {
    Database createDatabase(String path, boolean open) throws NotesException;
    Database getFirstDatabase(int type) throws NotesException;
    Database getNextDatabase() throws NotesException;
    Database openDatabase(String path) throws NotesException;
}
