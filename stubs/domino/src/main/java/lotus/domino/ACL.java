// Stand-in for the Domino server's Java API (lotus.domino): only the members the project calls.
package lotus.domino;

public interface ACL extends Base {
    int LEVEL_NOACCESS = 0;
    int LEVEL_DEPOSITOR = 1;
    int LEVEL_READER = 2;
    int LEVEL_AUTHOR = 3;
    int LEVEL_EDITOR = 4;
    int LEVEL_DESIGNER = 5;
    int LEVEL_MANAGER = 6;
    ACLEntry createACLEntry(String arg0, int arg1) throws NotesException;
    ACLEntry getEntry(String arg0) throws NotesException;
    ACLEntry getFirstEntry() throws NotesException;
    void addRole(String arg0) throws NotesException;
    void deleteRole(String arg0) throws NotesException;
    void renameRole(String arg0, String arg1) throws NotesException;
    ACLEntry getNextEntry() throws NotesException;
    void removeACLEntry(String arg0) throws NotesException;
    void save() throws NotesException;
}
