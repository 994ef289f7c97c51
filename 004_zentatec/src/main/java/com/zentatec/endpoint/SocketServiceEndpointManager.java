package com.zentatec.endpoint;

import com.zentatec.ssl.SSLContextException;
import com.zentatec.ssl.SSLContextSingleton;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
* Allows a factory to create a server {@link Endpoint} and client {@link Endpoint}
* that are linked via socket communications.
*
* @see ServiceEndpointRegistry#accessService
*/
public class SocketServiceEndpointManager extends AbstractServiceEndpointManager
{
  private static Logger logger = Logger.getLogger("com.zentatec.endpoint.SocketServiceEndpointManager");
  
	/**
	 * 0 means no server socket. -1 means any free loopback port. Any other negative -n binds
	 * loopback port n. A positive value binds all interfaces. After a loopback bind this holds the
	 * port actually bound.
	 */
	private int servicePort;
	private ServerSocket serverSocket;
	private volatile boolean providingService;
	private Thread serviceThread;
	
	private boolean useSSL = false;
	
	/**
	* Constructor.
	*
	* @param logPrefix Prefix to print before each message.
	* @param servicePort Port on which this {@link ServiceEndpointManager} provides the service.
	*/
  public SocketServiceEndpointManager(String logPrefix, int servicePort)
  {
    setLogPrefix(logPrefix);
    this.servicePort  = servicePort;
  }
  
  public SocketServiceEndpointManager(String logPrefix, int servicePort, boolean useSSL)
  {
    this(logPrefix, servicePort);
    this.useSSL = useSSL;
    if (this.useSSL) {
      logger.info(this.logPrefix + "using SSL on service port: " + servicePort);
      logger.info(this.logPrefix + "using SSL for outgoing client connections.");
    }
  }
  
  /**
  * Constructor. Leaves the <code>servicePort</code> attribute unset, so no
  * server socket is opened by {@link #provideService}.
  *
  * @param logPrefix Prefix to print before each message.
  */
  public SocketServiceEndpointManager(String logPrefix)
  {
    setLogPrefix(logPrefix);
    servicePort = 0;
  }
  
  public SocketServiceEndpointManager(String logPrefix, boolean useSSL)
  {
    this(logPrefix);
    this.useSSL = useSSL;
    if (this.useSSL) {
      logger.info(this.logPrefix + "using SSL for client connections");
    }
  }
  
	/**
	* Connects to a socket for the client {@link Endpoint}.
	*
	* @param host Host to connect to.
	* @param port Port to connect to.
	* @param timeout Connect timeout in msec.
  *
	* @return An array containing the {@link java.io.InputStream} and {@link java.io.OutputStream} for the client endpoint.
	*/
	protected Object[] connect(String host, int port, int timeout)
    throws IOException, SSLContextException
	{
	  
	  Socket socket = null;
	  if (useSSL) {
	    socket = SSLContextSingleton.getInstance().getSSLSocket();
	  } else {
	    socket = new Socket();
	  }
	  // timeout is in milliseconds. Per Socket.connect, 0 waits indefinitely.
	  socket.connect(new InetSocketAddress(host, port), timeout);
	  // Disables Nagle's algorithm so small protocol messages are sent without delay.
	  socket.setTcpNoDelay(true);
	  Object []result = {socket.getInputStream(), socket.getOutputStream()};
	  return result;
	}
	
  /**
	* Opens the service port, if set, and serves incoming connections.
	*
	* return False if the server socket could not be set up, true otherwise.
	*/
	public boolean provideService(boolean startThread)
	{
	  if (servicePort != 0) {
	    try {
	      if (useSSL) {
          serverSocket = SSLContextSingleton.getInstance().getSSLServerSocket();
        } else {
          serverSocket = new ServerSocket();
        }
        if (servicePort < 0) {
          if (servicePort == -1) { // any free loopback port
            // Port 0 lets the system pick a free port. The backlog is 5 pending connections.
            serverSocket.bind(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127,0,0,1}), 0), 5);
          } else {
            // Turns -8080 into 8080. The bound port is read back just below.
            servicePort *= -1;
            serverSocket.bind(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127,0,0,1}), servicePort), 5);
          }
          servicePort = serverSocket.getLocalPort();
        } else {
          // Bind on all network interfaces
          serverSocket.bind(new InetSocketAddress(InetAddress.getByAddress(new byte[]{0,0,0,0}), servicePort), 5);
        }
        // The 5 s accept timeout lets the loop see an interrupt. Otherwise accept() would block
        // and stopProvidingService could not end the loop.
        serverSocket.setSoTimeout(5000);
	    } catch (Exception e) {
        logger.log(Level.SEVERE, logPrefix + "Failed to initiate service on port: " + servicePort, e);
        if (serverSocket != null) {
          try {
            serverSocket.close();
          } catch (IOException ce) {
          }
        }
	      return false;
	    }
	  }
	  // With servicePort 0, serverSocket stays null and this thread only sleeps until interrupted.
	  Thread t = new Thread("SocketServiceEndpointManager[" + servicePort + "]")
	  {
	    public void run()
	    {
        providingService = true;
        logger.info(logPrefix + "Providing service on port: " + servicePort);
        while (true) {
          try {
            // Thread execution blocked until client connects on
            // this socket port
            while (serverSocket == null) {
              Thread.sleep(100000);
            }
            Socket socket = serverSocket.accept();
            socket.setTcpNoDelay(true);
            Thread t = new SocketServiceServerThread(socket);
            t.start();
          } catch (SocketTimeoutException se) {
            // A timeout ends the loop only if the thread was interrupted. Otherwise accept() is
            // retried.
            if (Thread.currentThread().isInterrupted()) {
              logger.info(logPrefix + "accept() Interrupted");
              break;
            }
          } catch (InterruptedException ie) {
            logger.info(logPrefix + "Interrupted");
            break;
          } catch (Exception e) {
            logger.log(Level.SEVERE, logPrefix + "Service exception", e);
          }
        }
        if (serverSocket != null) {
          try {
            serverSocket.close();
          } catch (IOException ce) {
          }
        }
        providingService = false;
        logger.info(logPrefix + "No longer providing service on port: " + servicePort);
	    }
	  };
	  // Daemon, so the service loop does not keep the JVM alive.
	  t.setDaemon(true);
	  if (startThread) {
	    serviceThread = t;
	    t.start();
      // Wait until socket going for connections.
      for (int i = 0; !providingService && i < 5; ++i) {
        try {
          Thread.sleep(1000);
        } catch (InterruptedException ie) {}
      }
    } else {
      // Run synchronously, this call blocks the caller. stopProvidingService then interrupts the
      // calling thread.
      serviceThread = Thread.currentThread();
      t.run();
    }
	  return true;
  }
	
	public void stopProvidingService()
	{
	  if (serviceThread != null) {
	    serviceThread.interrupt();
	  }
	}
	
  /**
	* Reports whether this service is provided in-process.
	*
	* return True if this JVM provides the service as specified by the <code>servicePort</code> constructor argument.
	*/
	public boolean isProvidingService()
	{
		return providingService;
	}
	
	public int getServicePort()
	{
	  return servicePort;
	}
	
	public String toString()
	{
	  return super.toString() + ", servicePort: " + servicePort;
	}
	
	
	private class SocketServiceServerThread extends ServiceServerThread {
	  private Socket clientSocket;
	  public SocketServiceServerThread(Socket clientSocket) throws IOException {
	    super(clientSocket.getInputStream(), clientSocket.getOutputStream());
	    this.clientSocket = clientSocket;
	  }
	  public void run() {
	    super.run();
	    // The client socket is closed once the base run() returns. Close errors are ignored.
	    try {
	      if (clientSocket != null) {
	       clientSocket.close();
	      }
      } catch (Exception e) {
      }
	  }
	}

  
}
