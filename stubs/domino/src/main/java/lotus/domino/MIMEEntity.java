// Stand-in for the Domino server's Java API (lotus.domino): only the members the project calls.
package lotus.domino;

public interface MIMEEntity extends Base {
    MIMEEntity createChildEntity() throws NotesException;
    MIMEHeader createHeader(String arg0) throws NotesException;
    void setContentFromBytes(Stream arg0, String arg1, int arg2) throws NotesException;
}
