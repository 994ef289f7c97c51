package com.zentatec.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.logging.Logger;

// reads UTF-8 text line by line from a raw InputStream (or a Reader),
// decoding each line ourselves; ready() reflects the data still
// buffered here or available from the underlying source, and lines
// that fail to convert are logged and skipped
public class SafeUTF8Reader extends InputStreamReader {
    private static Logger logger=Logger.getLogger("com.zentatec.utils.SafeUTF8Reader");

    private InputStream  inStream; // set
    private Reader       inReader; // or set, never both set
    private String       inputLine;
    private int          nextCharToReturn;

    private ByteArrayOutputStream baos=new ByteArrayOutputStream(1024);

    public SafeUTF8Reader(InputStream inStream) {
        super(inStream);
        this.inStream=inStream;
    }

    public SafeUTF8Reader(Reader inReader) {
        // The base class gets an empty stream. All reading goes through inReader instead.
        super(new ByteArrayInputStream(new byte[0]));
        this.inReader=inReader;
    }

    public String getEncoding() {return "UTF-8";}

    public int read() throws IOException {
        if (inputLine==null || nextCharToReturn>=inputLine.length()) {
            fillLineBuffer();
            if (inputLine==null)
                return -1;
        }
        return inputLine.charAt(nextCharToReturn++);
    }

    /**
     * Returns -1 only when nothing was read. Near end of input it may return fewer than length.
     */
    public int read(char[] cbuf,int offset,int length) throws IOException {
        int numRead=0;
        for (int i=0;i<length;i++) {
            int c=read();
            if (c==-1) {
                if (numRead==0)
                    return -1;
                break;
            }
            numRead++;
            cbuf[offset+i]=(char)c;
        }
        return numRead;
    }

    public boolean ready() throws IOException {
        if (inputLine==null || nextCharToReturn>=inputLine.length()) {
            if (inStream!=null)
                return inStream.available()>0;
            else
                return inReader.ready();
        }
        return true;
    }

    /**
     * A Reader passed in is left open.
     */
    public void close() throws IOException {
        if (inStream!=null)
            super.close();
    }

    // ------------------------------------------------------------------------

    // encodes a char read from inReader (with its low surrogate, if any) as UTF-8 bytes
    private byte[] readerCharToUTF8(int c) throws IOException {
        StringBuilder sb=new StringBuilder().append((char)c);
        if (Character.isHighSurrogate((char)c)) {
            int low=inReader.read();
            if (low!=-1)
                sb.append((char)low);
        }
        return sb.toString().getBytes("UTF-8");
    }

    private void fillLineBuffer() throws IOException {
        inputLine=null;
        nextCharToReturn=0;

        // Repeats after a line that failed to convert, so callers never see that line.
        while (inputLine==null || inputLine.length()==0) {
            inputLine=null;
            nextCharToReturn=0;

            baos.reset();

            // read until \n or EOF
            int c; // not a char! possible value is -1 to signify EOF

            // count the bytes with the high bit set on the current line;
            // a pure 7-bit ASCII line can be converted with a plain toString()
            int nonAsciiSeen=0;
            do {
                c=(inStream!=null) ? inStream.read() : inReader.read();
                if (c==-1)
                    break;
                if (c>0x7F)
                    nonAsciiSeen++;
                if (inReader!=null && c>0x7F)
                    baos.write(readerCharToUTF8(c));
                else
                    baos.write(c);
            } while (c!=10); // loop until we're out of data or we saw a newline

            // if there's no data then we're at EOF
            if (baos.size()==0)
                break;

            // convert our data into a String
            try {
                if (nonAsciiSeen==0)
                    inputLine=baos.toString();
                else
                    inputLine=baos.toString("UTF-8");
            }
            catch (Exception e) {
                // the conversion failed, so log the data and go on
                // with the next line

                // log the problem with a hex dump in case the data was
                // so mal-encoded that toString makes nonsense of it
                try {
                    // we only show the first 256 characters
                    String badLineHex=Convert.byteArrayToHexString(baos.toByteArray());
                    // Two hex digits per byte, so 256 digits show 128 bytes. A 300-byte line gives
                    // 600 digits and "plus 172 more".
                    if (badLineHex.length()>256)
                        badLineHex=badLineHex.substring(0,256)+" [ plus "+((badLineHex.length()-256)/2)+" more characters ]";
                    logger.warning("Conversion error ("+e+"), data was: "+badLineHex);

                    // we only show the first 256 characters
                    String badLine=new String(baos.toByteArray());
                    if (badLine.length()>256)
                        badLine=badLine.substring(0,256)+" [ plus "+(badLine.length()-256)+" more characters ]";
                    logger.warning("Conversion error ("+e+"), data was: "+badLine);
                }
                catch (Exception e2) {
                    logger.warning("Conversion error ("+e2+"), can't convert data for logging");
                }

                // Goes back for the next line.
                continue;
            }
        }
    }
}
