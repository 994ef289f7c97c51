// Stand-in for the Domino server's Java API (lotus.domino): only the members the project calls.
package lotus.domino;

import java.util.Vector;

public interface ACLEntry extends Base {
    void enableRole(String role) throws NotesException;
    int getLevel() throws NotesException;
    String getName() throws NotesException;
    Vector getRoles() throws NotesException;
    boolean isAdminServer() throws NotesException;
    boolean isPerson() throws NotesException;
    void setAdminReaderAuthor(boolean b) throws NotesException;
    void setAdminServer(boolean b) throws NotesException;
    void setCanCreateDocuments(boolean b) throws NotesException;
    void setCanCreateLSOrJavaAgent(boolean b) throws NotesException;
    void setCanCreatePersonalAgent(boolean b) throws NotesException;
    void setCanCreatePersonalFolder(boolean b) throws NotesException;
    void setCanCreateSharedFolder(boolean b) throws NotesException;
    void setCanDeleteDocuments(boolean b) throws NotesException;
    void setCanReplicateOrCopyDocuments(boolean b) throws NotesException;
    void setGroup(boolean b) throws NotesException;
    void setLevel(int level) throws NotesException;
    void setPerson(boolean b) throws NotesException;
    void setPublicReader(boolean b) throws NotesException;
    void setPublicWriter(boolean b) throws NotesException;
    void setServer(boolean b) throws NotesException;
    void setUserType(int type) throws NotesException;
}
