// Stand-in for the Domino server's Java API (lotus.domino): only the members the project calls.
package lotus.domino;

public interface AdministrationProcess extends Base {
    String deleteGroup(String group, boolean immediate) throws NotesException;
    String deleteUser(String user, boolean immediate, int mailFileAction, String denyGroup) throws NotesException;
    String renameNotesUser(String user, String lastName, String firstName, String middleInitial, String orgUnit) throws NotesException;
    void setCertifierFile(String f) throws NotesException;
    void setCertifierPassword(String p) throws NotesException;
}
