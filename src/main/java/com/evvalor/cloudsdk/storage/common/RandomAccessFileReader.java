package com.evvalor.cloudsdk.storage.common;

import java.io.Closeable;
import java.io.IOException;

/**
 * Represents a random access reader over a file.
 * Used to provide data randomly from a file so that client
 * subclasses can own the file access logic.
 * 
 *
 */
public interface RandomAccessFileReader extends Closeable {
  /**
   * Read some number of bytes into the buffer at a specific file position.
   * @param filePos The location in the file to start reading
   * @param buffer The destination for the read data
   * @param buffOffset The offset within the buffer to store the data.
   * @param length The number of bytes to read (maximum).
   * @return Returns the number of bytes used to fill the buffer. This is the
   * actual number equal to or less than length.
   * @throws IOException Thrown on an I/O error.
   */
  int read(long filePos, byte[] buffer, int buffOffset, int length) throws IOException;

  /**
   * @return The file name without the path.
   */
  String getName();

  /**
   * @return The full path to the file.
   */
  String getFilePath();

  /**
   * @return The length of the entire file in bytes.
   */
  long getLength();
}
