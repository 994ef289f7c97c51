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
    ACLEntry createACLEntry(String name, int level) throws NotesException;
    ACLEntry getEntry(String name) throws NotesException;
    ACLEntry getFirstEntry() throws NotesException;
    void addRole(String role) throws NotesException;
    void deleteRole(String role) throws NotesException;
    void renameRole(String oldName, String newName) throws NotesException;
    ACLEntry getNextEntry() throws NotesException;
    void removeACLEntry(String name) throws NotesException;
    void save() throws NotesException;
}
