// Stand-in for the Domino server's network side: a listener on the NRPC port that
// com.zentatec.domino.DominoPortWaiter probes (it only accepts and closes; the stand-in speaks no
// NRPC), and the server's SMTP port and the appliance's mail port 25 receiving with GreenMail. Each
// recipient's copy of a received message is stored as one file, <n>.eml, in arrival order (numbered
// on from the files there) in standin-smtp/ under the data directory (notes.ini Directory=, default
// /local/notesdata; notes.ini from -Ddomino.notesini or $DOMINO_NOTESINI).
//
//   java -cp "stubs/domino/target/domino-standin-1.0-SNAPSHOT.jar:stubs/domino/target/lib/*" \
//        standin.host.DominoHostListener [-nrpc <port>] [-smtp <port>] [-mail <directory>]
//
// -nrpc defaults to Addon properties' DominoPortWaiter.dominoNRPCPort (as the connector reads them:
// /sandbox-tools then the working directory), else 1352; -smtp defaults to 26, the connector's
// default Domino SMTP port. NRPC listens on the address InetAddress.getLocalHost() gives (the one
// the probe connects to), SMTP on 127.0.0.1 (where the project's mailers send). Runs until killed.
package standin.host;

import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

public class DominoHostListener {
    private static final Logger logger = Logger.getLogger("standin.host.DominoHostListener");

    public static void main(String[] args) throws Exception {
        int nrpcPort = Integer.parseInt(addonProperties().getProperty("DominoPortWaiter.dominoNRPCPort", "1352").trim());
        int smtpPort = 26;
        File mailDir = new File(dataDirectory(), "standin-smtp");
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("-nrpc")) nrpcPort = Integer.parseInt(args[i + 1]);
            else if (args[i].equals("-smtp")) smtpPort = Integer.parseInt(args[i + 1]);
            else if (args[i].equals("-mail")) mailDir = new File(args[i + 1]);
            else throw new IllegalArgumentException("usage: DominoHostListener [-nrpc <port>] [-smtp <port>] [-mail <directory>]");
        }
        mailDir.mkdirs();
        String[] existing = mailDir.list();
        int numbered = existing == null ? 0 : existing.length;

        final ServerSocket nrpc = new ServerSocket();
        nrpc.setReuseAddress(true);
        nrpc.bind(new InetSocketAddress(InetAddress.getLocalHost(), nrpcPort));
        Thread acceptor = new Thread("NRPC") {
            public void run() {
                while (true) {
                    try (Socket s = nrpc.accept()) {
                        logger.fine("NRPC connection from " + s.getRemoteSocketAddress());
                    } catch (IOException e) {
                        logger.warning("NRPC accept: " + e);
                        return;
                    }
                }
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();

        // the Domino server's SMTP port and the appliance's mail port 25, which the programs' own mail uses
        List<GreenMail> servers = new ArrayList<>();
        for (int port : smtpPort == 25 ? new int[] { 25 } : new int[] { smtpPort, 25 }) {
            GreenMail smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
            smtp.start();
            servers.add(smtp);
        }
        System.out.println("DominoHostListener: NRPC on " + nrpc.getLocalSocketAddress() + ", SMTP on 127.0.0.1:" + smtpPort
                + " and 127.0.0.1:25, mail stored in " + mailDir);

        // each recipient's copy once, in arrival order (GreenMail keeps a copy in each recipient's mailbox)
        Set<StoredMessage> stored = Collections.newSetFromMap(new IdentityHashMap<>());
        while (true) {
            Thread.sleep(500);
            List<StoredMessage> received = new ArrayList<>();
            for (GreenMail smtp : servers) {
                for (StoredMessage m : smtp.getManagers().getImapHostManager().getAllMessages()) {
                    if (stored.add(m)) received.add(m);
                }
            }
            received.sort(Comparator.comparing(StoredMessage::getReceivedDate));
            for (StoredMessage m : received) {
                File f = new File(mailDir, (++numbered) + ".eml");
                try (OutputStream out = new FileOutputStream(f)) {
                    m.getMimeMessage().writeTo(out);
                }
                logger.info("SMTP: stored " + f);
            }
        }
    }

    /** notes.ini Directory=, else /local/notesdata; notes.ini as the Java stand-in finds it. */
    static File dataDirectory() {
        String ini = System.getProperty("domino.notesini", System.getenv("DOMINO_NOTESINI"));
        if (ini == null || ini.isEmpty()) ini = "/local/notesdata/notes.ini";
        try {
            for (String line : Files.readAllLines(new File(ini).toPath(), StandardCharsets.ISO_8859_1)) {
                int eq = line.indexOf('=');
                if (eq > 0 && line.substring(0, eq).trim().equalsIgnoreCase("Directory") && !line.substring(eq + 1).trim().isEmpty())
                    return new File(line.substring(eq + 1).trim());
            }
        } catch (IOException e) {
            // no notes.ini: the default directory
        }
        return new File("/local/notesdata");
    }

    /** Addon.properties then the other Addon*.properties, from /sandbox-tools, then the working directory. */
    static Properties addonProperties() throws IOException {
        Properties p = new Properties();
        for (String dir : new String[] { "/sandbox-tools", "." }) {
            File[] files = new File(dir).listFiles((d, name) -> name.startsWith("Addon") && name.endsWith(".properties"));
            if (files == null) continue;
            Arrays.sort(files, (a, b) -> a.getName().equals("Addon.properties") ? -1
                    : b.getName().equals("Addon.properties") ? 1 : a.compareTo(b));
            for (File f : files) {
                try (InputStream in = new FileInputStream(f)) {
                    p.load(in);
                }
            }
        }
        return p;
    }
}
