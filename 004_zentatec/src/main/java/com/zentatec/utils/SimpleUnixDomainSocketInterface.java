/*
 * Exposes a native Unix domain socket as Java byte streams. connect stores the descriptor returned
 * by the native Connect in socket_fd. getInputStream and getOutputStream refuse to work until that
 * is set, and their streams read or write one byte per native call on the shared descriptor. A
 * read first polls for data when soTimeout is positive. close releases the descriptor and marks
 * the object as unconnected again.
 */
package com.zentatec.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.logging.Logger;

public class SimpleUnixDomainSocketInterface {
    private static Logger logger = Logger.getLogger("com.zentatec.utils.SimpleUnixDomainSocketInterface");

    /**
     * The value -1 means not connected. The inner streams read this field on every call, so they
     * always use the current descriptor.
     */
    private int             socket_fd = -1;
    private int             soTimeout = 0;

    private native int Connect( String path );

    static {
        // Every native method here is resolved from this library when the class initializes.
        System.loadLibrary("linux");
    }

    public void connect( String path )
        throws IOException
    {
        int errno = 0;
        LinuxNative ln = new LinuxNative();

        // Calling connect while already connected does nothing and keeps the existing descriptor.
        if (socket_fd == -1) {
            socket_fd = this.Connect( path );
            // The error number is read right after Connect, so it is the code reported for that
            // attempt.
            errno = ln.errno( logger );

            if (socket_fd == -1) {
                throw new IOException( "connect: Failed to connect to socket \"" + path + "\" [ errno:" + errno + "]" );
            }
        }
    }

    public InputStream getInputStream()
        throws IOException
    {
        if (socket_fd == -1) {
            throw new IOException( "getInputStream: Not Connected" );
        }

        // Each call returns a new stream, and all of them share this object's descriptor.
        return ( new InputUDSStream() );
    }

    public OutputStream getOutputStream()
        throws IOException
    {
        if (socket_fd == -1) {
            throw new IOException( "getOutputStream: Not Connected" );
        }

        return ( new OutputUDSStream() );
    }

    private native void Close( int s );

    /**
     * Resetting to -1 turns a second close into a no-op, and later stream requests throw.
     */
    public synchronized void close() {
        if (socket_fd != -1) {
            this.Close( socket_fd );
            socket_fd = -1;
        }
    }

    private native int Read( int s );

    private native int Poll( int s, int timeoutMillis );

    /**
     * Sets how long a read waits for data; 0, the default, waits for ever. A read that waits
     * longer throws SocketTimeoutException.
     */
    public void setSoTimeout( int timeoutMillis ) {
        soTimeout = timeoutMillis;
    }

    private native void Write( int b, int s );

    private class InputUDSStream
        extends InputStream
    {
        public InputUDSStream() {
            super();
        }

        public int read()
            throws IOException
        {
            // A poll result of 0 is treated as no data arriving in time. When soTimeout is 0 or
            // negative, no poll is made and the native Read may block.
            if (soTimeout > 0 && Poll( socket_fd, soTimeout ) == 0) {
                throw new SocketTimeoutException( "read: No data within " + soTimeout + " ms" );
            }
            return( Read( socket_fd ) );
        }

        // Reads up to length bytes, stopping early after a newline.
        public int read( byte b[], int offset, int length )
            throws IOException
        {
            int c       = 0;
            int nread   = 0;

            while (nread < length) {
                c = read();
                if (c == -1) {
                    // End of stream before any byte gives -1; after some bytes the partial count
                    // is returned. For example, "ab" then end gives 2.
                    return( nread == 0 ? -1 : nread );
                }
                nread++;
                if ((b != null) && offset < b.length) {
                    b[offset++] = (byte)c;
                }
                // The newline is stored and counted before the loop stops, so "ab\n" with length
                // 10 returns 3.
                if (c == '\n') {
                    break;
                }
            }
            return( nread );
        }
    }

    private class OutputUDSStream
        extends OutputStream
    {
        public OutputUDSStream() {
            super();
        }

        public void write( int b ) {
            // Each byte is a separate native write, and this stream does no buffering.
            Write( b, socket_fd );
        }
    }
};
