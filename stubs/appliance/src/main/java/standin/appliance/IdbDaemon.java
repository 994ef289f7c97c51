/*
 * Stand-in for the appliance's idb daemon (idbd, unix socket /TWISTER/.tmp/idbd) that IdbClient
 * talks to. A request is one line of WvTcl-quoted words ending in "LEN n", followed by n payload bytes;
 * the reply is lines, the last one not starting with '-'. "createjob name priority compressed vault
 * encrypted password" keeps the job in the key tree under cfg/idb/jobs/<id> and answers
 * "OK {name id}".
 */
package standin.appliance;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;

final class IdbDaemon implements Listener.Handler
{
    private final KeyTree tree;

    IdbDaemon(KeyTree tree)
    {
        this.tree = tree;
    }

    public void serve(InputStream in, OutputStream out) throws IOException
    {
        BufferedInputStream bin = new BufferedInputStream(in);
        String line;
        while ((line = readLine(bin)) != null) {
            List<String> w = WvTcl.words(line);
            int n = w.size();
            if (n == 0)
                continue;
            if (n < 3 || !w.get(n - 2).equals("LEN")) {
                reply(out, "ERROR request without LEN");
                continue;
            }
            int len = Integer.parseInt(w.get(n - 1));
            if (bin.readNBytes(len).length < len)
                break;
            List<String> args = w.subList(0, n - 2);
            if (args.get(0).equals("createjob") && args.size() >= 6)
                reply(out, WvTcl.line("OK", WvTcl.line(args.get(1), createJob(args))));
            else
                reply(out, WvTcl.line("ERROR", "unknown request: " + args.get(0)));
        }
    }

    private String createJob(List<String> args)
    {
        String id = UUID.randomUUID().toString();
        String job = "cfg/idb/jobs/" + id + "/";
        synchronized (tree) {
            tree.set(job + "Job Name", args.get(1));
            tree.set(job + "Priority", args.get(2));
            tree.set(job + "Compressed", args.get(3));
            tree.set(job + "Zentatec Vault", args.get(4));
            tree.set(job + "Encrypted", args.get(5));
        }
        return id;
    }

    private static String readLine(InputStream in) throws IOException
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n') {
            if (c == -1)
                return b.size() == 0 ? null : b.toString();
            b.write(c);
        }
        return b.toString();
    }

    private static void reply(OutputStream out, String line) throws IOException
    {
        out.write((line + "\n").getBytes());
        out.flush();
    }
}
