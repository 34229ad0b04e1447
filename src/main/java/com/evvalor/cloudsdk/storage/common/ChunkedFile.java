package com.evvalor.cloudsdk.storage.common;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles calculating and accessing chunks from files.
 * Wraps a {@link RandomAccessFileReader} which is responsible for reading
 * the raw file data.
 * 
 *
 */
public class ChunkedFile implements Closeable {
  private RandomAccessFileReader mFileReader;
  private int mChunkSize;

  /**
   * Construct a ChunkedFile with a reader and a chunkSize
   * @param fileReader The file reader that provides raw data access to
   * the file data.
   * @param chunkSize The chunk size for the file.
   */
  public ChunkedFile(RandomAccessFileReader fileReader, int chunkSize) {
    // A size of zero would make the division and remainder in computeChunks throw
    // ArithmeticException.
    if (chunkSize < 1) {
      throw new IllegalArgumentException(String.format("Illegal chunk size '%s'. Must be no less than 1 byte.", chunkSize));
    }
    mFileReader = fileReader;
    mChunkSize = chunkSize;
  }

  /**
   * Uses the ChunkedFile chunkSize data and the reader to determine
   * how many chunks this file is represented by.
   * @return a List of UploadChunks that describe the chunked file.
   */
  public List<UploadChunk> computeChunks() {
    // Full chunks come first, then one shorter tail chunk. For 5,000,000 bytes in 2,097,152-byte
    // chunks, indices 0 and 1 start at 0 and 2,097,152, and index 2 holds 805,696 bytes at
    // 4,194,304. An empty file yields an empty list.
    long fileLength = mFileReader.getLength();
    long numFilledChunks = fileLength / mChunkSize;

    List<UploadChunk> chunks = new ArrayList<UploadChunk>();
    for (long i = 0; i < numFilledChunks; i++) {
      chunks.add(new UploadChunk((int) i, i * mChunkSize, mChunkSize));
    }
    int leftOverBytes = (int) (mFileReader.getLength() % mChunkSize);
    if (leftOverBytes > 0) {
      chunks.add(new UploadChunk((int) numFilledChunks, fileLength - leftOverBytes, leftOverBytes));
    }

    return chunks;
  }

  /**
   * @return Returns the file name without the path.
   */
  public String getName() {
    return mFileReader.getName();
  }

  /**
   * @return Returns the full path to the file with
   * the file name included.
   */
  public String getFilePath() {
    return mFileReader.getFilePath();
  }

  /**
   * Read a chunk into the supplied buffer.  Throws if there is a problem
   * in the underlying read, the chunk does not have a file position, or
   * if the buffer is not large enough to hold the specified chunk size.
   * @param buffer The buffer to contain the chunk data.
   * @param chunk The description of the chunk that we want to read.
   * @return The number of bytes read into the buffer.
   * @throws IOException Thrown from underlying reader.
   */
  public int readChunk(byte[] buffer, UploadChunk chunk) throws IOException {
    // Chunks built without a position hold -1 and are rejected here.
    if (chunk.filePosition < 0) {
      throw new IllegalArgumentException(String.format("Chunk '%s' must have a valid file position. (Was '%d')", chunk.index, chunk.filePosition));
    }
    // At most sizeInBytes are read into the buffer from offset 0. The count returned can be
    // smaller, so callers should check it.
    return mFileReader.read(chunk.filePosition, buffer, 0, chunk.sizeInBytes);
  }

  @Override
  public void close() throws IOException {
    mFileReader.close();
  }
}
