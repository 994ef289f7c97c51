// Stand-in for the Domino server's Java API (lotus.domino): only the members the project calls.
package lotus.domino;

import lotus.domino.standin.SessionImpl;

public class NotesFactory {
    /** The server's own session on this machine's data directory (see lotus.domino.standin.Store). */
    public static Session createSession() throws NotesException {
        return new SessionImpl(null);
    }

    public static Session createSessionWithFullAccess() throws NotesException {
        return new SessionImpl(null);
    }

    /** A session for a user, whose password is checked against the HTTPPassword of the user's Person document. */
    public static Session createSession(String host, String user, String password) throws NotesException {
        return SessionImpl.login(host, user, password);
    }
}
