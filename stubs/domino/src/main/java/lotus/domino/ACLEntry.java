// Stand-in for the Domino server's Java API (lotus.domino): only the members the project calls.
package lotus.domino;

import java.util.Vector;

public interface ACLEntry extends Base {
    void enableRole(String arg0) throws NotesException;
    int getLevel() throws NotesException;
    String getName() throws NotesException;
    Vector getRoles() throws NotesException;
    boolean isAdminServer() throws NotesException;
    boolean isPerson() throws NotesException;
    void setAdminReaderAuthor(boolean arg0) throws NotesException;
    void setAdminServer(boolean arg0) throws NotesException;
    void setCanCreateDocuments(boolean arg0) throws NotesException;
    void setCanCreateLSOrJavaAgent(boolean arg0) throws NotesException;
    void setCanCreatePersonalAgent(boolean arg0) throws NotesException;
    void setCanCreatePersonalFolder(boolean arg0) throws NotesException;
    void setCanCreateSharedFolder(boolean arg0) throws NotesException;
    void setCanDeleteDocuments(boolean arg0) throws NotesException;
    void setCanReplicateOrCopyDocuments(boolean arg0) throws NotesException;
    void setGroup(boolean arg0) throws NotesException;
    void setLevel(int arg0) throws NotesException;
    void setPerson(boolean arg0) throws NotesException;
    void setPublicReader(boolean arg0) throws NotesException;
    void setPublicWriter(boolean arg0) throws NotesException;
    void setServer(boolean arg0) throws NotesException;
    void setUserType(int arg0) throws NotesException;
}
