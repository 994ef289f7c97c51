// Stand-in for the Domino server's Java API (lotus.domino): only the members the project calls.
package lotus.domino;

/** A thread whose run() calls runNotes(); the stand-in needs no per-thread set-up, so sinit/sterm do nothing. */
public class NotesThread extends Thread {
    public NotesThread() {
    }

    public static void sinitThread() {
    }

    public static void stermThread() {
    }

    public void runNotes() {
    }

    public void run() {
        sinitThread();
        try {
            runNotes();
        } finally {
            stermThread();
        }
    }
}
