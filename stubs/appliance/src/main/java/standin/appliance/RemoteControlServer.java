/*
 * Stand-in for the appliance's remote-control server (127.0.0.1:4242) that
 * ZentatecRemoteControlClient talks to, working on the UniConf key tree: a HELLO greeting;
 * "auth user password" -> OK and HELLO, or ERROR; then "checkpw user password" and
 * "checkadminpw user password" -> OK AUTH_SUCCESS or ERROR AUTH_FAILURE, and "rename old new"
 * (moves the user's key in every cfg section and cfg/auth/users, and renames it in the cfg/groups
 * member lists) -> OK or ERROR. Passwords are the tree's cfg/users/user values, read in the
 * {OBFU} form the UniConf client stores; NOLOGIN never matches.
 */
package standin.appliance;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class RemoteControlServer implements Listener.Handler
{
    private final KeyTree tree;

    RemoteControlServer(KeyTree tree)
    {
        this.tree = tree;
    }

    public void serve(InputStream in, OutputStream o) throws IOException
    {
        BufferedReader r = new BufferedReader(new InputStreamReader(in));
        PrintWriter out = new PrintWriter(o, true);
        out.print("HELLO remote control stand-in\n");
        out.flush();
        boolean authorized = false;
        String line;
        while ((line = r.readLine()) != null) {
            String[] w = line.trim().split(" ", 3);
            String verb = w[0].toLowerCase();
            String reply;
            if (verb.isEmpty())
                continue;
            if (verb.equals("auth") && w.length == 3) {
                authorized = passwordMatches(w[1], w[2]);
                reply = authorized ? "OK\nHELLO " + w[1] : "ERROR not authorized";
            } else if (!authorized) {
                reply = "ERROR not authorized";
            } else if ((verb.equals("checkpw") || verb.equals("checkadminpw")) && w.length == 3) {
                boolean ok = passwordMatches(w[1], w[2])
                    && (verb.equals("checkpw") || tree.get("cfg/Admins/" + w[1]) != null);
                reply = ok ? "OK AUTH_SUCCESS" : "ERROR AUTH_FAILURE";
            } else if (verb.equals("rename") && w.length == 3) {
                reply = rename(w[1], w[2]);
            } else {
                reply = "ERROR unknown command: " + line.trim().split(" ")[0];
            }
            out.print(reply + "\n");
            out.flush();
        }
    }

    private boolean passwordMatches(String user, String password)
    {
        String stored = tree.get("cfg/users/" + user);
        if (stored == null || stored.equals("NOLOGIN"))
            return false;
        if (stored.startsWith("{OBFU}")) {
            try {
                stored = new String(Base64.getDecoder().decode(stored.substring(6)));
            } catch (IllegalArgumentException e) {
                return false;
            }
            int nul = stored.indexOf('\0');
            if (nul >= 0)
                stored = stored.substring(0, nul);
        }
        return stored.equals(password);
    }

    private String rename(String from, String to)
    {
        synchronized (tree) {
            if (tree.get("cfg/users/" + from) == null)
                return "ERROR no such user: " + from;
            if (tree.get("cfg/users/" + to) != null)
                return "ERROR user exists: " + to;
            List<String> prefixes = new ArrayList<>(List.of("cfg/auth/users"));
            for (String[] section : tree.subtree("cfg", false))
                prefixes.add("cfg/" + section[0]);
            for (String prefix : prefixes) {
                String value = tree.get(prefix + "/" + from);
                if (value == null)
                    continue;
                tree.set(prefix + "/" + to, value);
                for (String[] kv : tree.subtree(prefix + "/" + from, true))
                    tree.set(prefix + "/" + to + "/" + kv[0], kv[1]);
                tree.del(prefix + "/" + from);
            }
            for (String[] group : tree.subtree("cfg/groups", false))
                tree.set("cfg/groups/" + group[0], group[1].replaceAll("(?i)(?<!\\S)" + Pattern.quote(from) + "(?!\\S)",
                    Matcher.quoteReplacement(to)));
        }
        return "OK";
    }
}
