/*
 * Runs one end of a line-based command protocol over a pair of streams. Each message is a series
 * of "C:" lines carrying arguments, then a "D:" line with a byte count, then that many raw bytes;
 * an "X:" line announces a close. The constructor uses reflection to collect the ArgDesc arrays
 * for the messages this side expects to receive, keyed by their first tag. On the serving side,
 * run() loops over runOneCommand, which calls receive to parse a message and route its payload
 * into the stream given by a public "<command>_getOutputStream" method; handleCommand then invokes
 * the public "<command>_handleCommand" method, whose boolean decides whether the loop continues.
 * Client-side helpers such as authorize, listFiles, getFile, putFile and ping each send one
 * request and then block in receive for the reply.
 */
package com.zentatec.endpoint;

import com.zentatec.args.ArgDesc;
import com.zentatec.args.ProgramArgs;
import com.zentatec.args.Unicode;
import com.zentatec.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ProtocolException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Endpoint implements Runnable
{
	
	private static Logger logger = Logger.getLogger("com.zentatec.endpoint.Endpoint");
	private final String logPrefix = "Endpoint: ";
	
	/**
	 * Either stream may be null: tx throws an IOException when the output is null, and receive
	 * does the same when the input is null.
	 */
	private InputStream inputStream;
	private OutputStream outputStream;
	/**
	 * Chooses which descriptor set the constructor registers (_C_ for replies on the client, _S_
	 * for requests on the server), and makes every *_handleCommand method return true at once on
	 * the client.
	 */
	protected boolean client;
	
	/**
	 * Maps a command tag to the ArgDesc array used to parse an incoming message that starts with
	 * that tag; it is filled once, in the constructor.
	 */
	protected Hashtable commandDescs = new Hashtable();
	
	/**
	 * Static, so turning it on makes every endpoint in the process log its TX/RX lines and file
	 * counter.
	 */
	public static boolean debug = false;
	
	/**
	 * Incremented for every getFile reply, including replies that carry FILE_ERR; it is only read
	 * for debug logging.
	 */
	private int filesReturned;
	
	/**
	 * While authRequired is true and authorized is false, receive rejects any message whose first
	 * argument is not the authorize tag.
	 */
	private boolean authRequired;
	private boolean authorized;
	
	/**
	 * Per-command switches checked by the server-side handlers; only ping is enabled unless a
	 * subclass changes them.
	 */
	protected boolean allowListFiles = false;
	protected boolean allowGetFile = false;
	protected boolean allowPutFile = false;
	protected boolean allowPing = true;
	
	public Endpoint (InputStream inputStream, OutputStream outputStream, boolean client)
	{
		filesReturned = 0;
		this.inputStream = inputStream;
		this.outputStream = outputStream;
		this.client = client;
		
		// set up the standard arg descs we need for the commands
		Field[] fields = getAllFields();
		for (int i = 0; i < fields.length; i++)
		{
			Field f = fields[i];
			// Only fields whose names end in _C_ArgDescs (client) or _S_ArgDescs (server) are
			// registered, so the two sides parse the reply form and the request form of the same
			// command with different descriptors.
			boolean addIt = client ?
				f.getName().endsWith("_C_ArgDescs") :
				f.getName().endsWith("_S_ArgDescs");
			if (addIt)
			{
				try
				{
					// Some fields are private so we have to set this.
					f.setAccessible(true);

					// For a static field the instance argument is ignored; a matching field that
					// is not an ArgDesc array is skipped without a message.
					Object o = f.get(this); // hopefully it's static
					if (o instanceof ArgDesc[])
					{
						ArgDesc[] argDescs = (ArgDesc[]) o;
						// The first descriptor's tag is the command name, e.g. "ping" for
						// ping_S_ArgDescs, and receive looks it up using the first C: argument. If
						// two arrays share a tag, the later put wins, and HashSet iteration order
						// decides which array that is.
						String command = argDescs[0].getTag();
						commandDescs.put(command, argDescs);
					}
				}
				catch (SecurityException se)
				{
					logger.severe(logPrefix + "SecurityException on Field: " + f.getName());
				}
				catch (IllegalAccessException iae)
				{
					logger.severe(logPrefix + "IllegalAccessException on Field: " + f.getName());
				}
			}
		}

	}
	
	/**
	 * Collects the declared fields (of any access) and the public fields of each class, from the
	 * runtime class up to Object, so private arrays declared in subclasses are found as well as
	 * those in this class. The HashSet removes the duplicates that arise because a public field is
	 * returned by both getDeclaredFields and getFields, possibly at several levels.
	 */
	private Field[] getAllFields()
	{
		HashSet set = new HashSet();
		Class klass = getClass();
		while (klass != null)
		{
			Field[] fields = klass.getDeclaredFields();
			
			for (int i = 0; i < fields.length; i++)
			{
				set.add(fields[i]);
			}
			fields = klass.getFields();
			for (int i = 0; i < fields.length; i++)
			{
				set.add(fields[i]);
			}
			
			klass = klass.getSuperclass();
		}
		
		return (Field[]) set.toArray(new Field[set.size()]);
	}
	
	public void setStreams (InputStream inputStream, OutputStream outputStream)
	{
		this.inputStream = inputStream;
		this.outputStream = outputStream;
	}
	
	public boolean isConnected ()
	{
		// True if either stream is non-null, so only setStreams(null, null) makes this false.
		return inputStream != null || outputStream != null;
	}
	
	public void setAuthRequired(boolean required)
	{
		// Clearing authorized means that, when required is true, a fresh successful authorize is
		// needed before any other command is accepted.
		authRequired = required;
		authorized = false;
	}
	
	/**
	 * Writes one protocol line whose trailing newline the caller supplies; the debug log strips it
	 * with substring. The bytes come from String.getBytes, i.e. the platform default charset, and
	 * nothing is flushed here.
	 */
	private void tx (String s) throws IOException
	{
		if (outputStream == null)
		{
			throw new IOException(logPrefix + "Cannot send: Output stream is null");
		}
		
		if (debug) logger.info(logPrefix + "TX: " + s.substring(0, s.length() - 1));
		outputStream.write(s.getBytes());
	}
	
	/**
	 * Purely a politeness
	 */
	public void close()
	{
		try
		{
			// The peer's receive turns this line into an EOFException, which its runOneCommand
			// treats as a normal close; a failure to send is ignored.
			tx("X:\n");
		}
		catch (IOException e)
		{
			// doesn't matter
		}
	}
	
	/**
	 * @param data might be null
	 * @param dataLength might be negative, which means don't send data
	 */
	public void send (ProgramArgs pArgs, InputStream data, long dataLength) throws IOException
	{
		String[] args = pArgs.getArgsArray();
		// With no arguments nothing at all is written, not even the D: line.
		if (args.length == 0) return;
		
		for (int i = 0; i < args.length; i++)
		{
			// One C: line per argument; the first one is the command tag the peer uses to find its
			// descriptors.
			tx("C:" + Unicode.escape(args[i]) + "\n");
		}
		
		// A null stream or a non-positive length is sent as D:0, so the peer reads no payload.
		// Example: a dataLength of 40000 goes out as reads of 16384, 16384 and 7232 bytes, or more
		// reads if read returns short counts.
		if (data == null || dataLength <= 0) dataLength = 0;
		
		tx("D:" + dataLength + "\n");
		
		byte[] buffer = new byte[16384];
		
		while (dataLength > 0)
		{
			int numToRead = (dataLength > buffer.length) ? buffer.length : (int) dataLength;
			int numRead = data.read(buffer, 0, numToRead);
			// The D: line has already promised dataLength bytes, so a stream that ends early
			// surfaces here as a ProtocolException.
			if (numRead < 0) throw new ProtocolException("Data ended too soon.");
			outputStream.write(buffer, 0, numRead);
			dataLength -= numRead;
		}
		// Flushes so that a buffered stream delivers the whole message before the caller waits for
		// a reply.
		outputStream.flush();
	}
	
	/**
	 * Just a convenience
	 */
	public void send (ProgramArgs pArgs, byte[] data) throws IOException
	{
		String[] args = pArgs.getArgsArray();
		if (args.length == 0) return;
		
		for (int i = 0; i < args.length; i++)
		{
			tx("C:" + Unicode.escape(args[i]) + "\n");
		}
		
		// Same framing as the stream overload; a null array is sent as D:0 with no payload.
		int dataLength = 0;
		if (data != null) dataLength = data.length;

		tx("D:" + dataLength + "\n");
		
		if (data != null) outputStream.write(data, 0, dataLength);
		outputStream.flush();
	}
	
	/**
	 * Just a convenience
	 */
	public void send (ProgramArgs pArgs) throws IOException
	{
		send(pArgs, (byte[]) null);
	}
	
	/**
	 * @param pArgs will be empty if we fail to parse the args
	 * @param data what to write data to if any (convenience).  If null it will be
	 * set to the output of the command handler's getOutputStream() method.  If
	 * the getOutputStream() method uses this, either the stream should be null,
	 * or the command implementation should close it.
	 * @return the stream to which the data has been written (maybe), or null.
	 */
	public OutputStream receive (ProgramArgs pArgs, OutputStream data) throws IOException
	{
		// Lines are read up to and including the D: line; each C: line adds one argument, and the
		// first argument names the command.
		if (inputStream == null) throw new IOException(logPrefix + "Cannot receive: Input stream is null");
		
		Vector commandArgs = new Vector();
		String firstArg = "";
		long dataLength = 0;
		while (true)
		{
			String line = readLine();
			if (debug) logger.info(logPrefix + "RX: " + line);
			
			if (line.startsWith("C:"))
			{
				String arg = line.substring(2);
				
				if (commandArgs.size() == 0)
				{
					firstArg = arg;
					// The authorization gate looks only at the first argument and throws before
					// the rest of the message is read, so the payload of a rejected message stays
					// unread.
					if (authRequired && !authorized)
					{
						if (!authorize_S_ArgDescs[0].getTag().equals(arg))
						{
							throw new ProtocolException("Authorization required!  Command rejected: " + arg);
						}
					}
				}
				
				commandArgs.add(arg);
			}
			else if (line.startsWith("D:"))
			{
				try
				{
					// The payload length; a negative value parses but, like zero, leads to no
					// bytes being read.
					dataLength = Long.parseLong(line.substring(2));
				}
				catch (NumberFormatException nfe)
				{
					throw new ProtocolException("Invalid data length: " + line.substring(2));
				}
				break;
			}
			else if (line.startsWith("X:"))
			{
				// The EOFException lets runOneCommand tell this polite close apart from a broken
				// stream.
				throw new EOFException("Normal close from peer.");
			}
			else
			{
				throw new ProtocolException("Invalid line: " + line);
			}
		}
		
		{
			// Fill in our command arg descs
			Object o = commandDescs.get(firstArg);
			// A message whose command has no registered descriptors on this side is rejected here,
			// before its payload is read.
			if (o == null)
			{
				throw new ProtocolException("No arg descriptors for command: '" + firstArg + "'");
			}
			// The descriptors are added to the caller's pArgs; each client helper passes a new
			// ProgramArgs for its reply.
			pArgs.addArgDescs((ArgDesc[]) o);
			
			// Parse commands
			pArgs.parse((String[]) commandArgs.toArray(new String[commandArgs.size()]));
			// On a parse failure the payload is still read below but discarded, so the stream
			// stays positioned at the start of the next message.
			if (!pArgs.parsedOK())
			{
				data = null;
			}
			else if (data == null)
			{ // Get the stream from the subclass
				// On the server this is where a putFile upload gets its FileOutputStream, so the
				// bytes are written to disk before handleCommand runs.
				data = getOutputStream(pArgs);
			}
			
			// Read from the stream and write to the data stream
			byte[] buffer = new byte[16384];
			
			// Copies exactly dataLength bytes in chunks of at most 16384; when data is null the
			// bytes are only drained.
			while (dataLength > 0)
			{
				int numToRead = (dataLength > buffer.length) ? buffer.length : (int) dataLength;
				int numRead = inputStream.read(buffer, 0, numToRead);
				if (numRead < 0) throw new ProtocolException("Data ended too soon.");
				
				if (data != null)
				{
					data.write(buffer, 0, numRead);
				}
				dataLength -= numRead;
			}
		}
		
		// The stream is returned unclosed; closing it is left to the handler (as in
		// putFile_handleCommand) or to the caller that supplied it.
		return data;
	}
	
	/**
	 * Reads one byte at a time, so no byte past the newline is taken from the input stream that
	 * the payload also uses. Each byte becomes one char before unescaping, and carriage returns
	 * are dropped, so both CRLF and LF end a line. End of stream before a newline throws a
	 * ProtocolException, which runOneCommand logs as an unexpected error, not as a peer close.
	 */
	private String readLine () throws IOException
	{
		int c = 0;
		StringBuilder sb = new StringBuilder(100);
		while (true)
		{
			c = inputStream.read();
			if (c == -1) throw new ProtocolException("Input stream ended without newline.");
			if (((char)c) == '\r' ) continue;
			if (((char)c) == '\n') break;
			sb.append((char)c);
		}
		
		return Unicode.unescape(sb.toString());
	}
	
	/**
	 * Services commands until one fails, is refused, or the peer closes the connection.
	 */
	public void run ()
	{
		while (runOneCommand()) { }
	}

	protected boolean runOneCommand()
	{
		try
		{
			// Overrides println so that any text ProgramArgs passes to it goes to the logger.
			ProgramArgs pArgs = new ProgramArgs()
			{
				public void println(String s)
				{
					logger.info(logPrefix + s);
				}
			};

			// Passing null makes receive ask getOutputStream where the payload should go.
			OutputStream os = receive(pArgs, null);
			
			// A message that fails to parse ends the loop without any reply to the peer.
			if (!pArgs.parsedOK()) return false;
			if (handleCommand(pArgs, os)) return true;
			return false;
		}
		catch (EOFException eof)
		{
			logger.info(logPrefix + "Peer closed connection.");
			return false;
		}
		catch (IOException ioe)
		{
			logger.log(Level.SEVERE, logPrefix + "Unexpected error.", ioe);
			return false;
		}
	}
	
	private static Class[] getOutputStreamParams;
	private static Class[] handleCommandParams;
	
	/**
	 * Looks up a public method named command + "_getOutputStream" taking a ProgramArgs, searched
	 * on the runtime class and its superclasses; any lookup failure quietly yields null.
	 */
	private Method getOutputStreamMethod (String commandName)
	{
		// The parameter-type array is built once and cached in a static field shared by all
		// endpoints.
		if (getOutputStreamParams == null)
		{
			getOutputStreamParams = new Class[1];
			try
			{
				getOutputStreamParams[0] = Class.forName("com.zentatec.args.ProgramArgs");
			}
			catch (ClassNotFoundException cnfe)
			{
				logger.severe(logPrefix + "Class not found for: com.zentatec.args.ProgramArgs");
				return null;
			}
		}
		try
		{
			Method m = getClass().getMethod(commandName + "_getOutputStream", getOutputStreamParams);
			if (m != null) m.setAccessible(true);
			
			return m;
		}
		catch (Exception e)
		{
			// Doesn't matter
		}
		
		return null;
	}
	
	/**
	 * Same lookup for command + "_handleCommand"(ProgramArgs, OutputStream); here a missing method
	 * is logged as severe, because handleCommand then rejects the command.
	 */
	private Method handleCommandMethod (String commandName)
	{
		if (handleCommandParams == null)
		{
			handleCommandParams = new Class[2];
			try
			{
				handleCommandParams[0] = Class.forName("com.zentatec.args.ProgramArgs");
			}
			catch (ClassNotFoundException cnfe)
			{
				logger.severe(logPrefix + "Class not found for: com.zentatec.args.ProgramArgs");
				return null;
			}
			
			try
			{
				handleCommandParams[1] = Class.forName("java.io.OutputStream");
			}
			catch (ClassNotFoundException cnfe)
			{
				logger.severe(logPrefix + "Class not found for: java.io.OutputStream");
				return null;
			}
		}
		
		try
		{
			Method m = getClass().
				getMethod(commandName + "_handleCommand", handleCommandParams);
			if (m != null) m.setAccessible(true);
			
			return m;
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Could not get " + commandName + "_handleCommand method", e);
			return null;
		}
		
	}
	
	/**
	 * @return the stream to which data for this command should be written.  Might be null.
	 */
	protected OutputStream getOutputStream (ProgramArgs pArgs) throws IOException
	{
		// The command name comes from the descriptors that receive added to pArgs.
		String commandName = pArgs.getArgDescs()[0].getTag();
		
		Method m = getOutputStreamMethod(commandName);
		if (m != null)
		{
			Object[] args = new Object[1];
			args[0] = pArgs;
			try
			{
				return (OutputStream) m.invoke(this, args);
			}
			catch (Exception e)
			{
				if (e instanceof IOException) throw (IOException) e;
				
				logger.log(Level.SEVERE, logPrefix + "Error invoking: " + m.getName(), e);
			}
		}
		
		return null;
	}
	
	/**
	 * @return true if more commands may be serviced, false otherwise.
	 */
	protected boolean handleCommand (ProgramArgs pArgs, OutputStream os) throws IOException
	{
		String commandName = pArgs.getArgDescs()[0].getTag();
		
		Method m = handleCommandMethod(commandName);
		
		if (m == null)
		{
			// Thrown as an IOException, so runOneCommand logs it and stops the loop.
			throw new ProtocolException("No method to handle command: " + commandName);
		}
		
		Object[] args = new Object[2];
		args[0] = pArgs;
		args[1] = os;
		try
		{
			Object result = m.invoke(this, args);
			// The handler's boolean becomes runOneCommand's result, and false stops run().
			return ((Boolean) result).booleanValue();
		}
		catch (Exception e)
		{
			if (e instanceof IOException) throw (IOException) e;
			
			logger.log(Level.SEVERE, logPrefix + "Error invoking: " + m.getName(), e);
		}
		return false;
	}
	
	//-----------------------------------------------------------------------
	// Auth
	private final static ArgDesc[] authorize_S_ArgDescs =
	{
		new ArgDesc("authorize", 18),
		new ArgDesc("-username", 20),
		new ArgDesc("-password", 20),
		new ArgDesc("-admin",    16404)
	};
	
	/**
	 * Reply descriptors, registered only on the client, where the server's reply is parsed against
	 * them.
	 */
	private final static ArgDesc[] authorize_C_ArgDescs =
	{
		new ArgDesc("authorize", 18),
		new ArgDesc("-authorized",    16404)
	};

	/**
	 * Sends a request to the server to authorize
	 */
	public boolean authorize (String username, String password, boolean admin) throws IOException
	{
		// Builds the request as authorize -username <u> -password <p> -admin t|f, which the server
		// parses with authorize_S_ArgDescs.
		Vector args = new Vector();
		
		args.add(authorize_S_ArgDescs[0].getTag());
		args.add(authorize_S_ArgDescs[1].getTag());
		args.add(username);
		args.add(authorize_S_ArgDescs[2].getTag());
		args.add(password);
		args.add(authorize_S_ArgDescs[3].getTag());
		args.add(admin ? "t" : "f");
		
		ProgramArgs pArgs = new ProgramArgs(args, authorize_S_ArgDescs);
		
		send(pArgs);
		
		pArgs = new ProgramArgs();
		receive(pArgs, null);
		// Only an explicit -authorized value of "t" counts; a missing value defaults to "f".
		return pArgs.getArg(authorize_C_ArgDescs[1].getTag(), "f").equals("t");
	}
	
	// Called on the server
	public boolean authorize_handleCommand (ProgramArgs pArgs, OutputStream os) throws IOException
	{
		// On the client an authorize reply needs no action, so the loop just continues.
		if (client) return true;
		
		// authorizeImpl decides; the base version refuses everything, so authorization can only
		// succeed where a subclass overrides it.
		boolean ok = authorizeImpl(pArgs.getArg("-username"), pArgs.getArg("-password"), pArgs.getArg("-admin", "f").equals("t"));
		// A refused request leaves a session that is already authorized as it was, still open: a
		// service checks its own clients' credentials through such a session (BackSynchPlugin).
		authorized |= ok;
		
		Vector args = new Vector();
		args.add(authorize_C_ArgDescs[0].getTag());
		args.add(authorize_C_ArgDescs[1].getTag());
		args.add(ok ? "t" : "f");
		
		pArgs = new ProgramArgs(args, authorize_C_ArgDescs);
		send(pArgs);
		
		// Returning authorized ends run() for a session that has never authorized. For example, a
		// first attempt with a wrong password sends -authorized f and then returns false.
		return authorized;
	}
	
	protected boolean authorizeImpl (String username, String password, boolean admin)
	{
		return false;
	}
	
	//-----------------------------------------------------------------------
	// List Files
	private final static ArgDesc[] listFiles_S_ArgDescs =
	{
		new ArgDesc("listFiles", 18),
		new ArgDesc("-dir",    20),
		new ArgDesc("-inclFiles", 2),
		new ArgDesc("-inclDirs", 2),
	};
	
	private final static ArgDesc[] listFiles_C_ArgDescs =
	{
		new ArgDesc("listFiles", 18),
	};
	
	/**
	 * Sends a request to the server for an array of files in the given directory.
	 * Convenience.
	 */
	public String[] listFiles (String dir) throws IOException
	{
		return listFiles(dir, true, true);
	}
	
	/**
	 * Sends a request to the server for an array of files and dirs in the given directory.
	 * The results will include directories, and files, if those parameters are
	 * true, resp.  The directories in the result will be prefixed with 'D' and
	 * files 'F'.
	 */
	public String[] listFiles (String dir, boolean includeFiles, boolean includeDirs) throws IOException
	{
		// The request is listFiles -dir <dir>, with the -inclFiles and -inclDirs switches added
		// only when asked for; with both false the listing is empty.
		Vector args = new Vector();
		
		args.add(listFiles_S_ArgDescs[0].getTag());
		args.add(listFiles_S_ArgDescs[1].getTag());
		args.add(dir);
		if (includeFiles)
		{
			args.add(listFiles_S_ArgDescs[2].getTag());
		}
		if (includeDirs)
		{
			args.add(listFiles_S_ArgDescs[3].getTag());
		}
		
		ProgramArgs pArgs = new ProgramArgs(args, listFiles_S_ArgDescs);
		
		send(pArgs);
		
		pArgs = new ProgramArgs();
		receive(pArgs, null);
		// Each reply argument after the command tag is one entry, prefixed F or D, e.g. "Fa.txt"
		// or "Dlib".
		return pArgs.getPositionalArgsArray();
	}
	
	// Called on the server
	public boolean listFiles_handleCommand (ProgramArgs pArgs, OutputStream os) throws IOException
	{
		if (client) return true;
		
		if (!allowListFiles)
		{
			logger.warning("Command not allowed: listFiles");
			return false;
		}
		
		String[] files = listFilesImpl(pArgs.getArg("-dir"), pArgs.getSwitch("-inclFiles"), pArgs.getSwitch("-inclDirs"));
		
		// The reply is the command tag followed by one positional argument per entry. For example,
		// a directory holding a.txt and lib gives listFiles Fa.txt Dlib, in the order File.list
		// visits them.
		String[] args = new String[1 + files.length];
		
		args[0] = listFiles_C_ArgDescs[0].getTag();
		System.arraycopy(files, 0, args, 1, files.length);
		
		pArgs = new ProgramArgs(args, listFiles_C_ArgDescs);
		send(pArgs);
		
		return true;
	}
	
	/**
	 * If dir is not a directory, File.list never calls the filter, so the result is an empty
	 * array.
	 */
	protected String[] listFilesImpl (String dir, final boolean includeFiles, final boolean includeDirs)
	{
		final Vector temp = new Vector();
		new File(dir).list(new FilenameFilter()
			{
				public boolean accept (File dir, String name)
				{
					File f = new File(dir, name);
					if (includeFiles && f.isFile()) temp.add("F" + name);
					if (includeDirs && f.isDirectory()) temp.add("D" + name);
					
					// The filter is only used to visit every entry of the dir; the
					// entries are collected above, so File.list's own result is ignored.
					return false;
				}
			});
		return (String[]) temp.toArray(new String[temp.size()]);
	}
	
	//-----------------------------------------------------------------------
	// Get File
	
	private final static ArgDesc[] getFile_S_ArgDescs =
	{
		new ArgDesc("getFile", 18),
		new ArgDesc("-name",    20)
	};
	
	private final static ArgDesc[] getFile_C_ArgDescs =
	{
		new ArgDesc("getFile", 18),
		new ArgDesc("-status",    1044)
	};
	
	/**
	 * Status values sent in the -status argument of getFile and putFile replies.
	 */
	public final static int FILE_OK = 0;
	public final static int FILE_ERR = 1;
	
	/**
	 * @return the status
	 */
	public int getFile (String name, OutputStream os) throws IOException
	{
		// Sends getFile -name <name>; receive writes the reply's payload into os, and the status
		// defaults to FILE_ERR when the reply has none.
		Vector args = new Vector();
		
		args.add(getFile_S_ArgDescs[0].getTag());
		args.add(getFile_S_ArgDescs[1].getTag());
		args.add(name);
		
		ProgramArgs pArgs = new ProgramArgs(args, getFile_S_ArgDescs);
		
		send(pArgs);
		
		pArgs = new ProgramArgs();
		receive(pArgs, os);
		return pArgs.getArg(getFile_C_ArgDescs[1].getTag(), FILE_ERR);
	}
	
	/**
	 * Convenience
	 */
	public byte[] getFile (String name) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// On FILE_ERR this returns null rather than the empty buffer.
		if (getFile(name, baos) == FILE_ERR) return null;
		return baos.toByteArray();
	}
	
	public int getFile(String name, String localname) throws IOException
	{
		// The local file is created or truncated before the request is sent, so it exists, empty,
		// even when the server answers FILE_ERR.
		FileOutputStream fos = new FileOutputStream(localname);
		try
		{
			return getFile(name, (OutputStream)fos);
		}
		finally
		{
			fos.close();
		}
	}
	
	// Called on the server
	public boolean getFile_handleCommand (ProgramArgs pArgs, OutputStream os) throws IOException
	{
		if (client) return true;
		
		if (!allowGetFile)
		{
			logger.warning("Command not allowed: getFile");
			return false;
		}
		
		File file = new File(pArgs.getArg("-name"));
		InputStream is = null;
		int status = FILE_ERR;
		long dataLength = 0;
		// The status becomes FILE_OK only when the file exists and opens; otherwise the reply
		// carries FILE_ERR and D:0.
		if (file.exists())
		{
			try
			{
				is = new FileInputStream(file);
				
				status = FILE_OK;
				// send streams exactly this many bytes and throws if the file turns out to be
				// shorter.
				dataLength = file.length();
			}
			catch (IOException e)
			{
				logger.log(Level.SEVERE, logPrefix + "getFile", e);
			}
		}
		
		Vector args = new Vector();
		args.add(getFile_C_ArgDescs[0].getTag());
		args.add(getFile_C_ArgDescs[1].getTag());
		args.add("" + status);
		
		pArgs = new ProgramArgs(args, getFile_C_ArgDescs);
		
		try
		{
			send(pArgs, is, dataLength);
		}
		finally
		{
			// Closed whether or not send succeeds.
			if (is != null) is.close();
		}
		filesReturned++;
		if (debug) logger.info(logPrefix + "Files returned: " + filesReturned);
		
		return true;
	}
	
	//-----------------------------------------------------------------------
	// Put File
	
	private final static ArgDesc[] putFile_S_ArgDescs =
	{
		new ArgDesc("putFile", 18),
		new ArgDesc("-name",    20)
	};
	
	private final static ArgDesc[] putFile_C_ArgDescs =
	{
		new ArgDesc("putFile", 18),
		new ArgDesc("-status",    1044)
	};
	
	/**
	 * @return FILE_OK or FILE_ERR
	 */
	public int putFile (String name, InputStream is, int limit) throws IOException
	{
		// Reads the stream into memory through FileUtils with the given limit, then sends it as a
		// byte array.
		return putFile(name, FileUtils.readInputStreamIntoByteArray(is, limit));
	}
	
	/**
	 * @return FILE_OK or FILE_ERR
	 */
	public int putFile (String name, byte[] bytes) throws IOException
	{
		// The request is putFile -name <name> with the bytes as its payload; the status defaults
		// to FILE_ERR if the reply lacks it.
		Vector args = new Vector();
		
		args.add(putFile_S_ArgDescs[0].getTag());
		args.add(putFile_S_ArgDescs[1].getTag());
		args.add(name);
		
		ProgramArgs pArgs = new ProgramArgs(args, putFile_S_ArgDescs);
		
		send(pArgs, bytes);
		
		pArgs = new ProgramArgs();
		receive(pArgs, null);
		return pArgs.getArg(putFile_C_ArgDescs[1].getTag(), FILE_ERR);
	}
	
	/**
	 * @return FILE_OK or FILE_ERR
	 */
	public int putFile (String name, String localname) throws IOException
	{
		Vector args = new Vector();
		
		args.add(putFile_S_ArgDescs[0].getTag());
		args.add(putFile_S_ArgDescs[1].getTag());
		args.add(name);
		
		ProgramArgs pArgs = new ProgramArgs(args, putFile_S_ArgDescs);
		
		File f = new File(localname);
		// Opened before anything is sent, so a missing local file throws FileNotFoundException
		// without contacting the server.
		FileInputStream fis = new FileInputStream(f);
		
		try
		{
			send(pArgs, fis, f.length());
		}
		finally
		{
			fis.close();
		}
		
		pArgs = new ProgramArgs();
		receive(pArgs, null);
		return pArgs.getArg(putFile_C_ArgDescs[1].getTag(), FILE_ERR);
	}
	
	/**
	 * Runs inside receive on the server, before putFile_handleCommand, and opens the target
	 * (creating or truncating it) so the upload streams straight to disk. Returning null makes
	 * receive drain the payload instead.
	 */
	public OutputStream putFile_getOutputStream(ProgramArgs pArgs) throws IOException
	{
		if (!allowPutFile) return null;
		
		String filename = pArgs.getArg("-name");
		if (filename == null) return null;
		
		File file = new File(filename);
		
		return new FileOutputStream(file);
	}
	
	/**
	 * Called on the Server
	 * @return true
	 */
	public boolean putFile_handleCommand(ProgramArgs pArgs, OutputStream os) throws IOException
	{
		// By the time this runs, receive has already written the payload into os.
		if (client) return true;
		
		if (!allowPutFile)
		{
			logger.warning("Command not allowed: putFile");
			return false;
		}
		
		try
		{
			// Closing the stream flushes the upload to the file before the file's existence and
			// length are checked.
			if (os != null) os.close();
		}
		catch (IOException e)
		{
			// don't care
		}
		
		File file = new File(pArgs.getArg("-name"));
		
		int status = FILE_OK;
		
		// No stream means the file could not be opened for writing, even where an old file exists.
		if (os == null || !file.exists()) status = FILE_ERR;
		
		Vector args = new Vector();
		args.add(putFile_C_ArgDescs[0].getTag());
		args.add(putFile_C_ArgDescs[1].getTag());
		args.add("" + status);
		
		pArgs = new ProgramArgs(args, putFile_C_ArgDescs);
		
		send(pArgs);
		
		if (debug) logger.info(logPrefix + "Stored: " + file + " [ " + file.length() + " bytes ]");
		
		return true;
	}
	
	//-----------------------------------------------------------------------
	// Ping/Echo
	
	private final static ArgDesc[] ping_S_ArgDescs =
	{
		new ArgDesc("ping", 18)
	};
	
	/**
	 * Reply descriptor, parsed on the client.
	 */
	private final static ArgDesc[] ping_C_ArgDescs =
	{
		new ArgDesc("ping", 18)
	};
	
	/**
	 * @return the time in ms that the peer responded to the ping
	 */
	public long ping() throws IOException
	{
		// The measured time covers sending the request, the server's handling and reading the
		// reply.
		logger.info(logPrefix + "Pinging server...");
		long before = System.currentTimeMillis();
		
		String[] args =
		{
			ping_S_ArgDescs[0].getTag()
		};
		
		ProgramArgs pArgs = new ProgramArgs(args, ping_S_ArgDescs);
		
		send(pArgs);
		
		pArgs = new ProgramArgs();
		receive(pArgs, null);
		long after = System.currentTimeMillis();
		logger.info(logPrefix + "...ping response in " + (after - before) + "ms");
		
		return after-before;
	}
	
	/**
	 * Called on the Server
	 * @return true
	 */
	public boolean ping_handleCommand(ProgramArgs pArgs, OutputStream os) throws IOException
	{
		// On the client a ping reply needs no action.
		if (client) return true;
		
		if (!allowPing)
		{
			logger.warning("Command not allowed: ping");
			return false;
		}
		
		logger.info(logPrefix + "Received ping...");
		long before = System.currentTimeMillis();
		
		String[] args =
		{
			ping_C_ArgDescs[0].getTag()
		};
		
		pArgs = new ProgramArgs(args, ping_C_ArgDescs);
		
		send(pArgs);
		
		long after = System.currentTimeMillis();
		logger.info(logPrefix + "...responded to ping in " + (after - before) + "ms");
		
		return true;
	}

}
