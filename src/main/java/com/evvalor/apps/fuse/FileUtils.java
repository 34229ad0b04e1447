package com.evvalor.apps.fuse;

import android.os.Environment;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils
{
  public static final int MODE_IMAGE = 1;
  public static final int MODE_VIDEO = 2;
  private static final int BUF_SIZE = 4096;

  /**
   * Returns the TechsmithFuse folder under Pictures or Movies without creating it; any other mode
   * returns null.
   */
  public static File getDir(int mode)
  {
    File directory = null;
    if (mode == FileUtils.MODE_IMAGE)
    {
      File pictureDir = Environment
          .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
      directory = new File(pictureDir, "TechsmithFuse");
    }
    else if (mode == FileUtils.MODE_VIDEO)
    {
      File videoDir = Environment
          .getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
      directory = new File(videoDir, "TechsmithFuse");
    }
    return directory;
  }

  /**
   * Copies data from an input stream to an output stream
   *
   * @param sourceStream The source stream to copy from
   * @param destinationStream The destination stream to copy to
   * @return The number of bytes copied
   * @throws IOException
   */
  public static long copy(InputStream sourceStream, OutputStream destinationStream) throws IOException
  {
    Preconditions.checkNotNull(sourceStream);
    Preconditions.checkNotNull(destinationStream);
    // The count is a long, so copies past 2 GB are counted correctly.
    long numBytes = 0;
    byte[] dataBuffer = new byte[BUF_SIZE];
    int bytesRead = 0;
    // The loop ends only at end of stream (-1); a read of 0 bytes simply loops again.
    while ((bytesRead = sourceStream.read(dataBuffer)) >= 0)
    {
      destinationStream.write(dataBuffer, 0, bytesRead);
      numBytes += bytesRead;
    }
    return numBytes;
  }

}
