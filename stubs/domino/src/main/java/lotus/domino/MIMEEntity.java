// Stand-in for the Domino server's Java API (lotus.domino): only the members the project calls.
package lotus.domino;

public interface MIMEEntity extends Base {
    MIMEEntity createChildEntity() throws NotesException;
    MIMEHeader createHeader(String name) throws NotesException;
    void setContentFromBytes(Stream stream, String contentType, int encoding) throws NotesException;
}
