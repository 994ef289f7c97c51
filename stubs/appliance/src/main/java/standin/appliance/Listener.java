/*
 * Stand-in part of the appliance's daemons: accepts connections on a TCP port of 127.0.0.1 or on a
 * unix domain socket and serves each in its own thread.
 */
package standin.appliance;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

final class Listener implements Closeable
{
    private static final Logger logger = Logger.getLogger("standin.appliance.Listener");

    interface Handler
    {
        void serve(InputStream in, OutputStream out) throws IOException;
    }

    private final Closeable server;
    private final Set<Closeable> open = ConcurrentHashMap.newKeySet();
    private final int port;
    private final Path path;

    /** TCP on 127.0.0.1; port 0 takes a free one. */
    static Listener tcp(String name, int port, Handler handler) throws IOException
    {
        ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Listener l = new Listener(ss, ss.getLocalPort(), null);
        l.loop(name, () -> {
            Socket s = ss.accept();
            l.serve(name, s, s.getInputStream(), s.getOutputStream(), handler);
        });
        return l;
    }

    /** A unix domain socket at path (a stale socket file there is replaced). */
    static Listener unix(String name, Path path, Handler handler) throws IOException
    {
        if (path.getParent() != null)
            Files.createDirectories(path.getParent());
        Files.deleteIfExists(path);
        ServerSocketChannel sc = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        sc.bind(UnixDomainSocketAddress.of(path));
        Listener l = new Listener(sc, 0, path);
        l.loop(name, () -> {
            SocketChannel ch = sc.accept();
            // the channel itself, not Channels.newInputStream: those streams lock each other out
            InputStream in = new InputStream() {
                public int read() throws IOException {
                    byte[] b = new byte[1];
                    return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
                }
                public int read(byte[] b, int off, int len) throws IOException {
                    return len == 0 ? 0 : ch.read(ByteBuffer.wrap(b, off, len));
                }
            };
            OutputStream out = new OutputStream() {
                public void write(int b) throws IOException {
                    write(new byte[] {(byte) b}, 0, 1);
                }
                public void write(byte[] b, int off, int len) throws IOException {
                    ByteBuffer bb = ByteBuffer.wrap(b, off, len);
                    while (bb.hasRemaining())
                        ch.write(bb);
                }
            };
            l.serve(name, ch, in, out, handler);
        });
        return l;
    }

    private Listener(Closeable server, int port, Path path)
    {
        this.server = server;
        this.port = port;
        this.path = path;
    }

    int getPort()
    {
        return port;
    }

    private interface Accept
    {
        void next() throws IOException;
    }

    private void loop(String name, Accept accept)
    {
        Thread t = new Thread(() -> {
            try {
                while (true)
                    accept.next();
            } catch (IOException e) {
                logger.fine(name + " stopped accepting: " + e);
            }
        }, name);
        t.setDaemon(true);
        t.start();
    }

    private void serve(String name, Closeable conn, InputStream in, OutputStream out, Handler handler)
    {
        open.add(conn);
        Thread t = new Thread(() -> {
            try {
                handler.serve(in, out);
            } catch (IOException e) {
                logger.log(Level.FINE, name + " connection ended", e);
            } finally {
                open.remove(conn);
                closeQuietly(conn);
            }
        }, name + " connection");
        t.setDaemon(true);
        t.start();
    }

    public void close()
    {
        closeQuietly(server);
        for (Closeable c : open)
            closeQuietly(c);
        if (path != null)
            try {
                Files.deleteIfExists(path);
            } catch (IOException e) {
                logger.fine("cannot remove " + path + ": " + e);
            }
    }

    private static void closeQuietly(Closeable c)
    {
        try {
            c.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
