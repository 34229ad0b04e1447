package com.evvalor.cloudsdk.storage.common;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A {@link RandomAccessFileReader} over a file on the file system,
 * opened in read-only mode when the reader is constructed.
 * 
 *
 */
public class ReadOnlyFileSystemFileReader implements RandomAccessFileReader {
  private File mFile;
  private RandomAccessFile mFileStream;

  /**
   * Constructor wraps a file.
   * @param file The file to read.
   * @throws FileNotFoundException
   */
  public ReadOnlyFileSystemFileReader(File file) throws FileNotFoundException {
    mFile = file;
    // The file is opened here and stays open until close is called.
    mFileStream = new RandomAccessFile(file, "r"); //read only mode
  }

  @Override
  public String getName() {
    return mFile.getName();
  }

  @Override
  public String getFilePath() {
    return mFile.getAbsolutePath();
  }

  @Override
  public long getLength() {
    // The length is asked of the file each time, so it follows the file's current size.
    return mFile.length();
  }

  @Override
  public int read(long filePos, byte[] buffer, int buffOffset, int length) throws IOException {
    // Seek and read share one file pointer, so calls on one instance must not overlap.
    mFileStream.seek(filePos);
    return mFileStream.read(buffer, buffOffset, length);
  }

  @Override
  public void close() throws IOException {
    mFileStream.close();
  }
}
