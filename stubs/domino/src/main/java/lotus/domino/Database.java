// Stand-in for the Domino server's Java API (lotus.domino): only the members the project calls.
package lotus.domino;

import java.util.Vector;

public interface Database extends Base {
    Database createCopy(String server, String path) throws NotesException;
    Document createDocument() throws NotesException;
    Database createFromTemplate(String server, String path, boolean inherit) throws NotesException;
    NoteCollection createNoteCollection(boolean selectAll) throws NotesException;
    Database createReplica(String server, String path) throws NotesException;
    ACL getACL() throws NotesException;
    Agent getAgent(String name) throws NotesException;
    Vector getAgents() throws NotesException;
    DocumentCollection getAllDocuments() throws NotesException;
    int getCurrentAccessLevel() throws NotesException;
    String getDesignTemplateName() throws NotesException;
    Document getDocumentByID(String noteId) throws NotesException;
    Document getDocumentByUNID(String unid) throws NotesException;
    String getFileName() throws NotesException;
    String getFilePath() throws NotesException;
    Form getForm(String name) throws NotesException;
    DateTime getLastModified() throws NotesException;
    DocumentCollection getModifiedDocuments() throws NotesException;
    DocumentCollection getProfileDocCollection(String name) throws NotesException;
    Document getProfileDocument(String name, String key) throws NotesException;
    String getReplicaID() throws NotesException;
    Replication getReplicationInfo() throws NotesException;
    int getSizeQuota() throws NotesException;
    String getTemplateName() throws NotesException;
    String getTitle() throws NotesException;
    View getView(String name) throws NotesException;
    Vector getViews() throws NotesException;
    void grantAccess(String name, int level) throws NotesException;
    boolean isOpen() throws NotesException;
    boolean open() throws NotesException;
    void remove() throws NotesException;
    boolean replicate(String server) throws NotesException;
    DocumentCollection search(String formula) throws NotesException;
    DocumentCollection search(String formula, DateTime cutoff, int max) throws NotesException;
    void setSizeQuota(int quota) throws NotesException;
    double getSize() throws NotesException;
    void sign() throws NotesException;
    void setTitle(String title) throws NotesException;
}
