package com.ibm.lf.cadk.unibus;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Necessary datatype that allows for input and output streams
 * to flow through the UniBus.  This object allows for a connection to
 * a bus (like the network or file system) to be made, but it hides
 * the implementation specific details.
 * 
 */
public abstract class UniBusConnection {

    /** Transport layer connection socket. */
    protected Socket sock;
    
    /** The host name this connection will communicate with. */
    protected String host;
    
    /** The port to connect to. */
    protected int port;
    
    
    /**
     * UniBus connection constructor that takes in the host and port
     * information and saves it locally.
     * 
     * @param host The host name or IP address to connect to.
     * @param port The port number that the service is running on.
     */
    public UniBusConnection(String host, int port) {
        this.host = host;
        this.port = port;
    }
    
    
    /**
     * Gets the output stream for communicating with the host connected
     * to the UniBus.  This stream can be used to send messages to the
     * host that is on the other side of the bus.
     * 
     * @return The output stream connected to our host
     */
    public OutputStream getOutputStream() throws IOException {
    	synchronized(this.host) {
            return sock.getOutputStream();    		
    	}
    }
    
    
    /**
     * Gets the input stream for communicating with the host connected
     * to the UniBus.  This stream can be used to get messages from the
     * host that is on the other side of the bus.
     * 
     * @return The input stream connected to our host
     */
    public InputStream getInputStream() throws IOException {
    	synchronized(this.host) {
            return sock.getInputStream();  
    	}
    }
    
    /**
     * Creates a new plain socket to the host and port.
     * 
     * @return The newly connected socket.
     * @throws IOException thrown if the socket cannot be created.
     */
    protected Socket getNewSocket() throws IOException {
    	return new Socket(this.host, this.port);
    }
    
    /**
     * Closes the current socket, if any, opens a new one and authenticates.
     * 
     * @throws UniBusException thrown if authentication fails.
     * @throws IOException thrown to signify an I/O problem.
     */
    public void reconnect() throws UniBusException, IOException {
    	synchronized(this.host) {
        	if (this.sock != null) {
        		this.sock.close();
        	}
			
			this.sock = getNewSocket();
			boolean authenticated = false;
			try {
				authenticate();
				authenticated = true;
			} finally {
				if (!authenticated) {
					this.sock.close();
				}
			}
		}
	}
    
    
    /**
     * Performs the EXTERNAL authentication handshake on the socket.
     * 
     * @throws UniBusException thrown if authentication is rejected.
     * @throws IOException thrown to signify an I/O problem.
     */
    protected void authenticate() throws UniBusException, IOException {
    	OutputStream os = sock.getOutputStream();
    	InputStream is = sock.getInputStream();
    	
    	//0x0 EXTERNAL auth
        os.write(0x0);
        os.write(new String("AUTH EXTERNAL 3138\r\n").getBytes());
        
        int tmp = 0;
        StringBuffer sb = new StringBuffer();
        while (tmp != '\n') {
            tmp = is.read();
            if (tmp == -1) { throw new IOException("The stream is invalid."); }
            sb.append((char)tmp);
        }
        
        int index = sb.indexOf("OK");
        
        
        if (index != 0) {
        	throw new AuthenticationException("Authentication was rejected: " + sb.toString().trim());
        } else {
        	os.write(new String("BEGIN\r\n").getBytes());
        }
    }


    private String byteToHexString(byte b) {
        byte value = b;
        StringBuffer sb = new StringBuffer();
        if (value <= 15) {
            sb.append("0");
        }
        sb.append(Integer.toHexString(value));
        return sb.toString();
    }
}
