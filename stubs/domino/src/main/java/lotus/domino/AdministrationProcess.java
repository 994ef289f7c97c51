// Stand-in for the Domino server's Java API (lotus.domino): only the members the project calls.
package lotus.domino;

public interface AdministrationProcess extends Base {
    String deleteGroup(String arg0, boolean arg1) throws NotesException;
    String deleteUser(String arg0, boolean arg1, int arg2, String arg3) throws NotesException;
    String renameNotesUser(String arg0, String arg1, String arg2, String arg3, String arg4) throws NotesException;
    void setCertifierFile(String arg0) throws NotesException;
    void setCertifierPassword(String arg0) throws NotesException;
}
