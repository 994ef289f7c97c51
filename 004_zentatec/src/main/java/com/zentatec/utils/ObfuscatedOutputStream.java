package com.zentatec.utils;

import com.zentatec.logging.StdoutHandler;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;

public class ObfuscatedOutputStream extends FilterOutputStream
{
  private static Logger logger = Logger.getLogger("com.zentatec.utils.ObfuscatedOutputStream");

  //

  private ByteArrayOutputStream payload;
  private Outstream outstream;

  public ObfuscatedOutputStream(OutputStream out) throws IOException
  {
    super(out);

    payload = new ByteArrayOutputStream();
    outstream = new Outstream(payload);
  }

  @Override
  public void write(int b) throws IOException
  {
    // FilterOutputStream's array write calls this once per byte, so bulk writes also land in the
    // gzip stream.
    outstream.write(b);
  }

  @Override
  public void close() throws IOException
  {
    // Closing the gzip stream writes its trailer and completes the CRC, so the array and checksum
    // taken next are final.
    outstream.close();
    byte[] payloadDataZipped = payload.toByteArray();

    shuffle(payloadDataZipped);

    long crcLong = outstream.getCRC().getValue();

    ObjectOutputStream oos = new ObjectOutputStream(out);

    // Write out the obfuscation version-of-choice
    oos.writeByte(ObfuscationVersionA);

    // Write out the payload
    oos.writeObject(payloadDataZipped);

    // Write out the checksum
    oos.writeLong(crcLong);

    //

    oos.flush();
    oos.close();
  }

  private void shuffle(byte[] b)
  {
    // Swaps from both ends toward the middle; an odd middle byte stays in place, and arrays of
    // length 0 or 1 are unchanged.
    int j = b.length - 1;
    for (int i = 0; i < j; ++i, --j)
    {
      byte t = b[i];
      b[i] = b[j];
      b[j] = t;
    }
  }

  //

  public static byte ObfuscationVersionA = 'A';

  //

  class Outstream extends GZIPOutputStream
  {
    public Outstream(OutputStream out) throws IOException
    {
      super(out);
    }

    public CRC32 getCRC()
    {
      return this.crc;
    }
  }

  //

  public static void main(String[] args)
  {
    // stdout carries only the data: the log lines of StdoutHandler go to stderr instead
    PrintStream data = System.out;
    System.setOut(System.err);
    StdoutHandler.modifyRootLogger();

    // Pipe standard in/out, compressing, and obfuscating
    try
    {
      ObfuscatedOutputStream oos = new ObfuscatedOutputStream(data);
      byte[] buffer = new byte[8192];

      for ( ; ; )
      {
        int bytesRead = System.in.read(buffer);
        if (bytesRead == -1)
          break;

        oos.write(buffer, 0, bytesRead);
      }

      // Output is produced only here; an exception before this point leaves stdout empty.
      oos.close();
    }
    catch (Exception e)
    {
      logger.log(Level.SEVERE, "Error", e);
    }
  }

}
