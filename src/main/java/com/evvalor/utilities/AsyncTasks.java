package com.evvalor.utilities;

import android.os.AsyncTask;

/**
 * Helper methods for {@link AsyncTask}. Static method simplifies null checking
 * and status checking when doing things like canceling asynctasks.
 */
public class AsyncTasks {
    /**
     * Safely cancel an AsyncTask. This checks whether the asynctask is null or already finished.
     *
     * @param task                  AsyncTask to cancel.
     * @param mayInterruptIfRunning true if the thread executing this task should be interrupted; otherwise,
     *                              in-progress tasks are allowed to complete.
     * @return boolean true if the task could be cancelled. This is only true if
     * the asyncTask was non-null and was not already finished.
     */
    public static boolean safeCancel(AsyncTask task, boolean mayInterruptIfRunning) {
        // Null and finished tasks return false without calling cancel. Pending or running tasks
        // return cancel's own result, which is false if the task was already cancelled.
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
            return task.cancel(mayInterruptIfRunning);
        } else {
            return false;
        }
    }
}
