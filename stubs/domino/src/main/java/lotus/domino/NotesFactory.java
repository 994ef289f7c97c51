// Stand-in for the Domino server's Java API (lotus.domino): only the members the project calls.
package lotus.domino;

public class NotesFactory {
    public static Session createSession() throws NotesException {
        throw new NotesException(4063, "Domino stand-in session not built yet");
    }

    public static Session createSessionWithFullAccess() throws NotesException {
        return createSession();
    }

    public static Session createSession(String host, String user, String password) throws NotesException {
        return createSession();
    }
}
