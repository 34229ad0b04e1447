package com.evvalor.utilities;

import android.os.AsyncTask;
import android.os.Build;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Pool of threads to perform tasks when running on the Android platform. Each pool has a fixed number of threads;
 * tasks added while all threads are busy are queued up.
 */
public class AsyncTaskPool {
    /**
     * A global pool of threads for regular processing.
     */
    public static final AsyncTaskPool COMMON_THREAD_POOL = new AsyncTaskPool(5);
    /**
     * A global pool of threads for loading thumbnails, apart so that they don't wait behind regular work.
     */
    public static final AsyncTaskPool THUMBNAIL_THREAD_POOL = new AsyncTaskPool(2);
    /**
     * The number of threads this executor will create. If more tasks are added after this number of threads is full,
     * they will be queued up.
     */
    private int mNumberOfThreads;
    /**
     * Lazily created executor backing this pool.
     */
    private Executor mExecutor;

    public AsyncTaskPool(int threadCount) {
        this.mNumberOfThreads = threadCount;
    }

    /**
     * Created on first use with mNumberOfThreads threads and reused for every later task on this
     * pool.
     */
    public Executor getExecutor() {
        if (mExecutor == null) {
            mExecutor = Executors.newFixedThreadPool(mNumberOfThreads);
        }
        return mExecutor;
    }

    /**
     * Runs on COMMON_THREAD_POOL, which has 5 threads.
     */
    public static <T> void runTask(AsyncTask<T, ?, ?> task, T... params) {
        runTaskOnPool(COMMON_THREAD_POOL, task, params);
    }

    public static <T> void runTaskOnPool(AsyncTaskPool threadPool, AsyncTask<T, ?, ?> task, T... params) {
        // Cancelled tasks are skipped silently. Below API 12 the platform's default executor is
        // used and threadPool is ignored. An AsyncTask can only be executed once; a second run
        // throws IllegalStateException.
        if (!task.isCancelled()) {
            if (Build.VERSION.SDK_INT >= 12) {
                task.executeOnExecutor(threadPool.getExecutor(), params);
            } else {
                task.execute(params);
            }
        }
    }
}
