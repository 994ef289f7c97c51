package com.zentatec.idb;

import com.zentatec.uniconf.WvTclString;
import com.zentatec.uniconf.WvTclTokenReader;
import com.zentatec.utils.ExternalProcess;
import com.zentatec.utils.SimpleUnixDomainSocketInterface;
import com.zentatec.utils.Stopwatch;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A simple client for idb.  Intended for use from idb Tcl scripts.
 * <p>
 * Output from the command is by default suppressed.  If you want to
 * see all output from the command in the log, set the logProtocolExchange
 * option to <code>true</code> when you create an IdbClient.
 * <p>
 * You must call connect() before you can use the client.
 * <p>
 * All commands to idb result in a LEN value being appended.
 * If no payload is supplied the LEN value will be zero.
 */
public class IdbClient {
  
  /**
   * Logging.
   */
  private static Logger logger = Logger.getLogger("com.zentatec.idb.IdbClient");
  
  /**
   * Prefixed to all log messages from this class.
   */
  private static final String logPrefix = "IdbClient: ";
  
  /**
   * Whether to log everything that goes over the unix domain socket to
   * the idb daemon.
   */
  private boolean logProtocolExchange;
  
  /**
   * Path to the unix domain socket that idb listens on.
   */
  private String pathToSocket;
  
  /**
   * Interface to the unix domain socket that idb listens on.
   */
  private SimpleUnixDomainSocketInterface unixDomainSocket = new SimpleUnixDomainSocketInterface();
  
  /**
   * This is where we send commands.
   */
  private BufferedOutputStream commandStream;
  
  /**
   * This is where we read responses.
   */
  private BufferedInputStream responseStream;
  
  /**
   * Default timeout on an individual command to idb.
   */
  private long commandTimeoutMillis = 60000;
  
  /**
   * Set if the last sendCommand on this object timed out.
   */
  private boolean lastCommandTimedOut;
  
  
  /**
   * Creates an idb client.
   * Call connect() to connect to the idb socket.
   * @param logProtocolExchange If <code>true</code> will log all output over the protocol to idbd socket.
   */
  public IdbClient (boolean logProtocolExchange) {
    // Without this call the flag stays false, the same as the no-argument constructor.
    this.logProtocolExchange = logProtocolExchange;
  }
  
  
  /**
   * Creates an idb client.
   * Call connect() to connect to the idb socket.
   * Protocol exchange is not logged.
   */
  public IdbClient () {
  }
  
  
  /**
   * Sets the maximum time a call to sendCommand() will wait for a response from idb.
   */
  public void setCommandTimeout (long timeoutMillis) {
    // The limit covers the whole response, not each line. For example, 60000 (the default) allows
    // 60 seconds from the flush until the final line arrives.
    commandTimeoutMillis = timeoutMillis;
  }
  
  
  /**
   * Returns the current timeout value in milliseconds for
   * commands sent to idb.
   */
  public long getCommandTimeout() {
    return commandTimeoutMillis;
  }
  
  
  /**
   * Returns <code>true</code> if the last sendCommand() call on
   * this object timed out.
   */
  public boolean lastCommandTimedOut() {
    return lastCommandTimedOut;
  }
  
  
  /**
   * Attempts to connect to the idb socket.
   * Creates streams to the socket so you can call sendCommand().
   * @param pathToSocket Path to the idb socket.
   */
  public void connect (String pathToSocket) throws IOException {
    // A null path falls back to the built-in daemon socket path.
    if (pathToSocket == null) {
      pathToSocket = "/TWISTER/.tmp/idbd";
    }
    // The path must be stored before chmodSocket runs, because that method reads the field rather
    // than taking a parameter.
    this.pathToSocket = pathToSocket;
    
    // Ensure that we can connect the socket.
    chmodSocket("766");
    
    // Connect.
    if (unixDomainSocket == null) {
      unixDomainSocket = new SimpleUnixDomainSocketInterface();
    }
    unixDomainSocket.connect(pathToSocket);
    logger.info(logPrefix + "Connected to " + pathToSocket);
    OutputStream os = unixDomainSocket.getOutputStream();
    InputStream is = unixDomainSocket.getInputStream();
    // Both streams are checked before either is wrapped, so a half-open connection leaves
    // commandStream and responseStream unset.
    if (os == null) {
      throw new IOException("Connection to " + pathToSocket + " had no OutputStream!");
    }
    if (is == null) {
      throw new IOException("Connection to " + pathToSocket + " had no InputStream!");
    }
    commandStream = new BufferedOutputStream(os);
    responseStream = new BufferedInputStream(is);
  }
  
  
  /**
   * Disconnects from the idb socket.
   */
  public void disconnect() {
    // The socket is nulled after the first close, so a second disconnect skips the close and later
    // sendCommand calls fail with "Not connected".
    if (unixDomainSocket != null) {
      
      unixDomainSocket.close();
      
      // Don't try again if this fails!
      unixDomainSocket = null;
    }
    
    // The mode is reset even when the socket was already closed. A failure is only logged, so
    // disconnect never throws.
    try {
      
      // Change back to be non-writeable to the world.
      chmodSocket("700");
    } catch (IOException e) {
      logger.log(Level.WARNING, logPrefix + "Error changing mode of idb socket.", e);
    }
  }
  
  
  /**
   * Tells idb to create a job.
   * @return The job ID to use for this job, or <code>null</code> on failure.
   */
  public String createJob (String jobName, int priority, int compressed, boolean zentatecVault, boolean encrypted, String password) {
    // A null name gets a unique default built from the clock, for example "Job" followed by the
    // current millisecond count.
    if (jobName == null) {
      jobName = "Job" + System.currentTimeMillis();
    }
    if (password == null) {
      password = "";
    }
    Vector args = new Vector();
    args.add("createjob");
    args.add(jobName);
    args.add("" + priority);
    args.add("" + compressed);
    args.add(zentatecVault ? "1" : "0");
    args.add(encrypted ? "1" : "0");
    args.add(password);
    // The words are escaped here because sendCommand joins them with plain spaces.
    WvTclString.wvTclEscape(args);
    Vector response;
    try {
      logger.info(logPrefix + "Creating job '" + jobName + "'...");
      response = sendCommand(args, null);
      
      // Response should be two tokens: OK and a list ending with the job ID.
      Vector tokens = WvTclTokenReader.tokensFromString(response.lastElement().toString(), false);
      if (tokens.size() != 2) {
        throw new IOException("Unexpected response: " + response.lastElement());
      }
      String firstToken = WvTclString.wvTclUnescape(tokens.firstElement().toString());
      if (! "OK".equalsIgnoreCase(firstToken)) {
        throw new IOException("" + response.lastElement());
      }
      String secondToken = WvTclString.wvTclUnescape(tokens.lastElement().toString());
      // The second token is itself a list, and the job ID is its last word.
      tokens = WvTclTokenReader.tokensFromString(secondToken, false);
      if (tokens.size() == 0) {
        throw new IOException("No job ID in response: " + response.lastElement());
      }
      String jobID = tokens.lastElement().toString();
      logger.info(logPrefix + "Created job '" + jobName + "', ID: " + jobID);
      return jobID;
    } catch (IOException e) {
      logger.log(Level.SEVERE, logPrefix + "Error creating job '" + jobName + "'", e);
      logger.info(logPrefix + "Failed to create job '" + jobName + "'");
      // Any failure drops the connection, so connect must be called again before this client is
      // reused.
      this.disconnect();
      return null;
    }
  }
  
  
  /**
   * @see createJob(String, int, int, boolean, boolean, String)
   * This method is intended to make things easy when calling from Tcl scripts,
   * because all Tcl values are expected to be passed as Strings.
   * @return The job ID to use for this job.
   */
  public String createJob (String jobName, String priority, String compressed, String zentatecVault, String encrypted, String password) {
    // A non-numeric or null priority becomes 999, and a non-numeric or null compressed value
    // becomes 1.
    int p = 999;
    try { p = Integer.parseInt(priority); } catch (Exception e) { p = 999; }
    int c = 1;
    try { c = Integer.parseInt(compressed); } catch (Exception e) { c = 1; }
    boolean v = parseBool(zentatecVault, false);
    boolean e = parseBool(encrypted, false);
    return createJob(jobName, p, c, v, e, password);
  }
  
  
  /**
   * Passes jobName, priority, etc. in a String[] to createJob()
   * Order is: jobName, priority, compressed, zentatecVault, encrypted,
   *   password (same as the createJob() method).
   * Defaults assumed by method called if array is not long enough.
   */
  public String createJob (String[] args) {
    // Missing trailing entries become null, which the overloads turn into defaults: a generated
    // name, 999, 1, false, false and an empty password.
    return createJob(args.length > 0 ? args[0] : null, args.length > 1 ? args[1] : null, args.length > 2 ? args[2] : null, args.length > 3 ? args[3] : null, args.length > 4 ? args[4] : null, args.length > 5 ? args[5] : null);
  }
  
  
  /**
   * Uses sudo to try to change the mode of pathToSocket to
   * the specified mode.
   * @param mode Mode string passed in directly to use as an argument to chmod.
   */
  private void chmodSocket (String mode) throws IOException {
    // The mode and path are joined into one command line that runs through sudo.
    ExternalProcess ep = new ExternalProcess("sudo chmod " + mode + " " + pathToSocket);
    ep.setLogPrefix("idb-client");
    ep.setOutputLogging(true, true);
    ep.setOutputLogger(logger);
    ep.run();
    // A non-zero exit fails connect, while disconnect only logs it.
    if (ep.getExitStatus() != 0) {
      throw new IOException(logPrefix + "Error changing idb client socket mode to " + mode + ".");
    }
  }
  
  
  /**
   * Attempts to send the specified command to idb, waits for a response, and returns the response.
   * The response is newline-terminated lines of text read from idb.
   * The list of responses ends when the last line does not start
   * with a dash (-).
   * @param args The command words, joined with spaces.
   */
  private Vector sendCommand (Vector args, byte payload[]) throws IOException {
    // The flag is reset on every call, so it reports only the latest command. An EOF or a write
    // error leaves it false.
    lastCommandTimedOut = false;
    if (unixDomainSocket == null) {
      throw new IOException("Not connected to idb socket");
    }
    StringBuilder command = new StringBuilder();
    for (int i = 0; i < args.size(); i++) {
      Object arg = args.elementAt(i);
      if (arg != null) {
        if (i > 0) {
          command.append(' ');
        }
        command.append(arg.toString());
      }
    }
    // LEN counts payload bytes. The raw payload follows the newline, so the daemon needs the count
    // to find its end.
    int len = payload == null ? 0 : payload.length;
    // For example, the words "createjob", "a" and "5" with no payload are sent as "createjob a 5
    // LEN 0".
    command.append(" LEN " + len);
    if (logProtocolExchange) {
      logger.info(logPrefix + "TX: " + command);
    }
    commandStream.write(command.toString().getBytes());
    commandStream.write('\n');
    if (payload != null) {
      commandStream.write(payload);
    }
    commandStream.flush();
    Vector responseLines = new Vector();
    StringBuilder line = new StringBuilder();
    Stopwatch sw = new Stopwatch().start();
    // The elapsed time is checked between single-byte reads, and each read waits at most for the
    // time left, so an idb that stops sending ends in the timeout below.
    while (sw.read() < commandTimeoutMillis) {
      unixDomainSocket.setSoTimeout((int) Math.max(1, Math.min(Integer.MAX_VALUE, commandTimeoutMillis - sw.read())));
      int c;
      try {
        c = responseStream.read();
      } catch (SocketTimeoutException e) {
        break;
      }
      if (c == -1) {
        throw new IOException("EOF received before response received for [" + command + "]");
      }
      if (c == '\n') {
        String resp = line.toString();
        line.setLength(0);
        if (logProtocolExchange) {
          logger.info(logPrefix + "RX: " + resp);
        }
        responseLines.add(resp);
        // Trimming and lowercasing apply only to the end-of-response test. The stored line keeps
        // its original text.
        resp = resp.trim().toLowerCase();
        // This is a heuristic to determine when the last response line has been received:
        // we consider the last response line to have been received
        // if it doesn't begin with -.
        if (! resp.startsWith("-")) {
          return responseLines;
        }
      } else {
        line.append((char) c);
      }
    }
    lastCommandTimedOut = true;
    throw new IOException("Timeout on command [" + command + "]");
  }
  
  
  /**
   * Returns <code>true</code> if the string starts with t, y or 1,
   * <code>false</code> if it starts with f, n or 0, and defaultValue otherwise.
   */
  private boolean parseBool (String s, boolean defaultValue) {
    if (s == null) {
      return defaultValue;
    }
    // Only the first character counts, so "yes" and "True" give true, and "no" and "0x" give
    // false.
    s = s.trim().toLowerCase();
    if (s.length() == 0) {
      return defaultValue;
    }
    switch (s.charAt(0)) {
      case 't':
      case 'y':
      case '1':
        return true;
      case 'f':
      case 'n':
      case '0':
        return false;
    }
    return defaultValue;
  }
  
}
