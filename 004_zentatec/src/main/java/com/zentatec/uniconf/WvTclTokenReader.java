package com.zentatec.uniconf;

import com.zentatec.utils.SafeUTF8Reader;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * WvTclTokenReader is a tokenizer, just like wvtclstream, that turns
 * an incoming data stream into a series of Tcl tokens.  The format
 * rules are basically as follows:
 *
 *   1) completely-enclosed sets of matching braces (the outermost opening
 *      and closing braces match) are emitted as distinct individual tokens;
 *
 *   2) double-quoted stuff is returned as a single token (the first and
 *      final double-quotes do NOT match);
 *
 *   3) everything else that's not whitespace is returned as distinct
 *      individual tokens separated by whitespace.
 */
public class WvTclTokenReader {

  private static Logger logger = Logger.getLogger("com.zentatec.uniconf.WvTclTokenReader");

  private Reader inReader;
  private StringBuilder nextToken = new StringBuilder();
  private boolean logEOF;

  public WvTclTokenReader(InputStream in) {
    logEOF = true;
    inReader = new SafeUTF8Reader(in);
  }

  public WvTclTokenReader(Reader in) {
    logEOF = false;
    inReader = new SafeUTF8Reader(in);
  }

  /**
   * Returns the next token, "\n" for each line end, or null at end of input.
   */
  public String readToken() throws IOException {
    // FIXME: no, we probably do the wrong thing in general when the stream
    // ends without a final '\n'.

    if (nextToken.length() > 0) {
      // we're still got stuff buffered up
      nextToken.setLength(0);
      return "\n";          // technically wrong, but never matters
    }

    int brace_count = 0;
    char end_of_token = '\0';
    boolean in_escape = false;

    char[] readBuf = new char[1];
    while (inReader.read(readBuf, 0, 1) != -1) {
      char c = readBuf[0];

      if (nextToken.length() == 0) {
        // looking for the start of a token...
        if (c == '\n')
          return "\n";
        else if (c == ' ' || c == '\t' || c == '\r')
          continue;
        nextToken = new StringBuilder(512);
        nextToken.append(c);        // ...found it.
        if (c == '"') {
          // a double-quote?  read until the final matching double-quote
          end_of_token = '"';
          brace_count = 0;
        } else if (c == '{') {
          // hey, braces matter, too
          end_of_token = '}'; 
          brace_count = 1;
        } else {
          // everything else is a single token (space or other token char
          // separated)
          end_of_token = ' '; 
          brace_count = 0;
        }
        // A token that starts with a backslash takes the next char as escaped.
        in_escape = (c == '\\');
      } else { // looking for the end of the token
        // An escaped char is appended without brace counting or end checks, so "{a\}b}" stays one
        // token. The backslash itself is kept in the token.
        if (in_escape) {
          nextToken.append(c);
          in_escape = false;
        } else {
          // otherwise, we're looking at a char that needs to get sent back
          in_escape = (c == '\\');
          if (c == '{') {
            brace_count++;
          } else if (c == '}') {
            brace_count--;
          }
          // While braces are open every char is kept. So a bare word like "a{b c}d", or a quoted
          // token with braces inside, runs past spaces and quotes until the braces close.
          if (brace_count > 0) {
            nextToken.append(c);
          } else if (end_of_token == ' ' && " \t\n\r".indexOf(c) >= 0) {
            // end of whitespace-terminated token
            String token = nextToken.toString();
            nextToken.setLength(0);
            if (c == '\n')
              nextToken.append(c);
            return token;
          } else {
            // end of random other (single or double-quote, unmatched braces)
            // token
            nextToken.append(c);
            // For braced tokens this is the '}' that brings the count back to 0. For quoted ones
            // it is the next unescaped '"', which may come lines later. Outer braces and quotes
            // stay in the token.
            if (c == end_of_token) {
              String token = nextToken.toString();
              nextToken.setLength(0);
              return token;
            }
          }
        }
      } 
    } // end of while()
    
    // Input ended inside a token. It is returned now, and the following call returns null.
    if (nextToken.length() > 0) {
      // ok, this is a special case.  we hit EOF without a terminating newline.
      // who knows how well this works (particularly where it's necessary
      // to have exactly on token, he said without an ounce of confidence).
      String token = nextToken.toString();
      nextToken.setLength(0);
      return token;                 // sorry, no newline, but wvtclstream
                                    // dropped it, anyway, so who cares
    }
    // Only the InputStream constructor sets logEOF, so tokenizing a string logs nothing.
    if (logEOF) {
      logger.info("WvTclTokenReader: got EOF");
    }
    return null;
  }

  /**
   * Produce a vector of tokens read from the given string.  If return_newlines
   * is true, then newlines are returned as value tokens (whitespace is stripped
   * in any case).
   */
  public static Vector tokensFromString(String s, boolean return_newlines) 
      throws IOException {
    Vector output = new Vector();
    WvTclTokenReader tr = new WvTclTokenReader(new StringReader(s));

    String token;
    while ((token = tr.readToken()) != null) {
      // Spaces, tabs and carriage returns are never returned as tokens, so dropping "\n" leaves
      // only real tokens.
      if (return_newlines || !token.equals("\n")) {
        output.add(token);
      }
    }

    return output;
  }

}
