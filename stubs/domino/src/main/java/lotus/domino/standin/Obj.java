// Stand-in for the Domino server's Java API (lotus.domino): what every stand-in object shares.
package lotus.domino.standin;

import java.util.Vector;

/** recycle() frees nothing, since the stand-in holds nothing outside Java. */
abstract class Obj implements lotus.domino.Base {
    public void recycle() {
    }

    public void recycle(Vector objects) {
    }
}
