package com.zentatec.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.util.logging.Logger;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;

public class ObfuscatedInputStream extends FilterInputStream
{
  private static Logger logger = Logger.getLogger("com.zentatec.utils.ObfuscatedInputStream");

  //

  private ByteArrayInputStream payload;

  private InputStream source;

  //

  public ObfuscatedInputStream(InputStream in) throws IOException, ClassNotFoundException
  {
    // super must come first, so an empty stream holds the slot until the data is ready.
    super(new ByteArrayInputStream(new byte[0])); // Replace when we've initialized from in stream
    source = in;

    ObjectInputStream ois = new ObjectInputStream(in);
    // Only the byte[] class and checks without a class, such as depth or length limits, pass; any
    // other object makes readObject throw InvalidClassException.
    ois.setObjectInputFilter(info -> info.serialClass() == null || info.serialClass() == byte[].class
        ? ObjectInputFilter.Status.ALLOWED : ObjectInputFilter.Status.REJECTED);

    // Get the obfuscation version-of-choice byte
    byte version = ois.readByte();
    if (version != ObfuscatedOutputStream.ObfuscationVersionA)
      throw new StreamCorruptedException("File may have been tampered with!");

    // Get the payload
    byte[] payloadDataZipped = (byte[]) ois.readObject();

    // Reversing again undoes the reversal done on write, restoring the gzip bytes.
    shuffle(payloadDataZipped);

    // Get the checksum
    long crcLongFromFile = ois.readLong();

    // Unzip the data
    Instream instream = new Instream(new ByteArrayInputStream(payloadDataZipped));
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    int bytesRead = 0;
    for ( ; ; )
    {
      bytesRead = instream.read(buffer);
      if (bytesRead == -1)
        break;

      bos.write(buffer, 0, bytesRead);
    }
    bos.flush();
    bos.close();

    // Verify the checksum
    long crcLongFromUnzip = instream.getCRC().getValue();
    if (crcLongFromUnzip != crcLongFromFile)
      throw new StreamCorruptedException("File may have been tampered with!");

    // Have our filter stream now refer to the unzipped data
    byte[] payloadDataUnzipped = bos.toByteArray();
    this.in = new ByteArrayInputStream(payloadDataUnzipped);
  }

  @Override
  public void close() throws IOException
  {
    super.close();
    // The constructor left source open, so closing here releases it too.
    source.close();
  }

  private void shuffle(byte[] b)
  {
    int j = b.length - 1;
    for (int i = 0; i < j; ++i, --j)
    {
      byte t = b[i];
      b[i] = b[j];
      b[j] = t;
    }
  }

  //

  class Instream extends GZIPInputStream
  {
    public Instream(InputStream in) throws IOException
    {
      super(in);
    }

    public CRC32 getCRC()
    {
      // Protected running CRC32 of the inflated bytes, complete only once reading has reached the
      // end.
      return this.crc;
    }
  }
}
