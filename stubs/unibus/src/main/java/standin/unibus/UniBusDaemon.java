/*
 * Replacement of the appliance's UniBus daemon, the message bus that 002_cadk's add-ons connect
 * to: TLS with client certificates (KeyMaterial), the EXTERNAL authentication, the D-Bus framing of
 * com.ibm.lf.cadk.unibus (whose message classes it reads and writes with), the bus methods Hello,
 * RequestName and AddMatch, calls, replies and errors routed by bus name, and signals to every
 * connection with a matching rule. The core services behind it are CoreServices.
 * Start: java -cp ... standin.unibus.UniBusDaemon <port> <workspace> [addon...]
 * Commands on stdin: widget <widget> [key=value...] | validate <addon> <validator> <field> <value>
 *                    | language <code> | quit
 */
package standin.unibus;

import com.ibm.lf.cadk.unibus.InErrorMessage;
import com.ibm.lf.cadk.unibus.InMethodCallMessage;
import com.ibm.lf.cadk.unibus.InMethodReturnMessage;
import com.ibm.lf.cadk.unibus.InSignalMessage;
import com.ibm.lf.cadk.unibus.IncomingMessage;
import com.ibm.lf.cadk.unibus.OutErrorMessage;
import com.ibm.lf.cadk.unibus.OutMethodCallMessage;
import com.ibm.lf.cadk.unibus.OutMethodReturnMessage;
import com.ibm.lf.cadk.unibus.OutSignalMessage;
import com.ibm.lf.cadk.unibus.OutgoingMessage;
import com.ibm.lf.cadk.unibus.UInt32;
import com.ibm.lf.cadk.core.RequestNameParams;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLServerSocket;

public final class UniBusDaemon {

    static final String BUS = "org.freedesktop.DBus";

    private final KeyMaterial keys;
    private final SSLServerSocket server;
    /** Unique (":1.n") and requested names, each with the connection that owns it. */
    private final Map<String, Connection> names = new ConcurrentHashMap<String, Connection>();
    private final List<Connection> connections = new CopyOnWriteArrayList<Connection>();
    /** Calls the core services made to add-ons, by serial, waiting for their reply. */
    private final Map<Long, CompletableFuture<IncomingMessage>> pending = new ConcurrentHashMap<Long, CompletableFuture<IncomingMessage>>();
    private final AtomicLong serial = new AtomicLong();
    private final AtomicInteger unique = new AtomicInteger();
    private final String guid = UUID.randomUUID().toString().replace("-", "");
    final CoreServices services = new CoreServices(this);

    /** Listens on 127.0.0.1:port (0: a free port); makes the key material and each add-on's keys. */
    public UniBusDaemon(int port, File workspace, String... addons) throws Exception {
        keys = new KeyMaterial(workspace);
        for (String addon : addons) {
            keys.addonKeys(addon);
        }
        server = (SSLServerSocket) keys.serverSocketFactory().createServerSocket();
        server.setNeedClientAuth(true);
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread t = new Thread(this::accept, "unibus-accept");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public CoreServices getServices() {
        return services;
    }

    /** Closes the listener and every connection. */
    public void stop() {
        try {
            server.close();
        } catch (IOException e) {
            // already closed
        }
        for (Connection c : connections) {
            c.close();
        }
    }

    /** True while a connection owns the name. */
    public boolean isOwned(String name) {
        return names.containsKey(name);
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Thread t = new Thread(new Connection(server.accept()), "unibus-connection");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // the listener closed
            }
        }
    }

    private final class Connection implements Runnable {
        final Socket socket;
        final String name = ":1." + unique.incrementAndGet();
        final List<Map<String, String>> rules = new CopyOnWriteArrayList<Map<String, String>>();
        private OutputStream out;

        Connection(Socket socket) {
            this.socket = socket;
        }

        public void run() {
            try {
                InputStream in = new BufferedInputStream(socket.getInputStream());
                out = socket.getOutputStream();
                if (!authenticate(in)) {
                    return;
                }
                connections.add(this);
                names.put(name, this);
                byte[] frame;
                while ((frame = readFrame(in)) != null) {
                    dispatch(this, frame);
                }
            } catch (Exception e) {
                // the add-on went away or sent what is no message; its connection ends
            } finally {
                close();
            }
        }

        /** NUL, AUTH EXTERNAL <hex uid> -> OK <guid>, then BEGIN. TLS already checked the certificate. */
        private boolean authenticate(InputStream in) throws IOException {
            // Any identity after AUTH EXTERNAL is accepted here without a check, whereas a D-Bus
            // bus daemon rejects EXTERNAL when the claimed uid does not match the connection's
            // credentials.
            if (in.read() != 0) {
                return false;
            }
            if (!readLine(in).startsWith("AUTH EXTERNAL ")) {
                write("REJECTED EXTERNAL\r\n".getBytes(StandardCharsets.US_ASCII));
                return false;
            }
            write(("OK " + guid + "\r\n").getBytes(StandardCharsets.US_ASCII));
            return readLine(in).startsWith("BEGIN");
        }

        synchronized void write(byte[] bytes) throws IOException {
            out.write(bytes);
            out.flush();
        }

        void send(byte[] bytes) {
            try {
                write(bytes);
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            connections.remove(this);
            // Names are dropped here without any signal, whereas a D-Bus bus daemon broadcasts
            // NameOwnerChanged and sends NameLost when a connection's names are released.
            names.values().removeIf(c -> c == this);
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }

        boolean matches(String type, String iface, String member, String path, String sender) {
            for (Map<String, String> rule : rules) {
                if (is(rule, "type", type) && is(rule, "interface", iface) && is(rule, "member", member)
                        && is(rule, "path", path) && is(rule, "sender", sender)) {
                    return true;
                }
            }
            return false;
        }

        private boolean is(Map<String, String> rule, String key, String value) {
            return !rule.containsKey(key) || rule.get(key).equals(value);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) {
                throw new EOFException();
            }
            sb.append((char) c);
        }
        return sb.toString().trim();
    }

    /** One whole message: the fixed header, its fields, the padding to 8 and the body. */
    private static byte[] readFrame(InputStream in) throws IOException {
        byte[] head = in.readNBytes(16);
        if (head.length == 0) {
            return null;
        }
        // Only little-endian ('l') messages are read here; the D-Bus wire format also allows
        // big-endian ('B') messages, which this stub takes as the end of the connection.
        if (head.length < 16 || head[0] != 'l') {
            throw new EOFException("no message");
        }
        ByteBuffer b = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
        int rest = bodyStart(b.getInt(12)) - 16 + b.getInt(4);
        byte[] frame = Arrays.copyOf(head, 16 + rest);
        if (in.readNBytes(frame, 16, rest) < rest) {
            throw new EOFException("short message");
        }
        return frame;
    }

    private static int bodyStart(int fieldsLength) {
        return (16 + fieldsLength + 7) & ~7;
    }

    private void dispatch(Connection from, byte[] frame) throws Exception {
        IncomingMessage msg = IncomingMessage.createMessage(new ByteArrayInputStream(frame));
        String dest = msg.getDestination();
        boolean noReply = (frame[2] & 1) != 0;
        if (msg instanceof InSignalMessage) {
            InSignalMessage s = (InSignalMessage) msg;
            byte[] bytes = forward(frame, msg, from.name);
            for (Connection c : connections) {
                if (c.matches("signal", s.getInterface(), s.getMember(), s.getPath().toString(), from.name)) {
                    c.send(bytes);
                }
            }
            services.signal(s);
            return;
        }
        if (msg instanceof InMethodCallMessage) {
            InMethodCallMessage call = (InMethodCallMessage) msg;
            if (BUS.equals(dest)) {
                bus(from, call);
                return;
            }
            if (dest != null && dest.startsWith(CoreServices.PREFIX)) {
                services.call(from.name, call, noReply);
                return;
            }
        }
        Connection to = dest == null ? null : names.get(dest);
        if (to != null) {
            to.send(forward(frame, msg, from.name));
        } else if (msg instanceof InMethodCallMessage) {
            if (!noReply) {
                error(from.name, msg, BUS, "org.freedesktop.DBus.Error.ServiceUnknown", "The name " + dest + " is not owned");
            }
        } else {
            UInt32 replySerial = msg instanceof InErrorMessage ? ((InErrorMessage) msg).getReplySerial()
                    : ((InMethodReturnMessage) msg).getReplySerial();
            CompletableFuture<IncomingMessage> waiting = pending.remove(replySerial.longValue());
            if (waiting != null) {
                waiting.complete(msg);
            }
        }
    }

    private void bus(Connection from, InMethodCallMessage call) throws Exception {
        String member = call.getMember();
        // Hello is answered every time here, whereas a D-Bus bus daemon answers a second Hello on
        // the same connection with an error.
        if ("Hello".equals(member)) {
            reply(from.name, call, BUS, from.name);
        } else if ("RequestName".equals(member)) {
            String name = ((RequestNameParams) call.getBody(new RequestNameParams())).getName();
            Connection owner = names.putIfAbsent(name, from);
            // 1: primary owner, 3: another connection owns it
            reply(from.name, call, BUS, new UInt32(owner == null || owner == from ? 1 : 3));
        } else if ("AddMatch".equals(member)) {
            Map<String, String> rule = new HashMap<String, String>();
            // Splitting on every comma breaks quoted values that contain commas, which D-Bus match
            // rules allow. Keys other than type, interface, member, path and sender, such as arg0
            // or destination, are stored but never tested by matches, so they filter nothing here,
            // unlike in a D-Bus bus daemon.
            for (String part : ((String) call.getBody(new String())).split(",")) {
                String[] kv = part.split("=", 2);
                if (kv.length == 2) {
                    rule.put(kv[0].trim(), kv[1].trim().replaceAll("^'|'$", ""));
                }
            }
            from.rules.add(rule);
            reply(from.name, call, BUS, null);
        } else {
            // Bus methods other than Hello, RequestName and AddMatch, such as ReleaseName,
            // GetNameOwner, ListNames or RemoveMatch, get UnknownMethod here, whereas a D-Bus bus
            // daemon implements them.
            error(from.name, call, BUS, "org.freedesktop.DBus.Error.UnknownMethod", "No method " + member);
        }
    }

    void reply(String to, IncomingMessage call, String sender, Serializable body) throws Exception {
        OutMethodReturnMessage m = new OutMethodReturnMessage(to, call.getSerialNumber(), body);
        m.setSender(sender);
        send(to, m);
    }

    void error(String to, IncomingMessage call, String sender, String errorName, String text) throws Exception {
        OutErrorMessage m = new OutErrorMessage(to, call.getSerialNumber(), errorName, text);
        m.setSender(sender);
        send(to, m);
    }

    private void send(String to, OutgoingMessage m) throws Exception {
        Connection c = names.get(to);
        if (c != null) {
            c.send(bytes(m));
        }
    }

    private byte[] bytes(OutgoingMessage m) throws Exception {
        m.setSerialNumber(new UInt32(serial.incrementAndGet()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.serialize(out);
        return out.toByteArray();
    }

    /** A core service's signal, to every connection with a matching rule. */
    void signal(String path, String iface, String member, Serializable body, String sender) throws Exception {
        OutSignalMessage m = new OutSignalMessage(path, iface, member, body);
        m.setSender(sender);
        byte[] bytes = bytes(m);
        for (Connection c : connections) {
            if (c.matches("signal", iface, member, path, sender)) {
                c.send(bytes);
            }
        }
    }

    /** A core service's call to an add-on; its reply (or error), or an exception after 10 s. */
    IncomingMessage call(String sender, String dest, String path, String iface, String member,
            Serializable body, String language, String context) throws Exception {
        Connection c = names.get(dest);
        if (c == null) {
            throw new IOException("No add-on owns " + dest);
        }
        OutMethodCallMessage m = new OutMethodCallMessage(dest, path, iface, member, body, false);
        m.setSender(sender);
        if (language != null) {
            m.setLanguage(language);
        }
        if (context != null) {
            m.setContext(context);
        }
        CompletableFuture<IncomingMessage> reply = new CompletableFuture<IncomingMessage>();
        byte[] bytes = bytes(m);
        pending.put(m.getSerialNumber().longValue(), reply);
        c.send(bytes);
        try {
            return reply.get(10, TimeUnit.SECONDS);
        } finally {
            pending.remove(m.getSerialNumber().longValue());
        }
    }

    /** The message with the sender's unique name added to its header fields; serial and body unchanged. */
    private static byte[] forward(byte[] frame, IncomingMessage msg, String sender) {
        List<Object[]> fields = new ArrayList<Object[]>();
        if (msg instanceof InMethodCallMessage) {
            InMethodCallMessage m = (InMethodCallMessage) msg;
            field(fields, 1, 'o', m.getPath() == null ? null : m.getPath().toString());
            field(fields, 2, 's', m.getInterface());
            field(fields, 3, 's', m.getMember());
        } else if (msg instanceof InSignalMessage) {
            InSignalMessage m = (InSignalMessage) msg;
            field(fields, 1, 'o', m.getPath() == null ? null : m.getPath().toString());
            field(fields, 2, 's', m.getInterface());
            field(fields, 3, 's', m.getMember());
        } else if (msg instanceof InErrorMessage) {
            field(fields, 4, 's', ((InErrorMessage) msg).getErrorName());
            field(fields, 5, 'u', ((InErrorMessage) msg).getReplySerial());
        } else {
            field(fields, 5, 'u', ((InMethodReturnMessage) msg).getReplySerial());
        }
        field(fields, 6, 's', msg.getDestination());
        field(fields, 7, 's', sender);
        field(fields, 8, 'g', msg.getSignature() == null ? null : msg.getSignature().toString());
        field(fields, 96, 's', msg.getContextId());
        field(fields, 97, 's', msg.getLanguage());

        ByteBuffer b = ByteBuffer.allocate(frame.length + 1024).order(ByteOrder.LITTLE_ENDIAN);
        b.put(frame, 0, 12);
        b.putInt(0);
        for (Object[] f : fields) {
            pad(b, 8);
            b.put(((Integer) f[0]).byteValue()).put((byte) 1).put((byte) (char) (Character) f[1]).put((byte) 0);
            if ((Character) f[1] == 'u') {
                pad(b, 4);
                b.putInt(((UInt32) f[2]).intValue());
            } else if ((Character) f[1] == 'g') {
                byte[] s = ((String) f[2]).getBytes(StandardCharsets.UTF_8);
                b.put((byte) s.length).put(s).put((byte) 0);
            } else {
                byte[] s = ((String) f[2]).getBytes(StandardCharsets.UTF_8);
                pad(b, 4);
                b.putInt(s.length).put(s).put((byte) 0);
            }
        }
        b.putInt(12, b.position() - 16);
        pad(b, 8);
        int bodyStart = bodyStart(ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN).getInt(12));
        byte[] out = Arrays.copyOf(b.array(), b.position() + frame.length - bodyStart);
        System.arraycopy(frame, bodyStart, out, b.position(), frame.length - bodyStart);
        return out;
    }

    private static void field(List<Object[]> fields, int code, char type, Object value) {
        if (value != null) {
            fields.add(new Object[] { code, type, value });
        }
    }

    private static void pad(ByteBuffer b, int to) {
        while (b.position() % to != 0) {
            b.put((byte) 0);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: UniBusDaemon <port> <workspace> [addon...]");
            System.exit(2);
        }
        UniBusDaemon daemon = new UniBusDaemon(Integer.parseInt(args[0]), new File(args[1]),
                Arrays.copyOfRange(args, 2, args.length));
        System.out.println("UniBus replacement listening on 127.0.0.1:" + daemon.getPort() + ", workspace " + args[1]);
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = stdin.readLine()) != null) {
            String[] w = line.trim().split("\\s+");
            try {
                if (w[0].equals("quit")) {
                    break;
                } else if (w[0].equals("widget") && w.length > 1) {
                    System.out.println("widget " + w[1] + " answered: "
                            + daemon.services.widgetRequest(w[1], Arrays.copyOfRange(w, 2, w.length)));
                } else if (w[0].equals("validate") && w.length == 5) {
                    System.out.println("validator " + w[2] + " answered: " + daemon.services.validate(w[1], w[2], w[3], w[4]));
                } else if (w[0].equals("language") && w.length == 2) {
                    daemon.services.setDefaultLanguage(w[1]);
                } else if (w[0].length() > 0) {
                    System.out.println("commands: widget <widget> [key=value...] | validate <addon> <validator> <field> <value> | language <code> | quit");
                }
            } catch (Exception e) {
                System.out.println(w[0] + " failed: " + e);
            }
        }
        if (line == null) {
            Thread.currentThread().join();
        }
        daemon.stop();
    }
}
