/*
 * Stand-in for the appliance's UniConf daemon (uniconfd): one command per line in WvTcl-quoted words,
 * served on a key tree. Replies: version -> OK n; noop, commit, refresh, restrict, quit -> OK;
 * get -> ONEVAL key value or FAIL; set, setv, del -> none; subt -> VAL lines relative to the key, then
 * OK; hchild -> CHILD key TRUE|FALSE; help -> TEXT lines, then OK. HELLO on connect, and
 * NOTICE key [value] to every client on every change of the tree.
 */
package standin.appliance;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.logging.Logger;

final class UniConfDaemon implements Listener.Handler
{
    private static final Logger logger = Logger.getLogger("standin.appliance.UniConfDaemon");

    static final String VERSION = "1";

    private static final String[] HELP = {
        "version", "noop", "get <key>", "set <key> <value>", "setv <key> <value> [<key> <value>...]",
        "del <key>", "subt <key> [0|1]", "hchild <key>", "commit", "refresh", "restrict <key>", "help", "quit"
    };

    private final KeyTree tree;

    UniConfDaemon(KeyTree tree)
    {
        this.tree = tree;
    }

    public void serve(InputStream in, OutputStream out) throws IOException
    {
        Writer w = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        KeyTree.Watcher watcher = (key, value) -> {
            try {
                if (value == null)
                    send(w, "NOTICE", key);
                else
                    send(w, "NOTICE", key, value);
            } catch (IOException e) {
                logger.fine("notice not delivered: " + e);
            }
        };
        tree.addWatcher(watcher);
        send(w, "HELLO", VERSION, "UniConf stand-in ready");
        try {
            List<String> cmd;
            while ((cmd = WvTcl.readCommand(r)) != null) {
                if (!cmd.isEmpty() && !command(w, cmd))
                    break;
            }
        } finally {
            tree.removeWatcher(watcher);
        }
    }

    /** Runs one command; false ends the connection. */
    private boolean command(Writer w, List<String> cmd) throws IOException
    {
        String verb = cmd.get(0).toLowerCase();
        String key = cmd.size() > 1 ? cmd.get(1) : "";
        switch (verb) {
        case "version":
            send(w, "OK", VERSION);
            break;
        case "noop":
        case "commit":
        case "refresh":
        case "restrict":
            send(w, "OK");
            break;
        case "quit":
            send(w, "OK");
            return false;
        case "get":
            String value = tree.get(key);
            if (value == null)
                send(w, "FAIL");
            else
                send(w, "ONEVAL", key, value);
            break;
        case "set":
            tree.set(key, cmd.size() > 2 ? cmd.get(2) : null);
            break;
        case "setv":
            for (int i = 1; i < cmd.size(); i += 2)
                tree.set(cmd.get(i), i + 1 < cmd.size() ? cmd.get(i + 1) : null);
            break;
        case "del":
            tree.del(key);
            break;
        case "subt":
            boolean recurse = cmd.size() > 2 && !cmd.get(2).equals("0");
            for (String[] kv : tree.subtree(key, recurse))
                send(w, "VAL", kv[0], kv[1]);
            send(w, "OK");
            break;
        case "hchild":
            send(w, "CHILD", key, tree.hasChildren(key) ? "TRUE" : "FALSE");
            break;
        case "help":
            for (String h : HELP)
                send(w, "TEXT", h);
            send(w, "OK");
            break;
        default:
            send(w, "FAIL", "unknown command: " + verb);
        }
        return true;
    }

    private static void send(Writer w, String... words) throws IOException
    {
        synchronized (w) {
            w.write(WvTcl.line(words) + "\n");
            w.flush();
        }
    }
}
