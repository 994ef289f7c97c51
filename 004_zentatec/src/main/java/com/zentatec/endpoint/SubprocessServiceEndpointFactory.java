package com.zentatec.endpoint;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
* Allows a factory to create a server {@link Endpoint} and client {@link Endpoint}
* where the server side is linked to a subprocess's standard streams.
*
* @see ServiceEndpointRegistry#accessService
*/
public class SubprocessServiceEndpointFactory
  implements ServiceEndpointFactory
{
  private static Logger logger = Logger.getLogger("com.zentatec.endpoint.SubprocessServiceEndpointFactory");
  
	private String[] cmdarray;
	private String[] environment;
	private File workingDirectory;
	
	/**
	* Constructor.
	*
	* @param subProcessArgs Array of arguments (words) for command executed by this endpoint factory using {@link Runtime#exec}.
	*/
	public SubprocessServiceEndpointFactory(Vector subProcessArgs, Vector environment, File workingDirectory)
	{
		// The first word is the command and also names the log prefix. An empty list makes exec
		// throw, which createServiceEndpoint logs and turns into null.
		cmdarray = (String[]) subProcessArgs.toArray(new String[subProcessArgs.size()]);
		// A null environment or working directory makes Runtime.exec use those of this process.
		if (environment != null) {
			this.environment = (String[]) environment.toArray(new String[environment.size()]);
    }
		this.workingDirectory = workingDirectory;
	}
	
  /**
  * Constructor.
  *
  * @param subProcessArgs Array of arguments (words) for command executed by this endpoint factory using {@link Runtime#exec}.
  */
  public SubprocessServiceEndpointFactory(Vector subProcessArgs, Vector environment)
  {
  	this(subProcessArgs, environment, null);
  }
	
  /**
  * Constructor.
  *
  * @param subProcessArgs Array of arguments (words) for command executed by this endpoint factory using {@link Runtime#exec}.
  */
  public SubprocessServiceEndpointFactory(Vector subProcessArgs)
  {
  	this(subProcessArgs, null, null);
  }
	
	/**
	* Creates the client endpoint, or starts the subprocess and creates the server endpoint linked to it.
	*
	* @param serviceName Name of service passed on {@link ServiceEndpointRegistry#accessService}.
	* @param inputStream {@link InputStream} for the endpoint.
	* @param outputStream {@link OutputStream} for the endpoint.
	*
	* @return An {@link Endpoint} for the requested side of the service, or null if the subprocess could not be started.
	*/
	public Endpoint createServiceEndpoint(String serviceName, InputStream inputStream, OutputStream outputStream, boolean client)
	{
		// Only the server side starts a process, one new process per call.
		if (client) {
			return createClientServiceEndpoint(serviceName, inputStream, outputStream);
		}
		try {
		  Process proc = Runtime.getRuntime().exec(cmdarray, environment, workingDirectory);
  		return new SubprocessEndpoint(inputStream, outputStream, client, proc, "Subproc[" + cmdarray[0] + "]");
    } catch (Exception e) {
      logger.log(Level.SEVERE, "Exception", e);
      return null;
    }
  }
  
  protected Endpoint createClientServiceEndpoint(String serviceName, InputStream inputStream, OutputStream outputStream)
  {
    return new Endpoint(inputStream, outputStream, true)
    {
      // The client endpoint does no pumping of its own.
      public void run() {}
    };
  }
	
	private class SubprocessEndpoint extends Endpoint {
	  private InputStream inputStream;
	  private OutputStream outputStream;
	  private Process subProcess;
	  private String logPrefix;
	  public SubprocessEndpoint(InputStream inputStream, OutputStream outputStream, boolean client, Process subProcess, String logPrefix) {
	    super(inputStream, outputStream, client);
	    this.inputStream = inputStream;
	    this.outputStream = outputStream;
	    this.subProcess = subProcess;
	    this.logPrefix = logPrefix;
    }
    
    private ConnectorThread stdinConnector;
    private ConnectorThread stdoutConnector;
    private ConnectorThread stderrConnector;
    
    public void run() {
	    // Endpoint input feeds the child's stdin. The child's stdout feeds endpoint output, and
	    // its stderr goes to System.err.
	    stdinConnector = new ConnectorThread(inputStream, subProcess.getOutputStream(), logPrefix + "[stdin]");
      stdoutConnector = new ConnectorThread(subProcess.getInputStream(), outputStream, logPrefix + "[stdout]");
      stderrConnector = new ConnectorThread(subProcess.getErrorStream(), System.err, logPrefix + "[stderr]");
      
      stdinConnector.start();
      stdoutConnector.start();
      stderrConnector.start();
      
      // Returns once either the stdin or stdout pump ends; stderr is not waited for. Polling every
      // 3 s means the return can lag by up to 3 s. Interrupts are swallowed, so only this
      // condition ends the wait.
      while (stdinConnector.isAlive() &&
             stdoutConnector.isAlive()) {
        try {
          Thread.sleep(3000);
        } catch (InterruptedException ie) {}
      }
      try {
        subProcess.getOutputStream().close();
      } catch (IOException e) {
        logger.log(Level.FINE, logPrefix, e);
      }
      subProcess.destroy();
      try {
        subProcess.waitFor();
      } catch (InterruptedException ie) {}
    }
    
    private class ConnectorThread extends Thread {
      private InputStream in;
      private OutputStream out;
      private String logPrefix;
      public ConnectorThread(InputStream in, OutputStream out, String logPrefix) {
        this.in = in;
        this.out = out;
        this.logPrefix = logPrefix;
        // Daemon, so a pump blocked in read() does not keep the JVM alive.
        setDaemon(true);
      }
      public void run() {
        try {
          byte[] buffer;
          while (true) {
            buffer = new byte[64 * 1024];
            while(true) {
              int bytesRead = in.read(buffer);
              // End of stream: this connector is done
              if (bytesRead == -1) return;
              out.write(buffer, 0, bytesRead);
              // Each chunk is flushed so data reaches the other side at once rather than sitting
              // in a buffer.
              out.flush();
            }
          }
        } catch (IOException e) {
          // An I/O error ends only this pump. The other pumps keep running.
          logger.log(Level.SEVERE, logPrefix, e);
        }
      }
    }
  }
}
