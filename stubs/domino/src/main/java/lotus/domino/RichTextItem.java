// Stand-in for the Domino server's Java API (lotus.domino): only the members the project calls.
package lotus.domino;

public interface RichTextItem extends Item {
    void addNewLine(int count) throws NotesException;
    EmbeddedObject embedObject(int type, String className, String source, String name) throws NotesException;
    void appendDocLink(Database db, String comment) throws NotesException;
    int appendText(String text) throws NotesException;
}
