// Stand-in for the Domino server's Java API (lotus.domino): only the members the project calls.
package lotus.domino;

import java.util.Vector;

public interface Document extends Base {
    Item appendItemValue(String arg0, Object arg1) throws NotesException;
    boolean computeWithForm(boolean arg0, boolean arg1) throws NotesException;
    void copyAllItems(Document arg0, boolean arg1) throws NotesException;
    Item copyItem(Item arg0, String arg1) throws NotesException;
    Document copyToDatabase(Database arg0) throws NotesException;
    MIMEEntity createMIMEEntity() throws NotesException;
    RichTextItem createRichTextItem(String arg0) throws NotesException;
    EmbeddedObject getAttachment(String arg0) throws NotesException;
    Vector getColumnValues() throws NotesException;
    Item getFirstItem(String arg0) throws NotesException;
    Vector getItemValue(String arg0) throws NotesException;
    double getItemValueDouble(String arg0) throws NotesException;
    String getItemValueString(String arg0) throws NotesException;
    Vector getItems() throws NotesException;
    Vector getLockHolders() throws NotesException;
    String getNoteID() throws NotesException;
    View getParentView() throws NotesException;
    DocumentCollection getResponses() throws NotesException;
    String getUniversalID() throws NotesException;
    boolean hasItem(String arg0) throws NotesException;
    boolean isValid() throws NotesException;
    void makeResponse(Document arg0) throws NotesException;
    void putInFolder(String arg0) throws NotesException;
    boolean remove(boolean arg0) throws NotesException;
    void removeItem(String arg0) throws NotesException;
    boolean removePermanently(boolean arg0) throws NotesException;
    Item replaceItemValue(String arg0, Object arg1) throws NotesException;
    boolean save() throws NotesException;
    boolean save(boolean arg0) throws NotesException;
    boolean save(boolean arg0, boolean arg1) throws NotesException;
    boolean save(boolean arg0, boolean arg1, boolean arg2) throws NotesException;
    void send() throws NotesException;
    void setUniversalID(String arg0) throws NotesException;
    void sign() throws NotesException;
}
