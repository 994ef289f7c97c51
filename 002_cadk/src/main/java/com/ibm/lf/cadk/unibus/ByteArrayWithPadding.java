package com.ibm.lf.cadk.unibus;

import java.io.ByteArrayOutputStream;

/** Simple wrapper to associate initial padding information to an output buffer for OutMessage. */
final class ByteArrayWithPadding {
  private ByteArrayOutputStream bos;
  private int initialPadding;
  /**
   * Tracks whether setInitialPadding ran, so the first value wins even when it is 0.
   */
  private boolean paddingSet = false;

  /** Default constructor. */
  public ByteArrayWithPadding() {
    bos = new ByteArrayOutputStream();
    // Reads as 0 until setInitialPadding is called.
    initialPadding = 0;
  }

  /**
   * Set initial padding associated with the buffer. Initial padding can only be set once.
   *
   * @param padding initial padding present before data bytes
   */
  public void setInitialPadding(int padding) {
    // Later calls are silently ignored, even with a different value.
    if (!paddingSet) {
      initialPadding = padding;
      paddingSet = true;
    }
  }

  /**
   * Get initial padding
   *
   * @return initialPadding
   */
  public int getInitialPadding() {
    return initialPadding;
  }
  /**
   * Get access to ByteArrayOutputStream object, the buffer.
   *
   * @return buffer
   */
  public ByteArrayOutputStream getBuffer() {
    // Returns the live stream; writes go straight into this buffer.
    return bos;
  }
}
