// Stand-in for the Domino server's Java API (lotus.domino): only the members the project calls.
package lotus.domino;

import java.util.Date;

public interface DateTime extends Base {
    void adjustYear(int n) throws NotesException;
    void setAnyDate() throws NotesException;
    void setAnyTime() throws NotesException;
    void setNow() throws NotesException;
    Date toJavaDate() throws NotesException;
}
