package com.evvalor.cloudsdk.storage.common;

import com.evvalor.cloudsdk.Logging;

import java.util.HashMap;

/**
 * CloudStorage is the top level class that manages file uploads.
 * 
 *
 */
public class CloudStorage {
  private static CloudStorage mInstance;

  /**
   * The pool has a fixed size, so tasks beyond two wait in the scheduler queue until a thread
   * frees.
   */
  private final int MAX_CONCURRENT_TASKS = 2;

  /**
   * 2^21 is 2,097,152 bytes. Math.pow returns that double exactly, so the cast loses nothing.
   */
  private final int DEFAULT_FILE_CHUNK_SIZE = (int) Math.pow(2, 21); // 2mb (2 to the 21st power)

  private int mChunkSize = DEFAULT_FILE_CHUNK_SIZE;

  private UploadTaskScheduler mTaskScheduler;

  private HashMap<Integer, UploadTask> mTasks;

  protected CloudStorage() {
    mTaskScheduler = new UploadTaskScheduler(MAX_CONCURRENT_TASKS);
    mTasks = new HashMap<Integer, UploadTask>();
  }

  /**
   * Get the singleton instance of CloudStorage
   * @return Returns the instance of CloudStorage.
   */
  public static synchronized CloudStorage getInstance() {
    if (mInstance == null) {
      mInstance = new CloudStorage();
    }
    return mInstance;
  }

  /**
   * Get the current CloudStorage chunk size in bytes. 
   * @return Returns the chunk size.
   */
  public int getFileChunkSize() {
    return mChunkSize;
  }

  /**
   * Set the preferred chunk size for CloudStorage to use.
   * 
   * @param chunkSize The size of file chunks in bytes for CloudStorage to use
   */
  public void setFileChunkSize(int chunkSize) {
    // The size is not checked here; ChunkedFile rejects sizes below 1.
    mChunkSize = chunkSize;
  }

  /**
   * Start an UploadTask.
   * If a task for the supplied id is already running, it is ignored.
   * @param id The key value for the task
   * @param task The task to run
   */
  public void start(int id, UploadTask task) {
    UploadTask oldTask = mTasks.get(id);
    // Only a task between notifyStarted and onSuccess/onFailure blocks a new one. Any other entry,
    // including a scheduled task that has not started, is replaced in the map and left as it is.
    if (oldTask != null && oldTask.isRunning()) {
      // This is a little noisy...
      Logging.emit(this, "Ignoring previously running task with id %d", id);
      return;
    }
    mTasks.put(id, task);
    mTaskScheduler.scheduleTask(task);
  }

  /**
   * Start an UploadTask. Returns immediately.
   * @param task The task to run.
   */
  public void start(UploadTask task) {
    // This task is not registered by id, so cancel(id) and forceFailAll never reach it.
    mTaskScheduler.scheduleTask(task);
  }

  /**
   * Cancel the task for a specific key ID.
   * @param id The key ID of the task.
   * @return Returns true if a task was registered for the id, else false.
   */
  public boolean cancel(int id) {
    UploadTask task = mTasks.get(id);
    if (task != null) {
      // This only sets the task's flag. The task stops at its next throwIfCanceled check, and its
      // entry stays in the map.
      task.cancel();
      return true;
    }
    return false;
  }

  /**
   * Calls fail() on all registered tasks and then forgets them.
   */
  public void forceFailAll() {
    for (int taskId : mTasks.keySet()) {
      mTasks.get(taskId).fail();
    }
    // After clearing, cancel(id) returns false for these ids.
    mTasks.clear();
  }

  /**
   * Shutdown the task scheduler. No more tasks can be scheduled after calling
   * shutdown.
   */
  public void shutdown() {
    // Tasks already submitted still run. A later start throws RejectedExecutionException, and
    // getInstance keeps returning this same instance.
    mTaskScheduler.shutdown();
  }
}
