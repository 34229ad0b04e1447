package com.evvalor.cloudsdk.storage.common;

import java.util.ArrayList;
import java.util.List;

/**
 * ProgressNotifier is a listener pattern for when operations (in an {@link Upload}) are finished.
 *
 */
public class AutoIncrementProgressNotifier {
  private int mTotalOperations;
  private int mOperationsCompleted = 0;
  private List<ProgressListener> mListeners;

  public AutoIncrementProgressNotifier(int numberOfOperations) {
    // At least one operation is required so the progress division can never divide by zero.
    if (numberOfOperations < 1) {
      throw new IllegalArgumentException(String.format("There must be at least one operation to complete. Supplied: '%d'", numberOfOperations));
    }
    mTotalOperations = numberOfOperations;
    mListeners = new ArrayList<ProgressListener>();
  }

  public void addListener(ProgressListener listener) {
    mListeners.add(listener);
  }

  public void removeListener(ProgressListener listener) {
    mListeners.remove(listener);
  }
  
  /**
   * Raising the total lowers later fractions. With 2 of 4 done the progress is 0.5; after one
   * increment, the next completion reports 3 of 5, or 0.6.
   */
  public void incrementTotalOps() {
    mTotalOperations++;
  }

  public void operationCompleted(Upload upload) {
    mOperationsCompleted++;
    boundProgressAndNotify(upload);
  }

  /**
   * Bounds progress updates such that progress goes no higher than 1, and
   * notifies listeners.
   * @param upload The {@link Upload} for listeners.
   */
  private void boundProgressAndNotify(Upload upload) {
    // The cap is needed because completions can outnumber the total: 5 of 4 reports 1.0, not 1.25.
    float progress = Math.min(1.0f, mOperationsCompleted / (float) mTotalOperations);
    for (ProgressListener listener : mListeners) {
      listener.onProgress(upload, progress);
    }
  }

  public void bulkOperationCompleted(int numberOfOperations, Upload upload) {
    mOperationsCompleted += numberOfOperations;
    boundProgressAndNotify(upload);
  }
}
