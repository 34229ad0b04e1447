/*
 * Runs async tasks on a thread pool and remembers them, so cancelAll can cancel those still
 * unfinished. Tasks are held through weak references, and one that has been garbage-collected is
 * skipped.
 */
package com.evvalor.utilities;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PendingTaskCache {
    private final ArrayList<WeakReference<AsyncTask<?, ?, ?>>> mPendingTasks = new ArrayList<>();
    private final AsyncTaskPool mTaskPool;

    public PendingTaskCache(final int maxThreads) {
        // Zero or negative uses the shared common pool instead of a dedicated one.
        if (maxThreads > 0) {
            mTaskPool = new AsyncTaskPool(maxThreads);
        } else {
            mTaskPool = AsyncTaskPool.COMMON_THREAD_POOL;
        }
    }

    public PendingTaskCache() {
        this(0);
    }

    public <T> void runTask(AsyncTask<T, ?, ?> task, T... params) {
        mPendingTasks.add(new WeakReference<AsyncTask<?, ?, ?>>(task));
        AsyncTaskPool.runTaskOnPool(mTaskPool, task, params);
    }

    public void cancelAll() {
        for (WeakReference<AsyncTask<?, ?, ?>> taskRef : mPendingTasks) {
            final AsyncTask<?, ?, ?> task = taskRef.get();
            if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
                task.cancel(true);
            }
        }
        // Drops every reference, including finished ones, so the list only grows between cancelAll
        // calls.
        mPendingTasks.clear();
    }
}
