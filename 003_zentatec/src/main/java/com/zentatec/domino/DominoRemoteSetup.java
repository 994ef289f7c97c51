package com.zentatec.domino;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class implements the Domino Remote Setup protocol.  The protocol is used by sending messages to a TCP socket listening at
 * port 8585 on the local machine.  Domino is required to be running in this mode to accept the remote setup protocol commands.
 */
public class DominoRemoteSetup
{
	private static Logger logger = Logger.getLogger("com.zentatec.domino.DominoRemoteSetup");

	private DominoServerInfo dsi;
	private String adminPassword;
	/**
	 * Set only by the first constructor, and null when the admin password is null. In that case
	 * the CertifierPassword write throws on getBytes(), and setup returns RemoteSetupFailure.
	 */
	private String obfuscatedAdminPassword;

	private static final int dominoRemoteSetupPort = 8585;
	private static final int waitFordominoRemoteSetupPortMilliseconds = 1000;
	private Socket socket;
	private DRSInputStream in;
	private DRSOutputStream out;

	private boolean verbose;
	private boolean logSetupProgress;

	/**
	 * Result codes returned by isRemoteSetupNecessary() and performRemoteSetup().
	 */
	public static final int RemoteSetupUnnecessary = 0;
	public static final int RemoteSetupNecessary   = 1;
	public static final int RemoteSetupFailure     = 2;
	public static final int RemoteSetupSucceeded   = 3;

	public DominoRemoteSetup(DominoServerInfo dsi)
	{
		this.dsi = dsi;
		this.adminPassword = dsi.getAdminUserInfo().getPassword();
		obfuscatedAdminPassword = null;
		if (adminPassword != null) {
			obfuscatedAdminPassword = obfuscatePassword(adminPassword);
		}
	}

	//We need this ctor if we want to use this class just to exit Domino's listen mode.
	public DominoRemoteSetup()
	{
	}


	/**
	 * Determines whether or not the Domino Remote Setup listen port is being monitored.  If so, then Domino server appears to
	 * be not set up and remote setup may still be required.
	 * 
	 * @return RemoteSetupNecessary if the listen port is being monitored.
	 *         RemoteSetupUnnecessary if the listen port is not being monitored.
	 *         RemoteSetupFailure if there was an unexpected error opening and monitoring the listen port.
	 */
	public int isRemoteSetupNecessary()
	{
		//Has the caller already opened the socket to determine that remote setup is necessary.
		if (socket != null) return RemoteSetupNecessary;

		// Three outcomes: an open error returns Failure, a refused or timed-out connect leaves
		// socket null and returns Unnecessary, and a live connection is kept open for
		// performRemoteSetup().
		return !openRemoteSetupSocket(true) ? RemoteSetupFailure : (socket == null ? RemoteSetupUnnecessary : RemoteSetupNecessary);
	}


	/**
	 * Performs the remote setup.  Sequence is:
	 * 1. Creates a socket.
	 * 2. If an exception is thrown, then close socket and return error code.
	 * 3. If connect fails (domino not in listen mode), then close socket and return 'unnecessary' code.
	 * 4. Perform remote setup using given socket.
	 * 5. Exit Domino's listen mode.
	 * 
	 * @return RemoteSetupUnnecessary if we never succeeded in connecting and Domino isn't in remote listen mode.
	 *         RemoteSetupFailure if we succeeded connecting but remote setup failed.
	 *         RemoteSetupSucceeded if we succeeded connecting and remote setup succeeded.
	 */
	public int performRemoteSetup(String who, boolean verbose)
	{
		this.verbose = verbose;

		if (who == null) who = "DominoRemoteSetup";

		//Assume that if some other code has opened the socket to check if remote setup is necessary, then this code doesn't need
		//to do it again.
		if (socket == null) {
			if (!openRemoteSetupSocket(true)) {
				return RemoteSetupFailure;
			}
		}

		//If we had no problem opening the socket but the socket isn't open, then it means that Domino is
		//not currently in remote setup listen mode.  No problems, but nothing to do, so just return at this time.
		if (socket == null) {
			return RemoteSetupUnnecessary;
		}

		boolean setupOK = false;
		try {

			// Paired with sinitThread in the finally block, so the thread is reinitialised on
			// every exit path, including exceptions.
			DominoThreadManager.stermThread(who, true);

			logger.info("DominoRemoteSetup: Connecting to server...");

			drsConnect();

			logger.info("DominoRemoteSetup: Connected to server.");
			logger.info("DominoRemoteSetup: Initializing configuration...");

			// Every command that gets a reply must have it read before the next command is sent,
			// or later replies go to the wrong request. That is why replies are read even when
			// they are discarded.
			drsGetLaunchPath();
			String dataDir    = drsGetDataDir();
			drsSetDataDir(dataDir);
			drsReadIniValue("ServerSetup");
			drsReadIniValue("KitType");
			drsPing();
			drsIisStatus();
			// Indexes 1 of 2 and 3 of 6 are read, but the values are replaced right below. The
			// reads are kept for stream alignment.
			String hostname          = drsGetHostInfo()[1];
			String serverHostName    = drsGetPorts()[3];
			drsReadIniValue("ASPInstall");

			//Override the reported values with the fully qualified host name.
			hostname = dsi.getFullyQualifiedHostname();
			serverHostName = dsi.getFullyQualifiedHostname();

			logger.info("DominoRemoteSetup: Initialization done.");
			logger.info("DominoRemoteSetup: Performing remote server setup...");

			drsSetKey();
			drsWriteValue("ServerType", "1");
			drsWriteValue("SerialPort", "-1");
			drsWriteValue("ServerIDFile", "0");
			drsWriteValue("ServerIDFileName", "server.id");
			drsWriteValue("$CountryCode", "*NULL*");
			drsWriteValue("OrgName", dsi.getOrganizationName());
			drsWriteValue("CertIDFile", "0");
			drsWriteValue("CertIDFileName", "cert.id");
			drsWriteValue("CertifierPassword", obfuscatedAdminPassword); //Same password as the admin password
			drsWriteValue("DomainName", dsi.getDominoDomainName());
			drsWriteValue("LastName", dsi.getAdminUserInfo().getUsername());
			drsWriteValue("FirstName", "*NULL*");
			drsWriteValue("Middle", "*NULL*");
			drsWriteValue("MinPasswordLength", "1");
			drsWriteValue("AdminIDFile", "0");
			drsWriteValue("AdminIDFileName", "*NULL*");
			drsWriteValue("AdminPassword", obfuscatedAdminPassword);
			drsWriteValue("ServerName", dsi.getServerName());
			drsWriteValue("ServerTasks", "Update,Replica,Router,AMgr,AdminP,CalConn,Sched,IMAP,POP3,RnRMgr");
			drsSetIniValue("DisableLDAPOnAdmin", "1");
			drsWriteValue("DOLS", "1");
			drsWriteList("Ports", "0");
			drsWriteList("PortNames", "TCPIP");
			drsWriteList("NotesNamedNetwork", "TCPIP Network");
			drsWriteList("NotesNamedNetworkCustom", "0");
			drsWriteList("NetworkAddress", hostname);
			drsWriteList("Encryption", "0");
			drsWriteList("Compression", "0");
			drsWriteValue("SMTPEnabled", "1");
			drsWriteValue("ServerHostName", serverHostName);
			drsWriteValue("Log_Replication", "1"); //Log replication events
			drsWriteValue("Log_Sessions", "1"); //Log client sessions
			drsWriteValue("IISInstalled", "0");
			drsWriteValue("ProhibitAnonymousAccess", "0"); //Allow anonymous access
			drsWriteValue("LocalDomainAdmins", "1");
			drsCompleteSetup();

			//Override verbose setting to see how things are going...
			this.verbose = true;

			//Determine whether or not Domino server setup succeeded (or failed...)
			while (true) {
				// Items other than the two markers are consumed and dropped. An early end of
				// stream throws EOFException, which makes the result RemoteSetupFailure.
				String item = in.getNextItem();
				if (item.equals("*SETUP_OK*")) {
					setupOK = true;
					logger.info("DominoRemoteSetup: Setup OK.");
					break;
				} else if (item.equals("*SETUP_FAILED*")) {
					setupOK = false;
					logger.severe("DominoRemoteSetup: Setup failed!");
					break;
				}
			}
			this.verbose = verbose;

			// The disconnect reply is logged under the normal verbose rule, not as a progress
			// message.
			logSetupProgress = false;

			if (!drsDisconnect().equals("*ACK*")) {
				setupOK = false;
			}

			// The socket must be closed first, because exitListenMode() opens a new socket into
			// the same fields.
			closeRemoteSetupSocket();

			if (setupOK) {
				if (!exitListenMode()) return RemoteSetupFailure;
				logger.info("DominoRemoteSetup: Done.");
			}

		} catch (Exception e) {
			logger.log(Level.SEVERE, "DominoRemoteSetup", e);
			closeRemoteSetupSocket();
			return RemoteSetupFailure;
		} finally {
			DominoThreadManager.sinitThread(who);
		}

		// Reached only when the exchange ran without an exception and, if setup succeeded, listen
		// mode was exited.
		PasswordAndIDManager.saveCertifierPassword(adminPassword);
		PasswordAndIDManager.saveServerIDFile();

		closeRemoteSetupSocket();
		return setupOK ? RemoteSetupSucceeded : RemoteSetupFailure;
	}

	/**
	 * Tells Domino to exit listen (ie. setup) mode.  This is done by connecting to the listen port and issuing the EXIT command.
	 * A new socket and streams are opened for this and closed afterwards.
	 *
	 * @return  true if Domino is verified to have exited listen mode, or was not in listen mode.
	 *          false if Domino's post-exit state (in or out of listen mode) cannot be verified.
	 */
	public boolean exitListenMode()
	{
		try {
			logger.info("DominoRemoteSetup: Exiting listen mode...");

			//If the socket is null that means the open was successful, but we were unsuccessful
			//in connecting, which means Domino is not in listen mode and we have no problem.
			if (!openRemoteSetupSocket(true) || socket == null) {
				logger.info("DominoRemoteSetup: ...Domino was not in listen mode.");
				return true;
			}

			// Any reply other than *ACK* falls through to false. The finally block closes the
			// socket on every path.
			if (drsExit().equals("*ACK*")) {
				logger.info("DominoRemoteSetup: ...listen mode exited OK.");
				return true;
			}

		} catch (IOException e) {
			logger.log(Level.SEVERE, "DominoRemoteSetup", e);
		} finally {
			closeRemoteSetupSocket();
		}

		logger.info("DominoRemoteSetup: ...error exiting listen mode.");
		return false;
	}

	private String drsConnect() throws IOException
	{
		out.put("*CONNECT*");
		return in.getNextItem();
	}

	private String drsGetLaunchPath() throws IOException
	{
		out.put("*GET_LAUNCH_PATH*");
		return in.getNextItem();
	}

	private String drsGetDataDir() throws IOException
	{
		out.put("*GET_DATADIR*");
		String s = in.getNextItem();
		// Example: a reply of "1" followed by "/x" returns "/x", and any extra items are read and
		// dropped. A count outside 1 to 9, or a non-number, must itself start with "/" or an
		// IOException is thrown.
		try {
			//The reply may be an item count followed by that many items.
			int n = Integer.parseInt(s);
			if (n > 0 && n < 10) {
				String[] items = in.getNextItems(n);
				return items[0];
			}
		} catch (NumberFormatException e) {}
		if (s.startsWith("/")) return s;
		throw new IOException("Bad value received for data dir: '" + s + "'");
	}

	private void drsSetDataDir(String dataDir) throws IOException
	{
		out.put("*SET_DATADIR*");
		out.put(dataDir);
	}

	private String drsReadIniValue(String key) throws IOException
	{
		out.put("*READ_INI_VALUE*");
		out.put(key);
		return in.getNextItem();
	}

	private String[] drsPing() throws IOException
	{
		out.put("*PING*");
		return in.getNextItems(3);
	}

	private String drsIisStatus() throws IOException
	{
		out.put("*IIS_STATUS*");
		return in.getNextItem();
	}

	private String[] drsGetHostInfo() throws IOException
	{
		out.put("*GET_HOST_INFO*");
		return in.getNextItems(2);
	}

	private String[] drsGetPorts() throws IOException
	{
		out.put("*GET_PORTS*");
		return in.getNextItems(6);
	}

	private void drsSetKey() throws IOException
	{
		out.put("*SET_KEY*");
		out.put("1");
	}

	private void drsWriteValue(String key, String value) throws IOException
	{
		out.put("*WRITE_VALUE*");
		out.put(key);
		out.put(value);
	}

	private void drsSetIniValue(String key, String value) throws IOException
	{
		out.put("*SET_INI_VALUE*");
		out.put(key);
		out.put(value);
	}

	private void drsWriteList(String key, String value) throws IOException
	{
		out.put("*WRITE_LIST*");
		out.put("1");
		out.put(key);
		out.put(value);
	}

	private void drsCompleteSetup() throws IOException
	{
		out.put("*COMPLETE_SETUP*");
	}

	private String drsDisconnect() throws IOException
	{
		out.put("*DISCONNECT*");
		return in.getNextItem();
	}

	private String drsExit() throws IOException
	{
		out.put("*EXIT*");
		return in.getNextItem();
	}


	/**
	 * Obfuscates a password the way the remote setup protocol expects: each character code with its lowest bit flipped.
	 */
	private static String obfuscatePassword(String pw)
	{
		StringBuilder ob = new StringBuilder();
		for (int i=0; i < pw.length(); i++) {
			int o = pw.charAt(i);
			// The lowest bit is flipped: 'a' (97) becomes '`' (96) and 'b' (98) becomes 'c' (99).
			// Applying it twice restores the original.
			o += (o % 2 == 0 ? 1 : -1);
			ob.append((char)o);
		}
		return ob.toString();
	}


	/**
	 * Opens and connects a socket to the local server's DRS port.  If connect does not occur within timeout period, then closes the
	 * socket immediately.  If the specified 'createStreams' argument is true, the streams will also be created.
	 * 
	 * @return false if an unexpected error occured.  The socket and streams will always be null in this case.
	 *         true  if no unexpected error occured.  socket will be null if DRS port could not be successfully opened ("not listening").
	 */
	private boolean openRemoteSetupSocket(boolean createStreams)
	{
		try {

			InetAddress addr = InetAddress.getByName("localhost");
			SocketAddress sockaddr = new InetSocketAddress(addr, dominoRemoteSetupPort);
			// The socket is assigned before connect so that closeRemoteSetupSocket() can release
			// it if the connect fails.
			socket = new Socket();

			// A timeout after 1000 ms or a refusal means "not listening": socket is nulled and
			// true is returned. Any other exception returns false.
			socket.connect(sockaddr, waitFordominoRemoteSetupPortMilliseconds);
			if (createStreams) {
				in = new DRSInputStream(socket.getInputStream());
				out = new DRSOutputStream(socket.getOutputStream());
			}

		} catch (SocketTimeoutException e) {
			closeRemoteSetupSocket();
		} catch (ConnectException e) {
			closeRemoteSetupSocket();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "DominoRemoteSetup.openRemoteSetupSocket: " + e);
			closeRemoteSetupSocket();
			return false;
		}

		return true;
	}


	/**
	 * Closes the socket and streams, if they are non-null, then sets the socket and streams to null.
	 */
	private void closeRemoteSetupSocket()
	{
		// Each close swallows its own exception, so the remaining handles are still closed and
		// every field is nulled.
		if (in != null) {
			try { in.close(); } catch (Exception e) {}
			in = null;
		}
		if (out != null) {
			try { out.close(); } catch (Exception e) {}
			out = null;
		}
		if (socket != null) {
			try { socket.close(); } catch (Exception e) {}
			socket = null;
		}
	}


	class DRSInputStream extends FilterInputStream
	{
		public DRSInputStream(InputStream in)
		{
			super(in);
		}

		//Reads until the buffer is full or the stream ends; returns the number of bytes read.
		private int readFully(byte[] buffer) throws IOException
		{
			int total = 0;
			// A single read may return fewer bytes than asked. On end of stream the short count is
			// returned, and callers compare it with the expected length.
			while (total < buffer.length) {
				int count = in.read(buffer, total, buffer.length - total);
				if (count < 0) {
					break;
				}
				total += count;
			}
			return total;
		}

		private byte[] getNextItemBytes() throws IOException, EOFException
		{
			byte[] length = new byte[4]; //4 bytes because Domino uses 32 bit integers to hold lengths
			if (readFully(length) != 4) {
				throw new EOFException("Domino Remote Setup: input 'length' field too short");
			}
			// The length is a big-endian unsigned value, and the masks undo byte sign extension.
			// Bytes 00 00 01 02 give 258. A first byte of 0x80 or more gives a negative length,
			// and the allocation below then throws.
			int lengthToRead =
								((length[0] << 24) & 0xFF000000) |
								((length[1] << 16) & 0xFF0000) |
								((length[2] <<  8) & 0xFF00) |
								((length[3] <<  0) & 0xFF);

			byte[] item = new byte[lengthToRead];
			if (readFully(item) != lengthToRead) {
				throw new EOFException("Domino Remote Setup: input 'data' field too short");
			}
			return item;
		}

		public String getNextItem() throws IOException, EOFException
		{
			// Decoded with the platform default charset, matching getBytes() in DRSOutputStream.
			String nextItem = new String(getNextItemBytes());

			if (logSetupProgress) {
				String temp = nextItem.trim();
				// In progress mode, blank items and items starting with a digit are not logged.
				if (temp.length() > 0 && !Character.isDigit(temp.charAt(0))) {
					logger.info("DominoRemoteSetup: " + temp);
				}
			} else if (verbose) {
				logger.info("DominoRemoteSetup: RX: " + nextItem);
			}

			//From now on, log the setup progress messages sent by Domino.
			if (nextItem.equals("SETUP_PROGRESS_ENABLE")) {
				logSetupProgress = true;
			}
			return nextItem;
		}

		public String[] getNextItems(int n) throws IOException, EOFException
		{
			String[] items = new String[n];
			for (int i=0; i < n; i++) {
				items[i] = getNextItem();
			}
			return items;
		}
	}


	class DRSOutputStream extends FilterOutputStream
	{
		public DRSOutputStream(OutputStream out)
		{
			super(out);
		}

		public void put(byte[] item) throws IOException
		{
			byte[] length = new byte[4]; //4 bytes because Domino uses 32 bit integers to hold lengths

			// Big-endian, mirroring getNextItemBytes(): a length of 258 is written as 00 00 01 02.
			length[0] = (byte)(item.length >> 24);
			length[1] = (byte)(item.length >> 16);
			length[2] = (byte)(item.length >>  8);
			length[3] = (byte)(item.length >>  0);

			out.write(length);
			out.write(item);

			if (verbose) {
				// The obfuscated password is easily reversed, so it is not logged.
				String text = new String(item);
				logger.info("DominoRemoteSetup: TX: " + (text.equals(obfuscatedAdminPassword) ? "********" : text));
			}
		}

		public void put(String item) throws IOException
		{
			put(item.getBytes());
		}
	}

}
