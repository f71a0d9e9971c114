package com.smile.telephony;

import java.io.IOException;
import java.io.InputStream;

/**
 * Maintain an array of bytes in a Pipe.
 */
public class PipeInputStream extends InputStream {
  PipeOutputStream pos;

  /** Construct the pipe input stream. */
  public PipeInputStream(PipeOutputStream pos) {
    this.pos = pos;
  }

  /** Get the size available */

  public int available() throws IOException {
    return pos.available();
  }

  /** Read the bytes */
  public int read(byte b[], int off, int len) throws IOException {
    return pos.read(b, off, len);
  }

  /** Read a byte */
  public int read() throws IOException {
    return pos.read();
  }

  /** Closes inpput stream. */
  public void close() throws IOException {
    pos.close();
  } //close

  public int getMinBufferSize()
  {
    return pos.getMinBufferSize();  // min buffer size
  }
} //PipeInputStream
