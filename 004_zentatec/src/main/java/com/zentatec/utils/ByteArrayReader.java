package com.zentatec.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

/**
 * <b>ByteArrayReader</b> provides a readAllBytes() method that uses a buffered
 * ByteArrayOutputStream to buffer input data.
 */
public class ByteArrayReader extends ByteArrayOutputStream {

  private static Logger logger = Logger.getLogger("com.zentatec.utils.ByteArrayReader");


  private final static int DEFAULT_BUFFER_SIZE = 65536;
  private final byte[] allBytesBuffer = new byte[DEFAULT_BUFFER_SIZE];


  //---------------------------------------------------------------------------
  // ByteArrayReader - constructor makes a ByteArrayOutputStream with some
  //                   initial buffer size.
  //---------------------------------------------------------------------------
  public ByteArrayReader() {
    super(DEFAULT_BUFFER_SIZE);
  }


  //---------------------------------------------------------------------------
  // readAllBytes - reads all available bytes from in and returns them as a byte
  //                array.
  //---------------------------------------------------------------------------
  public byte[] readAllBytes(InputStream in) throws IOException {
    // Clears data left by a previous call so one reader can be reused; toByteArray returns a new
    // copy each time.
    reset();
    while(true) {
      // Blocks until end of stream; a read of 0 bytes simply loops again.
      int bytesRead = in.read(allBytesBuffer);
      if(bytesRead == -1) {
        return toByteArray();
      } else {
        write(allBytesBuffer, 0, bytesRead);
      }
    }
  }
}
