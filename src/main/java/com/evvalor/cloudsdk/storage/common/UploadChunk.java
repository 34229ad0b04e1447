/*
 * Describes one piece of a file by its index, byte offset and length. The offset is left out of
 * JSON, so a chunk read back from JSON has offset 0 unless it is set again.
 */
package com.evvalor.cloudsdk.storage.common;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Comparator;
import java.util.Objects;

/**
 * This data structure represents the position and size of a file chunk
 * 
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UploadChunk {
  public static final Comparator<UploadChunk> SIZE = new Comparator<UploadChunk>() {
    @Override
    public int compare(UploadChunk lhs, UploadChunk rhs) {
      // Sorts ascending by size; for example, 100 against 2097152 gives a negative result, so the
      // smaller chunk comes first.
      return lhs.sizeInBytes - rhs.sizeInBytes;
    }
  };
  
  public int index;
  @JsonIgnore
  public long filePosition;
  public int sizeInBytes;

  public UploadChunk() {}

  public UploadChunk(int index, int sizeInBytes) {
    // An offset of -1 marks a chunk with no file position, which ChunkedFile.readChunk rejects.
    this(index, -1, sizeInBytes);
  }

  public UploadChunk(int index, long filePosition, int sizeInBytes) {
    this.index = index;
    this.filePosition = filePosition;
    this.sizeInBytes = sizeInBytes;
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof UploadChunk)) {
      return false;
    }
    UploadChunk o = (UploadChunk) other;
    // filePosition is ignored here, so a chunk read back from JSON still equals the chunk it was
    // written from.
    return index == o.index && sizeInBytes == o.sizeInBytes;
  }

  @Override
  public int hashCode() {
    return Objects.hash(index, sizeInBytes);
  }
}
