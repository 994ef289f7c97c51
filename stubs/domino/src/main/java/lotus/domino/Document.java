// Stand-in for the Domino server's Java API (lotus.domino): only the members the project calls.
package lotus.domino;

import java.util.Vector;

public interface Document extends Base {
    Item appendItemValue(String name, Object value) throws NotesException;
    boolean computeWithForm(boolean doDataTypes, boolean raiseError) throws NotesException;
    void copyAllItems(Document target, boolean replace) throws NotesException;
    Item copyItem(Item item, String newName) throws NotesException;
    Document copyToDatabase(Database target) throws NotesException;
    MIMEEntity createMIMEEntity() throws NotesException;
    RichTextItem createRichTextItem(String name) throws NotesException;
    EmbeddedObject getAttachment(String name) throws NotesException;
    Vector getColumnValues() throws NotesException;
    Item getFirstItem(String name) throws NotesException;
    Vector getItemValue(String name) throws NotesException;
    double getItemValueDouble(String name) throws NotesException;
    String getItemValueString(String name) throws NotesException;
    Vector getItems() throws NotesException;
    Vector getLockHolders() throws NotesException;
    String getNoteID() throws NotesException;
    View getParentView() throws NotesException;
    DocumentCollection getResponses() throws NotesException;
    String getUniversalID() throws NotesException;
    boolean hasItem(String name) throws NotesException;
    boolean isValid() throws NotesException;
    void makeResponse(Document parent) throws NotesException;
    void putInFolder(String folder) throws NotesException;
    boolean remove(boolean force) throws NotesException;
    void removeItem(String name) throws NotesException;
    boolean removePermanently(boolean force) throws NotesException;
    Item replaceItemValue(String name, Object value) throws NotesException;
    boolean save() throws NotesException;
    boolean save(boolean force) throws NotesException;
    boolean save(boolean force, boolean makeResponse) throws NotesException;
    boolean save(boolean force, boolean makeResponse, boolean markRead) throws NotesException;
    void send() throws NotesException;
    void setUniversalID(String unid) throws NotesException;
    void sign() throws NotesException;
}
