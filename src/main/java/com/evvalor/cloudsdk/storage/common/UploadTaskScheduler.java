package com.evvalor.cloudsdk.storage.common;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Executors;

/**
 * UploadTaskScheduler is a convenience wrapper around Guava's ListenableFutures
 * so that we don't have to manage those individually when
 * dealing with upload tasks.
 * 
 *
 */
public class UploadTaskScheduler {

  private ListeningExecutorService mThreadPool;

  /**
   * Creates a scheduler with the number of threads/tasks specified.
   * @param numberOfThreads The maximum number of threads to run concurrently.
   */
  public UploadTaskScheduler(int numberOfThreads) {
    // Tasks beyond numberOfThreads wait in the fixed pool's unbounded queue. A count below 1
    // throws IllegalArgumentException.
    mThreadPool = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(numberOfThreads));
  }

  /**
   * Shuts down the defined ListeningExecutorService
   */
  public void shutdown() {
    mThreadPool.shutdown();
  }

  /**
   * Schedule a task that is wrapped up in a UploadTask. The expectation is
   * that the call method will use dependencies to pull data (chunks, uploadId, etc.)
   * from the Upload and then return that Upload.
   * <p>The task itself is registered as the callback, so its onSuccess and
   * onFailure notify its listeners.
   * @param task The task to run asynchronously.
   */
  public void scheduleTask(UploadTask task) {
    ListenableFuture<Upload> createFuture = mThreadPool.submit(task);
    // Anything thrown from call(), including CancellationException from throwIfCanceled, reaches
    // task.onFailure. The direct executor runs the callback on the thread that completes the
    // future.
    Futures.addCallback(createFuture, task, MoreExecutors.directExecutor());
  }
}
