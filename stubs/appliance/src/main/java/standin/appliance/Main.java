/*
 * Stand-in for the appliance's daemons, started together on one key tree: the UniConf daemon (TCP and
 * a unix socket), the remote-control server and the idb daemon.
 * java -cp appliance-standin-1.0-SNAPSHOT.jar standin.appliance.Main keyfile
 *      [-tcp port] [-unix path|none] [-rc port] [-idb path|none]
 * Defaults: UniConf on tcp:127.0.0.1:4111 and unix:/tmp/uniconfd-nitixblue, remote control on
 * 127.0.0.1:4242, idb on /TWISTER/.tmp/idbd. Tests start it in-process with start(...).
 */
package standin.appliance;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class Main implements AutoCloseable
{
    public static final String DEFAULT_UNIX = "/tmp/uniconfd-nitixblue";
    public static final String DEFAULT_IDB = "/TWISTER/.tmp/idbd";

    private final Listener uniconfTcp;
    private final Listener uniconfUnix;
    private final Listener remoteControl;
    private final Listener idb;

    /**
     * Starts all three on the tree loaded from keyFile. A port of 0 takes a free one; a null path
     * leaves that unix socket out.
     */
    public static Main start(Path keyFile, int uniconfPort, String uniconfPath, int remoteControlPort,
                             String idbPath) throws IOException
    {
        return new Main(KeyTree.load(keyFile), uniconfPort, uniconfPath, remoteControlPort, idbPath);
    }

    private Main(KeyTree tree, int uniconfPort, String uniconfPath, int remoteControlPort, String idbPath)
        throws IOException
    {
        UniConfDaemon uniconf = new UniConfDaemon(tree);
        uniconfTcp = Listener.tcp("uniconfd tcp", uniconfPort, uniconf);
        uniconfUnix = uniconfPath == null ? null : Listener.unix("uniconfd unix", Paths.get(uniconfPath), uniconf);
        remoteControl = Listener.tcp("remote control", remoteControlPort, new RemoteControlServer(tree));
        idb = idbPath == null ? null : Listener.unix("idbd", Paths.get(idbPath), new IdbDaemon(tree));
    }

    /** The UniConf daemon's TCP port. */
    public int getUniConfPort()
    {
        return uniconfTcp.getPort();
    }

    public int getRemoteControlPort()
    {
        return remoteControl.getPort();
    }

    public void close()
    {
        for (Listener l : new Listener[] {uniconfTcp, uniconfUnix, remoteControl, idb})
            if (l != null)
                l.close();
    }

    public static void main(String[] args) throws Exception
    {
        if (args.length < 1 || args.length % 2 != 1) {
            System.err.println("usage: standin.appliance.Main keyfile [-tcp port] [-unix path|none]"
                + " [-rc port] [-idb path|none]");
            System.exit(2);
        }
        int tcp = 4111, rc = 4242;
        String unix = DEFAULT_UNIX, idbPath = DEFAULT_IDB;
        for (int i = 1; i < args.length; i += 2) {
            String v = args[i + 1];
            switch (args[i]) {
            case "-tcp": tcp = Integer.parseInt(v); break;
            case "-unix": unix = v.equals("none") ? null : v; break;
            case "-rc": rc = Integer.parseInt(v); break;
            case "-idb": idbPath = v.equals("none") ? null : v; break;
            default:
                System.err.println("unknown option " + args[i]);
                System.exit(2);
            }
        }
        Main m = start(Paths.get(args[0]), tcp, unix, rc, idbPath);
        Runtime.getRuntime().addShutdownHook(new Thread(m::close));
        System.out.println("uniconfd: tcp:127.0.0.1:" + m.getUniConfPort()
            + (unix == null ? "" : " unix:" + unix) + "; remote control: 127.0.0.1:" + m.getRemoteControlPort()
            + (idbPath == null ? "" : "; idbd: " + idbPath));
        Thread.currentThread().join();
    }
}
