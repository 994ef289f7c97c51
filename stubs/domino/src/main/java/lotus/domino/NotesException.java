// Stand-in for the Domino server's Java API (lotus.domino): only the members the project calls.
package lotus.domino;

public class NotesException extends Exception {
    public int id;
    public String text = "";

    public NotesException() {
    }

    public NotesException(int id, String text) {
        super(text);
        this.id = id;
        this.text = text == null ? "" : text;
    }
}
