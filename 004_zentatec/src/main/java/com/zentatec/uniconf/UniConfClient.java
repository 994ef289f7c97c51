/*
 * Keeps a line-based command connection to a UniConf daemon over a Unix domain socket, TCP or SSL,
 * and turns the daemon's replies into events for registered listeners. connect() picks a
 * transport, and start() wraps the streams, sends a version command, tells the listeners they are
 * connected and launches a reader thread. Commands pass through a FIFO command queue, so only the
 * head unanswered command is on the wire; the reader thread matches each reply line to that
 * command and then flushes the next one. Events are either queued for a dispatch thread that also
 * drives listener timeouts, or delivered directly on the reader thread, depending on the mode.
 * synchronousFetch layers a blocking lookup on the queued path, and the JavaCLI_ methods print
 * usage text or issue the matching send call.
 */
package com.zentatec.uniconf;

import com.zentatec.args.Unicode;
import com.zentatec.utils.FileUtils;
import com.zentatec.utils.JavaCLI;
import com.zentatec.utils.SimpleUnixDomainSocketInterface;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.EventObject;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class UniConfClient extends JavaCLI
{
	/**
	 * One logger is shared by every instance; setConnectionState logs each state change through it
	 * at info level.
	 */
	private static Logger logger = Logger.getLogger("com.zentatec.uniconf.UniConfClient");

	/**
	 * Normalised by setLogPrefix to be either empty or to end in ": ", and prepended to most log
	 * messages of this instance.
	 */
	private String logPrefix = "";

	/**
	 * Shown by toString and dumpDebugInfo; only a successful connectHostPort or connectUDS
	 * replaces the initial text.
	 */
	private String whereConnected = "Not connected";

	// If an external thread is supplied to call dispatchNextEvent(), we don't create
	// our own eventDispatchThread.
	private boolean externalEventDispatchThread; // false means we create an eventDispatchThread

	/**
	 * Null until start() runs. sendCommand, the JavaCLI_ commands and the listener-adding methods
	 * all treat null as "not started yet".
	 */
	private BufferedWriter toUniConfDaemon;

	/**
	 * Read only by the reader thread, which collects tokens until it gets a "\n" token that ends a
	 * reply line.
	 */
	private WvTclTokenReader fromUniConfDaemon;

	/**
	 * Both listener arrays are copy-on-write: add and remove build a new array and swap the
	 * reference under listenersLock. Readers take the reference under the lock and then iterate it
	 * without the lock.
	 */
	private UniConfEventListener[] queuedModeEventListeners = new UniConfEventListener[0];
	private UniConfEventListener[] directModeEventListeners = new UniConfEventListener[0];

	private final Object listenersLock = new Object();  // guards queuedModeEventListeners and directModeEventListeners

	/**
	 * At most one of these two transports is held at a time, because both connect methods call
	 * closeSocket first and closeSocket nulls both fields.
	 */
	private SimpleUnixDomainSocketInterface unixDomainSocket;
	private Socket tcpSocket;

	//////////////////////////////////////////////////////
	//                Connection State                  //
	//////////////////////////////////////////////////////

	private LinkedList commandQueue = new LinkedList(); // GuardedBy itself


	// Default UniConf daemon location for ZentatecBlue. Not referenced in the code;
	// connect() uses the same value as its final fallback.
	private static final String DefaultUniconfdLocationForZentatecBlue = "unix:/tmp/uniconfd-nitixblue";

	// Connection states.
	public static final int NotConnected = 0;
	public static final int Connecting = 1;
	public static final int Connected = 2;
	public static final int Disconnecting = 3;
	public static final int Disconnected = 4;
	public static final int Failed       = 5;

	/**
	 * Written by setConnectionState and read by several threads without a lock. The dispatch
	 * thread loop stops on Disconnected or Failed, and the reader thread exits when it sees
	 * Disconnecting.
	 */
	private int connectionState           = NotConnected;

	/**
	 * toString() is evaluated before the field changes, so the log line shows the old state
	 * followed by the new one, e.g. "UniConfClient: Not connected [NotConnected](Queued) ->
	 * [Connecting]".
	 */
	private void setConnectionState(int connectionState) {
		logger.info(toString() + " -> [" + connectionStateName(connectionState) + "]");
		this.connectionState = connectionState;
	}

	/**
	 * Any value outside the six constants, such as -1 or 6, falls through the switch to
	 * "Unknown!".
	 */
	public static String connectionStateName(int state)
	{
		switch(state) {
		case NotConnected:
			return "NotConnected";
		case Connecting:
			return "Connecting";
		case Connected:
			return "Connected";
		case Disconnecting:
			return "Disconnecting";
		case Disconnected:
			return "Disconnected";
		case Failed:
			return "Failed";
		}
		return "Unknown!";
	}

	public int getConnectionState()
	{
		return connectionState;
	}

	private boolean connectedToDaemonOnLocalHost;

	public boolean isConnectedToDaemonOnLocalHost()
	{
		return connectedToDaemonOnLocalHost;
	}

	//////////////////////////////////////////////////////
	//                Transmission Modes                //
	//////////////////////////////////////////////////////

	/**
	 * Queued mode is when incoming events are queued and dispatched in a separate thread
	 * to the queued-mode listeners.  This is the default mode, and is suitable for
	 * event handlers which can take a long time to process.
	 *
	 * Direct mode is when incoming events are dispatched to the direct-mode listeners
	 * in the reader thread (UniConfReaderThread) as soon as they arrive.
	 */
	private boolean mode = QueuedMode;
	/**
	 * Because the two modes are the boolean values true and false, the mode field can be tested
	 * directly, as dumpDebugInfo does.
	 */
	public static final boolean QueuedMode = true;
	public static final boolean DirectMode = false;

	/**
	 * Set the current operating mode.
	 *
	 * @see #mode
	 */
	public void setMode(boolean mode)
	{
		// Only events read after the change are routed by the new mode; events already in
		// eventQueue are still delivered to the queued-mode listeners by the dispatch thread.
		if (this.mode != mode) {
			this.mode = mode;

			logger.info(logPrefix + "Mode changed.");
			logger.info(this.toString());
		}
	}

	/**
	 * Get the current operating mode.
	 *
	 * @see #mode
	 */
	public boolean getMode()
	{
		return mode;
	}

	//////////////////////////////////////////////////////
	//                Daemon Version                    //
	//////////////////////////////////////////////////////

	private int uniconfDaemonVersion;

	/**
	 * Set by start() before it sends "version", and cleared by enqueueOrDeliverUniConfEvent once
	 * the reply to a version command has been processed.
	 */
	private boolean versionResponseExpected;

	/**
	 * Returns 0 until a version reply has been parsed, and also stays 0 when that reply is not a
	 * number or is not the expected reply bit.
	 */
	public int getUniconfDaemonVersion()
	{
		return uniconfDaemonVersion;
	}

	//////////////////////////////////////////////////////
	//                Constructors                      //
	//////////////////////////////////////////////////////

	private Vector<String> discardableKeyPrefixes = new Vector<String>();

	/**
	 * A non-null thread marks dispatch as external: startEventDispatchThreadIfNecessary starts
	 * that thread if it is not alive yet and never creates its own. Notices for keys under the two
	 * default prefixes are dropped by the reader thread before they become events.
	 */
	public UniConfClient(String logPrefix, Thread eventDispatchThread)
	{
		setLogPrefix(logPrefix);
		externalEventDispatchThread = (eventDispatchThread != null);
		this.eventDispatchThread = eventDispatchThread;

		discardableKeyPrefixes.add("tmp/stats/");
		discardableKeyPrefixes.add("tmp/disk-raw/");
	}

	public UniConfClient(String logPrefix)
	{
		this(logPrefix, null);
	}

	public UniConfClient()
	{
		this("UniConfClient");
	}

	/**
	 * With prefix "Cfg: " and nothing connected this yields "Cfg: Not connected
	 * [NotConnected](Queued)".
	 */
	public String toString()
	{
		return "" + logPrefix + whereConnected + " [" + connectionStateName(connectionState) + "]"
			+ (mode == QueuedMode ? "(Queued)" : "(Direct)"); 
	}

	/**
	 * "Cfg" becomes "Cfg: ", "Cfg: " is kept as given, and null or "" gives an empty prefix so log
	 * lines carry no separator.
	 */
	public void setLogPrefix(String prefix)
	{
		if (prefix == null || prefix.length() == 0) {
			logPrefix = "";
			return;
		}

		if (prefix.endsWith(": ")) {
			logPrefix = prefix;
		} else {
			logPrefix = prefix + ": ";
		}
	}
	
	/**
	 * The passed vector replaces the current one by reference and the reader thread iterates it
	 * for each notice, so a null argument would make the next notice with a key fail inside the
	 * reader thread.
	 */
	public void setDiscardablePrefixes(Vector<String> discardableKeyPrefixes)
	{
		this.discardableKeyPrefixes = discardableKeyPrefixes;
	}

	/**
	 * Must be given the connected streams. The writer is set first so that sendVersion, and any
	 * commands queued while not connected, can be written; listeners are told next, and the reader
	 * thread starts last, so uniConfConnected precedes any event from the daemon.
	 */
	public void start(OutputStream toUniConfDaemon, InputStream fromUniConfDaemon)
	{
		try
		{
			// If UTF-8 were unavailable, the writer falls back to the platform default encoding
			// and the severe log names that encoding.
			this.toUniConfDaemon    = new BufferedWriter(new OutputStreamWriter(toUniConfDaemon,"UTF-8"));
		} catch (UnsupportedEncodingException e) {
			OutputStreamWriter osr = new OutputStreamWriter(toUniConfDaemon);
			this.toUniConfDaemon    = new BufferedWriter(osr);
			logger.severe("UniConfClient cannot use UTF-8! Using default encoding: " + osr.getEncoding());
		}
		this.fromUniConfDaemon  = new WvTclTokenReader(fromUniConfDaemon);

		try
		{
			// The flag is set before the command is written so the reader thread cannot process
			// the version reply before the flag is visible.
			versionResponseExpected = true;
			sendVersion();
		} catch(java.io.IOException e) {
			logger.log(Level.SEVERE, logPrefix + "UniConfClient: Error sending 'version' command", e);
		}

		// Notify any listeners that we have a connection.
		// In case we have in Queued and Direct both, we do not deliver it twice.
		UniConfEventListener[] queuedListeners = null;
		// Both arrays are taken in one locked step, so the connected notification works on a
		// consistent pair even if listeners change meanwhile.
		UniConfEventListener[] directListeners = null;
		synchronized(listenersLock)
		{
			queuedListeners = queuedModeEventListeners;
			directListeners = directModeEventListeners;
		}
		// Vector.contains compares with equals, so a listener registered in both modes gets
		// uniConfConnected once, while direct-only listeners still get it.
		Vector alreadyInformed = new Vector();
		for (int i=0; i<queuedListeners.length; i++)
		{
			queuedListeners[i].uniConfConnected(this);
			alreadyInformed.add(queuedListeners[i]);
		}
		for (int i=0; i<directListeners.length; i++)
		{
			if (!alreadyInformed.contains(directListeners[i])) {
				directListeners[i].uniConfConnected(this);
			}
		}

		// A new reader thread is created only when none exists or the previous one has ended,
		// which is the case after a reconnect.
		startUniConfReaderThreadIfNecessary();
	}


	//////////////////////////////////////////////////////
	//                  Connection                      //
	//////////////////////////////////////////////////////

	/**
	 * Connect to the specified location.
	 *
	 * <p>If null or the empty string is provided as the "location", the
	 * location is taken from the system property "LFUniConfdLocation", then
	 * from the file /sandbox-tools/nitixblue-uniconfd-location, and finally
	 * the default location unix:/tmp/uniconfd-nitixblue is used.
	 *
	 * <p>If a full location like "tcp:2778" or "unix:/tmp/uniconfd-run" is
	 * specified, the client will attempt to connect to that location.
	 *
	 * @param location The location of the UniConf daemon.
	 *        If provided, it may be specified as "unix:<file>",
	 *        "tcp:[host:]<port>" or "ssl:[host:]<port>". If the location
	 *        is not in one of these formats, the connection fails and
	 *        false is returned.
	 */
	public boolean connect(String location)
	{
		// Resolution order for an empty location: the LFUniConfdLocation system property, then the
		// first line of the sandbox file, then the built-in unix: default passed to
		// readSingleLineFromFile as its fallback.
		setConnectionState(Connecting);

		if (location == null || location.length() == 0) {
			location = System.getProperty("LFUniConfdLocation");
			if (location == null || location.length() == 0) {
				// Fall back to the location configured in the sandbox file,
				// or the ZentatecBlue default.
				location = FileUtils.readSingleLineFromFile(
					new File("/sandbox-tools/nitixblue-uniconfd-location"), 
					"unix:/tmp/uniconfd-nitixblue");
			}
		}

		// For example "unix:/tmp/uniconfd-run" calls connectUDS("/tmp/uniconfd-run").
		if (location.startsWith("unix:")) {

			String path = location.substring("unix:".length());
			return connectUDS(path);

		} else if (location.startsWith("tcp:") || location.startsWith("ssl:")) {

			// "ssl:" has the same length as "tcp:", so one substring call strips either prefix.
			String hostport = location.substring("tcp:".length());
			int index = hostport.indexOf(':');

			String host = null;
			// Used only when the port text does not parse: "tcp:host1:abc" logs a warning and
			// connects to host1 on 4111.
			int port = 4111; // just a default

			if (index < 0) {
				host = "127.0.0.1";
			} else {
				host    = hostport.substring(0, index);
				hostport = hostport.substring(index+1);
			}
			try {
				port = Integer.parseInt(hostport);
			} catch(Exception e) {
				logger.warning(logPrefix + "Bad port specification in: '" + location + "', ignoring and using " + port);
			}

			// The ssl flag is recomputed from the original location, since hostport no longer
			// carries the prefix.
			return connectHostPort(host, port, location.startsWith("ssl:"));
		} else {
			logger.severe(logPrefix + "Bad location specification: '" + location + "', cannot connect!");
			setConnectionState(Failed);
			return false;
		}
	}


	/**
	 * Connects to the specified TCP/IP socket.
	 */
	public boolean connectHostPort(String host, int port, boolean ssl)
	{
		// Any earlier transport is dropped before a new one is opened, so a second connect call
		// replaces the first connection.
		closeSocket();
		setConnectionState(Connecting);

		String where = "UniConf daemon at " + (ssl ? "ssl:" : "tcp:") + host + ":" + port;

		logger.info(logPrefix + "Connecting to " + where + " ...");
		try
		{
			if (!ssl)
			{
				tcpSocket = new Socket(host, port); // TODO: Allow the socket timeout to be set!
				connectedToDaemonOnLocalHost = false;
			}
			else
			{
				SocketFactory socketFactory = SSLSocketFactory.getDefault();
				tcpSocket = socketFactory.createSocket(host, port); // TODO: Allow the socket timeout to be set!
				if (socketFactory instanceof SSLSocketFactory) {
				}

				if (tcpSocket instanceof SSLSocket) {
					SSLSocket ssls = (SSLSocket)tcpSocket;
					System.out.println("***** Starting handshake...");
					ssls.startHandshake();
				}
			}

			// A socket that reports it is not connected is logged with its bound, closed and
			// shutdown flags and marked Failed; the finally block then closes it.
			if (tcpSocket.isConnected() == false)
			{
				String socketState = "";
				socketState += "isBound(" + tcpSocket.isBound() + ") ";
				socketState += "isClosed(" + tcpSocket.isClosed() + ") ";
				socketState += "isConnected(" + tcpSocket.isConnected() + ") ";
				socketState += "isInputShutdown(" + tcpSocket.isInputShutdown() + ") ";
				socketState += "isOutputShutdown(" + tcpSocket.isOutputShutdown() + ") ";
				logger.severe(logPrefix + "Could not connect to " + where + "! (socket: " + tcpSocket + ", " + socketState + ")");
				setConnectionState(Failed);
			}
			else
			{
				logger.info(logPrefix + "Connected!");

				OutputStream out = tcpSocket.getOutputStream();
				InputStream in = tcpSocket.getInputStream();

				// A missing stream only marks Failed; both checks run so both problems are logged
				// before the state test below.
				if (out == null) {
					logger.severe(logPrefix + "Connection to " + where + " had no OutputStream!");
					setConnectionState(Failed);
				}

				if (in == null) {
					logger.severe(logPrefix + "Connection to " + where + " had no InputStream!");
					setConnectionState(Failed);
				}

				// start() runs while the state is still Connecting, so the state becomes Connected
				// only after listeners were told and the reader thread was started.
				if (connectionState != Failed) {
					whereConnected = "Connected to " + where;
					start(out, in);
					setConnectionState(Connected);
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, logPrefix + "Connection to " + where + " failed!", e);
			setConnectionState(Failed);
		}
		finally {
			// Every outcome other than Connected closes the socket, including exceptions thrown
			// from start(), such as a listener failing in uniConfConnected.
			if (connectionState != Connected) {
				closeSocket();
			}
		}
		// True only when this attempt ended in Connected; the Failed state remains visible through
		// getConnectionState.
		return connectionState == Connected;
	}

	/**
	 * Connects to the specified Unix domain socket.
	 */
	public boolean connectUDS(String unixDomainSocketFile)
	{
		// Same sequence as connectHostPort, using the Unix domain socket interface instead of a
		// TCP or SSL socket.
		closeSocket();
		setConnectionState(Connecting);

		String where = "UniConf daemon at unix:" + unixDomainSocketFile;

		logger.info(logPrefix + "Connecting to " + where + " ...");

		try
		{
			unixDomainSocket = new SimpleUnixDomainSocketInterface();
			unixDomainSocket.connect(unixDomainSocketFile);

			logger.info(logPrefix + "Connected!");

			OutputStream out = unixDomainSocket.getOutputStream();
			InputStream in = unixDomainSocket.getInputStream();

			if (out == null) {
				logger.severe(logPrefix + "Connection to " + where + " had no OutputStream!");
				setConnectionState(Failed);
			}

			if (in == null) {
				logger.severe(logPrefix + "Connection to " + where + " had no InputStream!");
				setConnectionState(Failed);
			}

			if (connectionState != Failed) {
				whereConnected = "Connected to " + where;
				start(out, in);
				setConnectionState(Connected);
				// This is the only place that marks the daemon as local, after the state has
				// already become Connected.
				connectedToDaemonOnLocalHost = true;
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, logPrefix + "Connection to " + where + " failed!", e);
			setConnectionState(Failed);
		}
		finally {
			if (connectionState != Connected) {
				closeSocket();
			}
		}
		return connectionState == Connected;
	}

	/**
	 * Synchronized on this instance, like the thread start and tickle methods, and safe to call
	 * repeatedly because each transport is nulled after closing; errors closing the TCP socket are
	 * ignored.
	 */
	private synchronized void closeSocket()
	{
		if (unixDomainSocket != null) {
			unixDomainSocket.close();
			unixDomainSocket = null;
		}

		if (tcpSocket != null) {
			try {
				tcpSocket.close();
			} catch(IOException e) { /* Ignore */ }
			tcpSocket = null;
		}

		connectedToDaemonOnLocalHost = false;
	}

	/**
	 * The reader thread only checks for Disconnecting at the top of its loop, after a token read
	 * returns, so the noop is sent to make the daemon reply and unblock readToken. The noop goes
	 * through the command queue and is written only once commands ahead of it are answered. The
	 * background thread closes the socket after 5 seconds whether or not the reader has finished.
	 */
	public void disconnect()
	{
		setConnectionState(Disconnecting);

		// Send a "noop" packet to get the reader thread to exit
		try {
			sendNoop();
		} catch(IOException ioe) {
			logger.log(Level.WARNING, "Exception sending noop", ioe);
		}
		Thread t = new Thread()
		{
			public void run()
			{
				// Wait a bit for a UniConfDisconnected event
				try {
					Thread.sleep(5000);
				} catch(InterruptedException ie) {
				}
				closeSocket();
			}
		};
		t.start();
	}

	//////////////////////////////////////////////////////
	//               Event Listeners                    //
	//////////////////////////////////////////////////////

	public void addUniConfEventListener(UniConfEventListener ucel)
	{
		// The one-argument form registers the listener for queued mode only.
		addQueuedModeEventListener(ucel);
	}

	public void addUniConfEventListener(UniConfEventListener ucel, boolean forQueuedMode, boolean forDirectMode)
	{
		if (forQueuedMode)
			addQueuedModeEventListener(ucel);
		if (forDirectMode)
			addDirectModeEventListener(ucel);
	}

	/**
	 * Duplicates are detected by identity, so adding the same listener twice has no effect and
	 * returns before any notification.
	 */
	private void addQueuedModeEventListener(UniConfEventListener ucel)
	{
		if (ucel == null)
		{
			return;
		}

		synchronized(listenersLock)
		{
			UniConfEventListener old[] = queuedModeEventListeners;
			for (int i=0; i<old.length; i++)
				if (ucel == old[i])
					return;

			UniConfEventListener temp[] = new UniConfEventListener[old.length + 1];
			System.arraycopy(old, 0, temp, 0, old.length);
			temp[old.length] = ucel;

			queuedModeEventListeners = temp;
		}

		// If start() has already run, the new listener hears uniConfConnected at once, on the
		// caller's thread; otherwise start() tells it later.
		if (toUniConfDaemon != null)
		{
			ucel.uniConfConnected(this);
		}

		// Tickle thread, in case the new listener has a timeout

		tickleEventDispatchThread();

		// The dispatch thread is created and started lazily on the first queued listener;
		// listeners added only for direct mode never start it.
		startEventDispatchThreadIfNecessary();
	}

	/**
	 * Unlike the queued variant this neither tickles nor starts the dispatch thread, because
	 * timeouts are evaluated only for queued-mode listeners.
	 */
	private void addDirectModeEventListener(UniConfEventListener ucel)
	{
		if (ucel == null)
		{
			return;
		}

		synchronized(listenersLock)
		{
			UniConfEventListener old[] = directModeEventListeners;
			for (int i=0; i<old.length; i++)
				if (ucel == old[i])
					return;

			UniConfEventListener temp[] = new UniConfEventListener[old.length + 1];
			System.arraycopy(old, 0, temp, 0, old.length);
			temp[old.length] = ucel;

			directModeEventListeners = temp;
		}

		if (toUniConfDaemon != null)
		{
			ucel.uniConfConnected(this);
		}
	}

	/**
	 * The listener is removed from whichever arrays hold it, both under one lock, and only the
	 * first matching entry of each array is removed.
	 */
	public void removeUniConfEventListener(UniConfEventListener ucel)
	{
		if (ucel == null)
		{
			return;
		}
		boolean removedQueuedModeListener = false;
		synchronized(listenersLock)
		{
			if (queuedModeEventListeners == null || queuedModeEventListeners.length == 0)
			{
				// Do nothing
			}
			else
			{
				// Elements before the match are copied into an array one shorter. Removing B from
				// [A,B,C] copies A, stops at i=1, and then shifts C into newList[1], giving [A,C].
				UniConfEventListener newList[] = new UniConfEventListener[queuedModeEventListeners.length - 1];
				int i = 0;
				while(i < newList.length && queuedModeEventListeners[i] != ucel)
				{
					newList[i] = queuedModeEventListeners[i++];
				}
				// The listener is absent only when the copy reached the end and the last old
				// element still differs: removing D from [A,B,C] copies A and B, finds C at index
				// 2, and keeps the old array. Removing A from [A] reaches the else branch with i=0
				// and yields an empty array.
				if (i == newList.length && queuedModeEventListeners[i] != ucel)
				{
					// Didn't find it. (Not removed)
				}
				else
				{
					while(i < newList.length)
					{
						newList[i] = queuedModeEventListeners[++i];
					}

					queuedModeEventListeners = newList;
					removedQueuedModeListener = true;
				}
			}

			// Now try the direct mode listeners.
			if (directModeEventListeners == null || directModeEventListeners.length == 0)
			{
				// Do nothing
			}
			else
			{
				UniConfEventListener newList[] = new UniConfEventListener[directModeEventListeners.length - 1];
				int i = 0;
				while(i < newList.length && directModeEventListeners[i] != ucel)
				{
					newList[i] = directModeEventListeners[i++];
				}
				if (i == newList.length && directModeEventListeners[i] != ucel)
				{
					// Didn't find it. (Not removed)
				}
				else
				{
					while(i < newList.length)
					{
						newList[i] = directModeEventListeners[++i];
					}

					directModeEventListeners = newList;
				}
			}
		}

		// Only a queued-mode removal can change the next timeout, so direct-mode removals do not
		// wake the dispatch thread.
		if (removedQueuedModeListener)
		{
			// Tickle thread, in case the removed listener had a timeout
			tickleEventDispatchThread();
		}
	}

	//////////////////////////////////////////////////////
	//                  Event Queue                     //
	//////////////////////////////////////////////////////

	private List eventQueue       = new LinkedList(); // GuardedBy itself

	/**
	 * Calls dispatchNextEvent repeatedly until the state is Disconnected or Failed, which
	 * dispatchNextEvent itself sets after delivering such an event; any exception from a single
	 * dispatch is logged and the loop continues.
	 */
	private class EventDispatchThread extends Thread
	{

		public EventDispatchThread()
		{
			super("UniConfClient.EventDispatchThread");
		}

		public void run()
		{

			while (connectionState != Disconnected && connectionState != Failed) {

				try {
					dispatchNextEvent();
				} catch (Exception e) {
					logger.log(Level.SEVERE,  getName() + ": Exception", e);
				}
			}
		}
	}


	// Thread delivering queued events; either supplied by the caller or created
	// when the first queued-mode listener is added.
	private Thread eventDispatchThread = null;


	/**
	 * Waits for the next queued event and delivers it to the queued-mode
	 * listeners, delivering timeout callbacks while waiting.
	 * Returns false once a disconnected or failed event has been delivered.
	 */
	public boolean dispatchNextEvent()
	{
		// Blocks until one event is available, delivering due timeout callbacks while it waits,
		// then delivers that event to the queued-mode listeners.
		EventObject event = null;

		boolean deliverTimeoutCallbacks = false;

		// This little dance is so that we don't hold the eventQueue lock
		// while delivering timeout events.

		do
		{
			synchronized(eventQueue)
			{
				// Exits once an event has been taken or the wait has timed out; an
				// InterruptedException is swallowed and the loop simply waits again.
				while(event == null && !deliverTimeoutCallbacks)
				{
					try
					{
						// The wait is bounded by getMaxWaitTime: if the nearest listener timeout
						// is 2.5 s away the wait is 2500 ms, and if the queue is still empty
						// afterwards, timeout callbacks run outside the eventQueue lock and the
						// loop waits again.
						while (eventQueue.isEmpty())
						{
							eventQueue.wait(getMaxWaitTime());
							if (eventQueue.isEmpty())
							{
								deliverTimeoutCallbacks = true;
								break;
							}
						}
						if (!deliverTimeoutCallbacks)
						{
							// Events leave from the head, so pushbackEvent with head=true places
							// an event ahead of everything already queued.
							event = (EventObject)eventQueue.remove(0);
						}
					}
					catch(InterruptedException ie)
					{
					}
				}

			}

			if (deliverTimeoutCallbacks)
			{
				deliverTimeoutCallbacks();
				deliverTimeoutCallbacks = false;
			}

		}
		while(event == null);

		if (event == null)
		{
			return true;
		}

		// Only UniConfEvent objects are put into eventQueue, by enqueueOrDeliverUniConfEvent and
		// pushbackEvent.
		UniConfEvent uce = (UniConfEvent)event;
		try
		{
			// The listener array is taken at delivery time, so a listener removed after the event
			// was queued does not receive it.
			UniConfEventListener[] queuedListeners = null;
			synchronized(listenersLock)
			{
				queuedListeners = queuedModeEventListeners;
			}
			uce.deliverEvent(queuedListeners);
		}
		catch(Throwable t)
		{
			logger.log(Level.SEVERE, logPrefix + "UniConfClient.dispatchNextEvent(" + uce + ")", t);
		}

		// Disconnected and failed events end dispatch: after all queued listeners have seen the
		// event, the state is set, the socket closed and false returned.
		if (uce.isDisconnectedEvent())
		{
			setConnectionState(Disconnected);
			closeSocket();
			return false;
		}

		if(uce.isFailedEvent())
		{
			setConnectionState(Failed);
			closeSocket();
			return false;
		}

		return true;
	}

	/**
	 * Starts a thread to deliver events in queued mode.
	 * This thread is not created if the calling application
	 * supplied its own event dispatch thread; that thread is
	 * started here if it is not running yet.
	 * If the thread has already been created, that thread is used.
	 */
	private synchronized void startEventDispatchThreadIfNecessary()
	{
		// With an external thread, a supplied thread that has not started is made a daemon and
		// started here. setDaemon runs before start because Thread rejects it on a live thread,
		// and a daemon thread does not keep the JVM running.
		if (!externalEventDispatchThread && eventDispatchThread == null)
		{
			eventDispatchThread = new EventDispatchThread();
		}
		if (eventDispatchThread != null && !eventDispatchThread.isAlive())
		{
			eventDispatchThread.setDaemon(true);
			eventDispatchThread.start();
		}
	}

	/**
	 * Signals an event to the thread running so it re-evaluates
	 * if it needs to get out of the existing wait.
	 * This is necessary when 
	 * - a new queued mode listener has been added
	 * - a listener has been removed
	 */
	private synchronized void tickleEventDispatchThread()
	{
		// A no-op event appended to the queue wakes the waiting dispatcher, which then recomputes
		// its wait from the current listener set before waiting again.
		if (eventDispatchThread != null) {
			pushbackEvent(new UniConfEvent(this, null, new String[]{UniConfEvent.ArgNoOp}), false);
		}
	}


	//////////////////////////////////////////////////////
	//                  UniConfReaderThread             //
	//////////////////////////////////////////////////////

	private class UniConfReaderThread extends Thread
	{

		public UniConfReaderThread()
		{
			super("UniConfClient.UniConfReaderThread");
		}

		/**
		 * Collects unescaped tokens into the current line until a "\n" token arrives, then handles
		 * that line as one reply or notice.
		 */
		public void run()
		{
			LinkedList tokens = new LinkedList();

			gobble_loop:
			while(true)
			{
				// If we have been asked to disconnect, do so
				if (connectionState == Disconnecting)
				{
					logger.info(getName() + ": Disconnecting");
					enqueueOrDeliverUniConfEvent(null, new String[]{UniConfEvent.ArgDisconnected}, true);
					break gobble_loop;
				}


				try
				{
					// readToken blocks until the daemon sends data; null means end of stream.
					String token = fromUniConfDaemon.readToken();
					// EOF is reported as a failed event to both queued and direct listeners, after
					// which the thread closes the socket and ends.
					if (token == null) {
						logger.info(getName() + ": Received EOF from UniConfDaemon");
						enqueueOrDeliverUniConfEvent(null, new String[]{UniConfEvent.ArgFailed}, true);
						break gobble_loop;
					} else if (token.equals("\n")) {
						String[] args = (String[])tokens.toArray(new String[tokens.size()]);
						tokens.clear();

						// Process the tokens

						if (args.length > 0)
						{
							// The first word of the line is mapped to a reply bit, which is later
							// tested against the command's mask of valid replies.
							int reply = UniConfCommand.replyToBit(args[0]);

							UniConfCommand command = null;

							// Notices are unsolicited and do not consume a queued command. A
							// notice for "tmp/stats/cpu" starts with "tmp/stats/" and is dropped
							// without becoming an event.
							if (UniConfCommand.isNoticeReply(reply))
							{
								if (args.length > 1 && args[1] != null)
								{
									String key = args[1];
									for(Iterator iterator = discardableKeyPrefixes.iterator(); iterator.hasNext();)
									{
										String prefix = (String)iterator.next();
										if(key.startsWith(prefix))
										{
											// Discard
											args = null;
											break;
										}
									}
								}
							} 
							else
							{
								// Any other reply belongs to the first incomplete command in the
								// queue.
								command = getActiveCommand();

								if (command == null || !command.hasBeenSent())
								{
									logger.info("WARNING: Reply (" + args[0] + ") received when none expected.");
								}
								else 
								{
									// A reply outside the command's valid set is only logged; it
									// is still processed and delivered.
									if ((command.getValidReplies() & reply) == 0)
									{
										logger.info("WARNING: Invalid reply (" + args[0] + ") received for command: " + command);
									}
									// Marking completion lets the next getActiveCommand pop this
									// command, so the sendCommand(null) below can write the next
									// one.
									if (UniConfCommand.isCompletionReply(reply))
									{
										command.commandComplete(args[0]);
									}

									// While no daemon version is known, a FAIL to a command's
									// first send pushes a noop ahead of it and marks the command
									// unsent, and this reply produces no event. The
									// getNumTimesSent check limits this to the first send.
									if (uniconfDaemonVersion == 0 && reply == UniConfCommand.FAIL && command.getNumTimesSent() == 1)
									{
										// uniconfDaemonVersion not updated yet. Probably not supporting "version" command...
										pushNoop();
										command.markUnsent();
										args = null;
									}
								}
							}

							// A null args means the line was discarded above, so neither queued
							// nor direct listeners see it.
							if (args != null)
							{
								enqueueOrDeliverUniConfEvent(command, args, false);
							}

							// Runs after every non-empty line, so once the head command has
							// completed, the next unsent command, or a pushed noop, is written.
							sendCommand(null); // Flush command queue
						}
					} else {
						// Process unescaped tokens
						tokens.add(WvTclString.wvTclUnescape(token));
					}   

				} catch(Exception e) {

					// Any exception while reading or handling a line ends the thread with a failed
					// event to all listeners.
					logger.log(Level.SEVERE, getName() + ": Exception", e);
					enqueueOrDeliverUniConfEvent(null, new String[]{UniConfEvent.ArgFailed}, true);
					break gobble_loop;

				}
			} // end gobble_loop

			// Reached on every exit from the loop, so the transport is closed whenever the reader
			// stops.
			closeSocket();
			logger.info(getName() + ": Thread terminating");

		} // run

	} // class UniConfReaderThread


	private Thread uniConfReaderThread = null;
	/**
	 * Recorded by getActiveCommand when it pops a completed command; only dumpCommandQueue reads
	 * it.
	 */
	private UniConfCommand lastCompletedCommand;
	/**
	 * Synchronized so that concurrent starts cannot create two reader threads; a finished reader
	 * is replaced by a fresh thread.
	 */
	private synchronized void startUniConfReaderThreadIfNecessary()
	{
		if (uniConfReaderThread == null || !uniConfReaderThread.isAlive())
		{
			uniConfReaderThread = new UniConfReaderThread();
			uniConfReaderThread.setDaemon(true);
			uniConfReaderThread.start();
		}
	}

	/**
	 * Routes one line's arguments: toAllListeners sends to both listener sets, otherwise the
	 * current mode picks the queued or the direct path.
	 */
	private void enqueueOrDeliverUniConfEvent(UniConfCommand command, String[] args, boolean toAllListeners)
	{
		// Only the first reply to a version command while the flag is set updates the version; the
		// version is reset to 0 before parsing so any failure leaves 0.
		if (versionResponseExpected && command != null && "version".equals(command.getCommandVerb()))
		{
			// Record the daemon version from the reply to the "version"
			// command; 0 means the version is unknown.
			uniconfDaemonVersion = 0;
			int reply = UniConfCommand.replyToBit(args[0]);
			// The version number is read only when the reply bit equals 1 and a second argument
			// exists; otherwise the version stays 0.
			if (reply == 1 && args.length > 1)
			{
				try
				{
					uniconfDaemonVersion = Integer.parseInt(args[1]);
				} catch(NumberFormatException nfe) {
					// Probably not supporting "version" command...
					uniconfDaemonVersion = 0;
					logger.warning(logPrefix + "Invalid uniconf daemon version: " + args[1]);
				}
			}
			logger.info(logPrefix + "Uniconf daemon version: " + uniconfDaemonVersion);
			versionResponseExpected = false;
		}
		// Disconnected and failed events use toAllListeners so that listeners in both modes learn
		// of them; each path gets its own event object.
		if (toAllListeners || mode == QueuedMode)
		{
			UniConfEvent event = new UniConfEvent(this, command, args);
			synchronized(eventQueue)
			{
				eventQueue.add(event);
				eventQueue.notify();
			}
		}
		if (toAllListeners || mode == DirectMode)
		{
			// When toAllListeners is set, a listener registered for both
			// queued and direct mode receives the event twice.
			UniConfEvent event = new UniConfEvent(this, command, args);
			try
			{
				// Direct delivery runs on the reader thread, so a slow direct listener delays the
				// reading of further replies.
				UniConfEventListener[] directListeners = null;
				synchronized(listenersLock)
				{
					directListeners = directModeEventListeners;
				}
				event.deliverEvent(directListeners);
			}
			catch(Throwable t)
			{
				logger.log(Level.SEVERE, logPrefix + "UniConfClient.enqueueOrDeliverUniConfEvent(" + event + ")", t);
			}
		}
	}

	//////////////////////////////////////////////////////
	//       Sending UniConf commands to daemon         //
	//////////////////////////////////////////////////////

	public void sendNoop() throws IOException
	{
		String cmd = "noop";
		sendCommand(new UniConfCommand(cmd, null, UniConfCommand.NoopReplies));
	}

	public void sendGet(String key) throws IOException
	{
		// The key is escaped so spaces or special characters stay a single word; the unescaped key
		// is also stored in the command object.
		String cmd = "get " + WvTclString.wvTclEscape(key);
		sendCommand(new UniConfCommand(cmd, key, UniConfCommand.GetReplies));
	}

	public void sendSet(String key, String value) throws IOException
	{

		String cmd = "set " + WvTclString.wvTclEscape(key) + " " + WvTclString.wvTclEscape(value);
		sendCommand(new UniConfCommand(cmd, null, UniConfCommand.SetReplies));
	}

	/**
	 * Keys and values are paired by index: with keys [a,b] and values [1], a gets "1" and b the
	 * escaped empty string. Values beyond the last key are ignored, and with no keys the command
	 * is just "setv".
	 */
	public void sendSetv(Vector keys, Vector values) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < keys.size(); ++i)
		{
			String key = (String)keys.elementAt(i);
			String value = i < values.size() ? (String)values.elementAt(i) : null;
			if (value == null) {
				value = "";
			}

			sb.append(' ');
			sb.append(WvTclString.wvTclEscape(key));
			sb.append(' ');
			sb.append(WvTclString.wvTclEscape(value));
		}

		String cmd = "setv" + sb;
		sendCommand(new UniConfCommand(cmd, null, UniConfCommand.SetvReplies));
	}

	public void sendDel(String key) throws IOException
	{
		String cmd = "del " + WvTclString.wvTclEscape(key);
		sendCommand(new UniConfCommand(cmd, null, UniConfCommand.DelReplies));
	}

	public void sendSubt(String key, boolean recurse) throws IOException
	{
		// The recurse flag is sent as "1" or "0".
		String cmd = "subt " + WvTclString.wvTclEscape(key) + " " + (recurse ? "1" : "0");
		sendCommand(new UniConfCommand(cmd, key, UniConfCommand.SubtReplies));
	}

	public void sendHchild(String key) throws IOException
	{
		String cmd = "hchild " + WvTclString.wvTclEscape(key);
		sendCommand(new UniConfCommand(cmd, key, UniConfCommand.HchildReplies));
	}

	public void sendCommit() throws IOException
	{
		String cmd = "commit";
		sendCommand(new UniConfCommand(cmd, null, UniConfCommand.CommitReplies));
	}

	public void sendRefresh() throws IOException
	{
		String cmd = "refresh";
		sendCommand(new UniConfCommand(cmd, null, UniConfCommand.RefreshReplies));
	}

	public void sendQuit() throws IOException
	{
		String cmd = "quit";
		sendCommand(new UniConfCommand(cmd, null, UniConfCommand.QuitReplies));
	}

	public void sendHelp() throws IOException
	{
		String cmd = "help";
		sendCommand(new UniConfCommand(cmd, null, UniConfCommand.HelpReplies));
	}

	public void sendRestrict(String key) throws IOException
	{
		String cmd = "restrict " + WvTclString.wvTclEscape(key);
		sendCommand(new UniConfCommand(cmd, null, UniConfCommand.RestrictReplies));
	}

	public void sendVersion() throws IOException
	{
		String cmd = "version";
		sendCommand(new UniConfCommand(cmd, null, UniConfCommand.VersionReplies));
	}

	/**
	 * Pops completed commands from the head, remembering the last one, and returns the first
	 * incomplete command, or null when the queue is drained. It is called from sendCommand while
	 * that method already holds the commandQueue lock, which Java monitors allow.
	 */
	private UniConfCommand getActiveCommand()
	{
		synchronized(commandQueue)
		{
			while (commandQueue.size() > 0)
			{
				UniConfCommand c  = (UniConfCommand)commandQueue.getFirst();
				if (!c.isComplete()) {
					return c;
				}
				lastCompletedCommand = c;
				commandQueue.removeFirst();
			}
			return null;
		}
	}

	/**
	 * A null command only flushes. Commands queued while toUniConfDaemon is null wait in the queue
	 * and are written once start() supplies a writer.
	 */
	private void sendCommand(UniConfCommand command) throws IOException
	{
		synchronized(commandQueue)
		{
			if (command != null)
			{
				commandQueue.add(command);
			}
			if (toUniConfDaemon == null)
			{
				// Nothing we can do ...
				return;
			}
			// The loop stops once the head command has been sent, so at most one unanswered
			// command is on the wire. With [get, set] both unsent, only get is written; set
			// follows after get's completion reply.
			while ((command = getActiveCommand()) != null && !command.hasBeenSent())
			{
				toUniConfDaemon.write(command.getCommand() + "\n");
				toUniConfDaemon.flush();
				command.commandSent();
			}
		}
	}

	/**
	 * addFirst puts the noop ahead of the command that just failed; it is written by the next
	 * sendCommand call, not here.
	 */
	private void pushNoop() throws IOException
	{
		synchronized(commandQueue)
		{
			UniConfCommand command = new UniConfCommand("noop", null, UniConfCommand.NoopReplies);
			commandQueue.addFirst(command);
		}
	}

	public void dumpCommandQueue()
	{
		logger.info(logPrefix + "Command queue:");
		logger.info(logPrefix + "lastCompletedCommand: " + lastCompletedCommand);
		synchronized(commandQueue)
		{
			int i = 0; 
			for(Iterator it = commandQueue.iterator(); it.hasNext();)
			{
				logger.info(logPrefix + "  [" + (i++) + "] " + it.next());
			}
		}
	}

	//////////////////////////////////////////////////////
	//               Timeout Callbacks                  //
	//////////////////////////////////////////////////////

	private long getMaxWaitTime()
	{
		// Returns the time until the nearest queued-listener timeout, clamped to 100..60000 ms: 30
		// ms away gives 100, a timeout already past gives 100, five minutes away gives 60000, and
		// no timeouts (all Long.MAX_VALUE) gives 60000.
		UniConfEventListener[] queuedListeners = null;
		long nextTimeout;
		int i;
		synchronized(listenersLock)
		{
			queuedListeners = queuedModeEventListeners;

			nextTimeout = Long.MAX_VALUE;
		}

		for (i = 0; i < queuedListeners.length; i++)
		{
			long timeoutTime = queuedListeners[i].getTimeOfNextTimeout();
			if (timeoutTime < nextTimeout)
			{
				nextTimeout = timeoutTime;
			}
		}

		// Ensure that the timeout value falls within reasonable limits.

		final long enforcedMax	= 60000;	// 1 minute
		final long enforcedMin	= 100;	// 100 milliseconds

		long maxWait = enforcedMax;  /* calculate remaining time for timeout */
		if (nextTimeout < Long.MAX_VALUE)
		{
			maxWait = nextTimeout - System.currentTimeMillis();
		}

		if (maxWait < enforcedMin) maxWait = enforcedMin;
		if (maxWait > enforcedMax) maxWait = enforcedMax;

		return maxWait;
	}

	/**
	 * Calls timeoutOccurred on every queued listener whose timeout time is at or before now; a
	 * listener reporting Long.MAX_VALUE is never called. Each call's exception is logged on its
	 * own, so one failing listener does not block the others.
	 */
	private void deliverTimeoutCallbacks()
	{
		UniConfEventListener[] queuedListeners = null;
		int i;
		synchronized(listenersLock)
		{
			queuedListeners = queuedModeEventListeners;
		}

		for (i = 0; i < queuedListeners.length; i++)
		{
			long timeoutTime = queuedListeners[i].getTimeOfNextTimeout();
			if (timeoutTime <= System.currentTimeMillis())
			{
				try
				{
					queuedListeners[i].timeoutOccurred();
				}
				catch(Exception e)
				{
					logger.log(Level.SEVERE, logPrefix + "UniConfClient.deliverTimeoutCallbacks", e);
				}
			}
		}
	}

	//////////////////////////////////////////////////////
	//                 Synchronous Fetch                //
	//                                                  //
	// This method provides a sychronous API to         //
	// UniConf, which allows clients to fetch data from //
	// the UniConf database synchronously.              //
	//////////////////////////////////////////////////////

	public boolean currentThreadCanWait()
	{
		// A fetch waits for events that the dispatch thread delivers after the reader thread has
		// read them, so blocking either of those threads would stop the very events the fetch
		// needs.
		return Thread.currentThread() != eventDispatchThread && Thread.currentThread() != uniConfReaderThread;
	}

	/**
	 * Registers a Fetcher as a queued-mode listener, waits up to maxWaitMillis, and removes it in
	 * finally. The Fetcher is returned even on timeout or error, which is only logged, so callers
	 * check areAllKeysAvailable.
	 */
	public UniConfKeyCacheAdapter synchronousFetch(String[] requiredKeys, long maxWaitMillis)
	{
		if (!currentThreadCanWait()) {
			throw new IllegalStateException("UniConfClient.synchronousFetch() cannot be called from the event dispatch thread.");
		}

		Fetcher fetcher = new Fetcher(requiredKeys);
		try {
			addUniConfEventListener(fetcher);
			fetcher.waitUntilAllKeysAvailable(maxWaitMillis);
		} catch(Exception e) {
			logger.log(Level.SEVERE, "Fetch failed", e);
		} finally {
			removeUniConfEventListener(fetcher);
		}
		return fetcher;
	}

	/**
	 * Supplies the requested keys to the key-cache adapter through getRequiredKeys; the waiting
	 * and value storage come from UniConfKeyCacheAdapter.
	 */
	private class Fetcher extends UniConfKeyCacheAdapter
	{
		private final String[] requiredKeys;

		public Fetcher(String requiredKeys[])
		{
			this.requiredKeys = requiredKeys;
		}

		public String[] getRequiredKeys()
		{
			return requiredKeys;
		}
	}

	/**
	 * The single-key overloads turn an incomplete fetch into an IOException and otherwise return
	 * the value, or the given default through the adapter's overload.
	 */
	public String synchronousFetch(String requiredKey, long maxWaitMillis)
		throws IOException
	{
		UniConfKeyCacheAdapter kca = synchronousFetch(new String[]{requiredKey}, maxWaitMillis);
		if (!kca.areAllKeysAvailable())
		{
			throw new IOException("Request timed out");
		}
		return kca.getKeyValue(requiredKey);
	}

	public String synchronousFetch(String requiredKey, String defaultValue, long maxWaitMillis)
		throws IOException
	{
		UniConfKeyCacheAdapter kca = synchronousFetch(new String[]{requiredKey}, maxWaitMillis);
		if (!kca.areAllKeysAvailable())
		{
			throw new IOException("Request timed out");
		}
		return kca.getKeyValue(requiredKey, defaultValue);
	}

	public int synchronousFetch(String requiredKey, int defaultValue, long maxWaitMillis)
		throws IOException
	{
		UniConfKeyCacheAdapter kca = synchronousFetch(new String[]{requiredKey}, maxWaitMillis);
		if (!kca.areAllKeysAvailable())
		{
			throw new IOException("Request timed out");
		}
		return kca.getKeyValue(requiredKey, defaultValue);
	}

	public boolean synchronousFetch(String requiredKey, boolean defaultValue, long maxWaitMillis)
		throws IOException
	{
		UniConfKeyCacheAdapter kca = synchronousFetch(new String[]{requiredKey}, maxWaitMillis);
		if (!kca.areAllKeysAvailable())
		{
			throw new IOException("Request timed out");
		}
		return kca.getKeyValue(requiredKey, defaultValue);
	}

	//////////////////////////////////////////////////////
	//                     Commands                     //
	//////////////////////////////////////////////////////

	/*
	 * The functions in this section JavaCLI_* offer the
	 * ability to command the UniConfDaemon in the form
	 * of the JavaCLI package.
	 */
	
	public void pushbackNotice(String key, String value, boolean head)
	{
		// Injects a synthetic NOTICE event into the queued path only; direct-mode listeners never
		// see it, and head=true lets it jump ahead of queued events.
		pushbackEvent(new UniConfEvent(this, null, new String[]{"NOTICE", key, value }), head);
	}

	/**
	 * Appends or prepends under the eventQueue lock and notifies one waiter, which is enough
	 * because only the dispatch thread waits on this queue.
	 */
	private void pushbackEvent(UniConfEvent event, boolean head)
	{
		synchronized(eventQueue)
		{
			if (head)
			{
				eventQueue.add(0, event);
			}
			else
			{
				eventQueue.add(event);
			}

			eventQueue.notify();
		}
	}

	/**
	 * argStrings appears to include the command word itself, so a location needs two entries;
	 * fewer prints usage. The result is connect()'s outcome as a Boolean.
	 */
	private Object JavaCLI_connect(String argStrings[], int argInts[], boolean argBooleans[], int argTypes[])
	{
		if (argStrings.length < 2) {
			out.println("  connect <location>   Connect to a uniconf daemon, where 'location' can be:");
			out.println("          - a Unix Domain socket, specified as \"unix:path\"");
			out.println("          - a TCP socket, specified as \"tcp:[host:]port\" (if host is omitted, " +
			            "127.0.0.1 is assumed)");
			out.println("          - null or the empty string to indicate 'use the default for ZentatecBlue'");
			return null;
		}

		return new Boolean(connect(argStrings[1]));
	}

	private Object JavaCLI_noop(String argStrings[], int argInts[], boolean argBooleans[], int argTypes[])
		throws IOException
	{
		if (argStrings.length < 1) {
			out.println("  noop                 Send 'noop' command to the UniConf daemon.");
			return null;
		}

		sendNoop();
		return null;
	}

	private Object JavaCLI_get(String argStrings[], int argInts[], boolean argBooleans[], int argTypes[])
		throws IOException
	{
		if (argStrings.length < 2) {
			out.println("  get <key>            Send 'get' command to the UniConf daemon.");
			return null;
		}

		// Without this check sendGet would queue the command silently until a connection starts.
		if (toUniConfDaemon == null) {
			out.println("Not connected yet: use 'connect' command.");
			return null;
		}

		sendGet(argStrings[1]);
		return null;
	}

	private Object JavaCLI_set(String argStrings[], int argInts[], boolean argBooleans[], int argTypes[])
		throws IOException
	{
		if (argStrings.length < 3) {
			out.println("  set <key> <value>    Send 'set' command to the UniConf daemon.");
			return null;
		}

		if (toUniConfDaemon == null) {
			out.println("Not connected yet: use 'connect' command.");
			return null;
		}

		// Both arguments pass through Unicode.unescape, and the raw and unescaped forms are
		// printed so the conversion can be checked.
		String key = Unicode.unescape(argStrings[1]);
		String val = Unicode.unescape(argStrings[2]);

		System.out.println("Given       (" + argStrings[1] + ") = (" + argStrings[2] + ")");
		System.out.println("Sending set (" + key + ") = (" + val + ")");

		sendSet(key, val);

		return null;
	}

	private Object JavaCLI_del(String argStrings[], int argInts[], boolean argBooleans[], int argTypes[])
		throws IOException
	{
		if (argStrings.length < 2) {
			out.println("  del <key>            Send 'del' command to the UniConf daemon.");
			return null;
		}

		if (toUniConfDaemon == null) {
			out.println("Not connected yet: use 'connect' command.");
			return null;
		}

		sendDel(argStrings[1]);
		return null;
	}

	private Object JavaCLI_subt(String argStrings[], int argInts[], boolean argBooleans[], int argTypes[])
		throws IOException
	{
		if (argStrings.length < 2) {
			out.println("  subt <key> [<recurse:true|false>]   Send 'subt' command to the UniConf daemon.");
			return null;
		}

		if (toUniConfDaemon == null) {
			out.println("Not connected yet: use 'connect' command.");
			return null;
		}

		// The recurse flag comes from argBooleans[2] when present and defaults to false.
		sendSubt(argStrings[1], (argBooleans.length > 2) ? argBooleans[2] : false);
		return null;
	}

	private Object JavaCLI_hchild(String argStrings[], int argInts[], boolean argBooleans[], int argTypes[])
		throws IOException
	{
		if (argStrings.length < 2) {
			out.println("  hchild <key>         Send 'hchild' command to the UniConf daemon.");
			return null;
		}

		if (toUniConfDaemon == null) {
			out.println("Not connected yet: use 'connect' command.");
			return null;
		}

		sendHchild(argStrings[1]);
		return null;
	}

	private Object JavaCLI_commit(String argStrings[], int argInts[], boolean argBooleans[], int argTypes[])
		throws IOException
	{
		if (argStrings.length < 1) {
			out.println("  commit               Send 'commit' command to the UniConf daemon.");
			return null;
		}

		if (toUniConfDaemon == null) {
			out.println("Not connected yet: use 'connect' command.");
			return null;
		}

		sendCommit();
		return null;
	}

	private Object JavaCLI_refresh(String argStrings[], int argInts[], boolean argBooleans[], int argTypes[])
		throws IOException
	{
		if (argStrings.length < 1) {
			out.println("  refresh              Send 'refresh' command to the UniConf daemon.");
			return null;
		}

		if (toUniConfDaemon == null) {
			out.println("Not connected yet: use 'connect' command.");
			return null;
		}

		sendRefresh();
		return null;
	}

	private Object JavaCLI_uniquit(String argStrings[], int argInts[], boolean argBooleans[], int argTypes[])
		throws IOException
	{
		if (argStrings.length < 1) {
			out.println("  uniquit              Send 'quit' command to the UniConf daemon.");
			return null;
		}

		if (toUniConfDaemon == null) {
			out.println("Not connected yet: use 'connect' command.");
			return null;
		}

		sendQuit();
		return null;
	}

	private Object JavaCLI_unihelp(String argStrings[], int argInts[], boolean argBooleans[], int argTypes[])
		throws IOException
	{

		if (argStrings.length < 1) {
			out.println("  unihelp              Send 'help' command to the UniConf daemon.");
			return null;
		}

		if (toUniConfDaemon == null) {
			out.println("Not connected yet: use 'connect' command.");
			return null;
		}

		sendHelp();
		return null;
	}

	private Object JavaCLI_restrict(String argStrings[], int argInts[], boolean argBooleans[], int argTypes[])
		throws IOException
	{
		if (argStrings.length < 2) {
			out.println("  restrict <key>       Send 'restrict' command to the UniConf daemon.");
			return null;
		}

		if (toUniConfDaemon == null) {
			out.println("Not connected yet: use 'connect' command.");
			return null;
		}

		sendRestrict(argStrings[1]);
		return null;
	}

	/**
	 * Reads the listener arrays, queue sizes and thread states without taking their locks, so the
	 * values are a snapshot; maxWaitTime is computed relative to the current time.
	 */
	public void dumpDebugInfo()
	{
		logger.info(logPrefix + "State of UniConfClient:");
		logger.info(logPrefix + "  whereConnected: " + whereConnected);
		logger.info(logPrefix + "  connectionState: " + connectionStateName(connectionState));
		logger.info(logPrefix + "  mode: " + (mode ? "(Queued)" : "(Direct)"));
		logger.info(logPrefix + "  externalEventDispatchThread: " + externalEventDispatchThread);
		logger.info(logPrefix + "  toUniConfDaemon:   " + toUniConfDaemon);
		logger.info(logPrefix + "  fromUniConfDaemon: " + fromUniConfDaemon);
		logger.info(logPrefix + "  # queuedModeEventListeners: " + queuedModeEventListeners.length);
		logger.info(logPrefix + "  # directModeEventListeners: " + directModeEventListeners.length);
		logger.info(logPrefix + "  maxWaitTime: " + getMaxWaitTime());
		logger.info(logPrefix + "  commandQueue.size: " + commandQueue.size());
		logger.info(logPrefix + "  uniConfReaderThread: " + uniConfReaderThread + ", isAlive: " + (uniConfReaderThread != null && uniConfReaderThread.isAlive()));
		logger.info(logPrefix + "  eventDispatchThread: " + eventDispatchThread + ", isAlive: " + (eventDispatchThread != null && eventDispatchThread.isAlive()));
		logger.info(logPrefix + "  eventQueue.size: " + eventQueue.size());
	}

}
