// Stand-in for the Domino server's Java API (lotus.domino): only the members the project calls.
package lotus.domino;

public interface RichTextItem extends Item {
    void addNewLine(int arg0) throws NotesException;
    EmbeddedObject embedObject(int arg0, String arg1, String arg2, String arg3) throws NotesException;
    void appendDocLink(Database arg0, String arg1) throws NotesException;
    int appendText(String arg0) throws NotesException;
}
