/*
 * Talks a line-based text protocol to a server at a fixed local host and port. connect opens the
 * socket and then runs the handshake in authorize: a HELLO greeting, an auth line with the
 * credentials, an OK reply and a second HELLO. Any failure there closes the socket. After that,
 * send and receive exchange single lines, and checkpw and checkadminpw each send one command and
 * accept only a reply starting with "OK AUTH_SUCCESS". The socket and reader are shared and
 * nothing is synchronized, so each command must be paired with its reply before the next is sent.
 */
package com.zentatec.utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZentatecRemoteControlClient
{
  private static Logger logger = Logger.getLogger("com.zentatec.utils.ZentatecRemoteControlClient");

  //

  private Socket socket;

  private OutputStream out;
  private InputStream in;

  private BufferedReader br;

  //

  public boolean connect(String username, String password)
  {
    // Drops any earlier connection first, so calling connect again reconnects.
    disconnect();

    final String host = "127.0.0.1";
    final int port = 4242;

    try
    {
      logger.info("Connecting to Zentatec Remote Control Server...");
      socket = new Socket(host, port);
      logger.info("...connected to Zentatec Remote Control Server.");

      out = socket.getOutputStream();
      in = socket.getInputStream();

      if (out == null)
      {
        logger.severe("Connection to Zentatec Remote Control Server " + host + ":" + port + " had no OutputStream!");
        return false;
      }
      if (in == null)
      {
        logger.severe("Connection to Zentatec Remote Control Server at " + host + ":" + port + " had no InputStream!");
        return false;
      }

      // One reader per connection, reused by receive, so bytes buffered past one reply stay
      // available for the next.
      br = new BufferedReader(new InputStreamReader(in));
    }
    catch (Exception e)
    {
      logger.log(Level.SEVERE, "Connection to Zentatec Remote Control Server at " + host + ":" + port + " failed!", e);
      return false;
    }

    // authorize runs outside the try, so its failures are cleaned up by this explicit disconnect.
    if (! authorize(username, password))
    {
      disconnect();
      return false;
    }

    return true;
  }

  private boolean authorize(String username, String password)
  {
    // The server speaks first; credentials are sent only after its greeting.
    String response = receive();
    if ((response == null) || (! response.startsWith("HELLO")))
    {
      logger.severe("Unexpected response to connection!: " + response);
      return false;
    }

    // A space in the username or a line break in the password would shift or split the line's
    // fields; a null value passes these checks and is sent as the text null.
    if (hasWhitespace(username) || hasLineBreak(password))
    {
      logger.severe("Invalid username/password for authorization (" + username + ")!");
      return false;
    }

    if (! send("auth " + username + " " + password + "\n"))
    {
      logger.severe("Failed to send authorization to Zentatec Remote Control Server!");
      return false;
    }

    response = receive();
    if (response == null)
    {
      logger.severe("No response to authorization!");
      return false;
    }
    // ERROR is tested before OK, so a refusal is logged as unauthorized.
    if (response.startsWith("ERROR"))
    {
      logger.severe("Unauthorized (" + username + ")!");
      return false;
    }
    if (! response.startsWith("OK"))
    {
      logger.severe("Unexpected response to authorization!: " + response);
      return false;
    }

    // The second HELLO must be read here, or the next receive would return it instead of a
    // command's reply.
    response = receive();
    if ((response == null) || (! response.startsWith("HELLO")))
    {
      logger.severe("Unexpected response after authorization!: " + response);
      return false;
    }

    return true;
  }

  public void disconnect()
  {
    try
    {
      if (socket != null)
        socket.close();
      // send and receive test only socket, so nulling it is what marks the client as disconnected.
      socket = null;
    }
    catch (Exception e)
    {
      logger.log(Level.SEVERE, "Error closing connection to Zentatec Remote Control Server", e);
    }
  }

  public boolean send(String command)
  {
    if (socket == null)
    {
      logger.info("Cannot send to Zentatec Remote Control Server: No connection.");
      return false;
    }

    // Callers may pass a bare command; the commands built in this class already end with the
    // terminator.
    if (! command.endsWith("\n"))
      command += "\n";

    try
    {
      out.write(command.getBytes());
      out.flush();
      return true;
    }
    catch (Exception e)
    {
      // Only the command verb is logged; the arguments may carry a password
      String verb = command.trim().split(" ")[0];
      logger.log(Level.SEVERE, "Error sending (" + verb + ") to Zentatec Remote Control Server", e);
      return false;
    }
  }

  public String receive()
  {
    if (socket == null)
    {
      logger.info("Cannot receive from Zentatec Remote Control Server: No connection.");
      return null;
    }

    try
    {
      // Blocks until a full line arrives; null at end of stream means the server closed the
      // connection.
      return br.readLine();
    }
    catch (Exception e)
    {
      logger.log(Level.SEVERE, "Error reading from Zentatec Remote Control Server", e);
      return null;
    }
  }

  //

  /**
   * @return true if username, password is valid (ie. username, password is an account on this box
   *   and the password is correct.)
   */
  public boolean checkpw(String username, String password)
  {
    // Only whether the password is null is logged, never its value.
    String logUserPass = "" + username + ", "
      + (password == null ? "pw:<null>" : "pw:<non-null>");

    if (hasWhitespace(username) || hasLineBreak(password))
    {
      logger.info("Invalid username/password in 'checkpw' for " + logUserPass + "!");
      return false;
    }

    if (! send("checkpw " + username + " " + password + "\n"))
    {
      logger.info("Error sending 'checkpw' for " + logUserPass + "!");
      return false;
    }

    String response = receive();
    // Any other reply, including an error or a closed connection, is treated as invalid
    // credentials.
    if ((response == null) || (! response.startsWith("OK AUTH_SUCCESS")))
    {
      // Invalid username/password
      logger.info("Invalid username/password in 'checkpw' for " + logUserPass + "!");
      return false;
    }

    return true;
  }

  /**
   * @return true if username, password is valid (ie. username, password is an account on this box,
   *   the password is correct, and the account is an admin.)
   */
  public boolean checkadminpw(String username, String password)
  {
    String logUserPass = "" + username + ", "
      + (password == null ? "pw:<null>" : "pw:<non-null>");

    if (hasWhitespace(username) || hasLineBreak(password))
    {
      logger.info("Invalid username/password in 'checkadminpw' for " + logUserPass + "!");
      return false;
    }

    if (! send("checkadminpw " + username + " " + password + "\n"))
    {
      logger.info("Error sending 'checkadminpw' for " + logUserPass + "!");
      return false;
    }

    String response = receive();
    if ((response == null) || (! response.startsWith("OK AUTH_SUCCESS")))
    {
      // Invalid username/password
      logger.info("Invalid username/password in 'checkadminpw' for " + logUserPass + "!");
      return false;
    }

    return true;
  }

  private static boolean hasWhitespace(String s)
  {
    if (s == null)
      return false;
    for (int i = 0; i < s.length(); i++)
    {
      if (Character.isWhitespace(s.charAt(i)))
        return true;
    }
    return false;
  }

  private static boolean hasLineBreak(String s)
  {
    // Only \n and \r are rejected; spaces are allowed, since the password is the last field of
    // each command line.
    return s != null && (s.indexOf('\n') >= 0 || s.indexOf('\r') >= 0);
  }
}
