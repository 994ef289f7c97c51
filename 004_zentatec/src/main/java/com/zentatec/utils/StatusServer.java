package com.zentatec.utils;

import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A thread that listens on a local ServerSocket so output status of this process.
 */
public class StatusServer
    extends Thread
{
    private static Logger logger = Logger.getLogger("com.zentatec.utils.StatusServer");

    private ServerSocket serverSocket;

    /**
     * Create the status server listening for connections on port.
     */
    public StatusServer( int port ) {
        super("StatusServer");
        this.setDaemon( true );

        try {
            // Backlog of 5, bound to localhost only. On failure the error is logged and
            // serverSocket stays null, so run() returns at once.
            serverSocket = new ServerSocket( port, 5, InetAddress.getByName("localhost") );
            logger.info( "StatusServer listening on " + serverSocket );
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, ("StatusServer.ctor(" + port + ")"), e);
        }
    }

    /**
     * Listen for status command socket connections.
     * When a connection comes in, send the process status to the
     * socket, close it and wait for another.
     */
    public void run() {
        if (serverSocket == null) {
            logger.severe("StatusServer.run: serverSocket is null, Exiting!");
            return;
        }

        Socket clientSocket;

        while(true) {
            try {
                // Serves one client at a time on this thread, so a slow sendStatus delays the next
                // client. Any exception is logged and the loop keeps accepting.
                clientSocket = serverSocket.accept();
                sendStatus( 
                    new PrintStream( clientSocket.getOutputStream(), true, "UTF-8" ) 
                );
                clientSocket.close();
            }
            catch (Exception e) {
                logger.log(Level.SEVERE, ("StatusServer.run"), e);
            }
        }
    }

    /** Override me and send data to the port */
    protected void sendStatus( PrintStream out ) {
    }
}
