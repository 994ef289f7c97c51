// Stand-in for the Domino server's Java API (lotus.domino): only the members the project calls.
package lotus.domino;

import java.util.Vector;

public interface Database extends Base {
    Database createCopy(String arg0, String arg1) throws NotesException;
    Document createDocument() throws NotesException;
    Database createFromTemplate(String arg0, String arg1, boolean arg2) throws NotesException;
    NoteCollection createNoteCollection(boolean arg0) throws NotesException;
    Database createReplica(String arg0, String arg1) throws NotesException;
    ACL getACL() throws NotesException;
    Agent getAgent(String arg0) throws NotesException;
    Vector getAgents() throws NotesException;
    DocumentCollection getAllDocuments() throws NotesException;
    int getCurrentAccessLevel() throws NotesException;
    String getDesignTemplateName() throws NotesException;
    Document getDocumentByID(String arg0) throws NotesException;
    Document getDocumentByUNID(String arg0) throws NotesException;
    String getFileName() throws NotesException;
    String getFilePath() throws NotesException;
    Form getForm(String arg0) throws NotesException;
    DateTime getLastModified() throws NotesException;
    DocumentCollection getModifiedDocuments() throws NotesException;
    DocumentCollection getProfileDocCollection(String arg0) throws NotesException;
    Document getProfileDocument(String arg0, String arg1) throws NotesException;
    String getReplicaID() throws NotesException;
    Replication getReplicationInfo() throws NotesException;
    int getSizeQuota() throws NotesException;
    String getTemplateName() throws NotesException;
    String getTitle() throws NotesException;
    View getView(String arg0) throws NotesException;
    Vector getViews() throws NotesException;
    void grantAccess(String arg0, int arg1) throws NotesException;
    boolean isOpen() throws NotesException;
    boolean open() throws NotesException;
    void remove() throws NotesException;
    boolean replicate(String arg0) throws NotesException;
    DocumentCollection search(String arg0) throws NotesException;
    DocumentCollection search(String arg0, DateTime arg1, int arg2) throws NotesException;
    void setSizeQuota(int arg0) throws NotesException;
    double getSize() throws NotesException;
    void sign() throws NotesException;
    void setTitle(String arg0) throws NotesException;
}
