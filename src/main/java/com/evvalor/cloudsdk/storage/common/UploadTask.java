package com.evvalor.cloudsdk.storage.common;

import com.google.common.util.concurrent.FutureCallback;
import com.evvalor.cloudsdk.TaskFailedException;
import com.evvalor.cloudsdk.authenticator.AuthProvider;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;

/**
 * The task runs on the scheduler's pool as a Callable and is registered as its own callback. That
 * is why onSuccess and onFailure arrive when call() ends.
 */
public abstract class UploadTask implements Callable<Upload>, FutureCallback<Upload> {

    // Cancellation differs from failure because failure means we were unable to fulfill a request
    // while cancel is initiated by the user via the cancel call to CloudStorage.
    protected volatile boolean mIsCanceled = false;
    protected volatile boolean mIsFailed = false;
    private boolean mIsRunning = false;

    private ArrayList<ProgressListener> mListeners = new ArrayList<ProgressListener>();
    protected final ArrayList<UploadDependency> mDependencies = new ArrayList<UploadDependency>();
    protected final ArrayList<UploadDependency> mCancelDependencies = new ArrayList<UploadDependency>();
    protected final AuthProvider mAuthProvider;
    protected final Upload mUpload;

    public UploadTask(AuthProvider authProvider, Upload initializedUpload) {
        mAuthProvider = authProvider;
        mUpload = initializedUpload;
    }

    protected void notifyFailure(Upload intermediateUploadState, Throwable reason) {
        // Listeners must not add or remove listeners from inside a callback, or the ArrayList
        // iteration throws ConcurrentModificationException.
        for (ProgressListener listener : mListeners) {
            listener.onFailure(intermediateUploadState, reason);
        }
    }

    protected void notifySuccess(Upload completeState) {
        for (ProgressListener listener : mListeners) {
            listener.onComplete(completeState);
        }
    }

    protected void notifyStarted(Upload upload) {
        // Subclasses must call this for isRunning to become true, and CloudStorage.start(id, task)
        // relies on that.
        mIsRunning = true;
        for (ProgressListener listener : mListeners) {
            listener.onStart(upload);
        }
    }

    public void addListener(ProgressListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(ProgressListener listener) {
        mListeners.remove(listener);
    }

    public void removeListeners() {
        mListeners.clear();
    }

    public void addDependency(UploadDependency dep) {
        mDependencies.add(dep);
    }

    public void addCancelDependency(UploadDependency dep) {
        mCancelDependencies.add(dep);
    }

    /**
     * This only sets the flag. The running call() stops at its next throwIfCanceled.
     */
    public Upload cancel() {
        mIsCanceled = true;
        return getCurrentUploadState();
    }

    public Upload fail() {
        mIsFailed = true;
        return getCurrentUploadState();
    }

    /**
     * isRunning is set when the task notifies that it started and cleared
     * when onSuccess or onFailure is called on this task.
     * @return true if the task is running, else false
     */
    public boolean isRunning() {
        return mIsRunning;
    }

    @Override
    public void onSuccess(Upload completeState) {
        // The flag is cleared before notifying, so listeners already see isRunning as false.
        mIsRunning = false;
        notifySuccess(completeState);
    }

    @Override
    public void onFailure(Throwable reason) {
        mIsRunning = false;
        notifyFailure(getCurrentUploadState(), reason);
    }
    
    /**
     * Throw if the Task has been canceled or failed.
     * @throws Exception Thrown when canceled or failed.
     */
    protected void throwIfCanceled() throws Exception {
        // Cancel is checked first, so when both flags are set, the cancel dependencies run and
        // CancellationException wins. An exception from a dependency is thrown in its place.
        if (mIsCanceled) {
            // Call any cancellation dependencies before throwing.
            for (UploadDependency dep : mCancelDependencies) {
                dep.execute(mAuthProvider, mUpload);
            }
            throw new CancellationException();
        }
        if (mIsFailed) {
            throw new TaskFailedException();
        }
    }

    /**
     * The extending class should return the current intermediate Upload state. This is expected to be called from a callable thread. 
     * 
     * @return The current intermediate {@link Upload} state.
     */
    protected abstract Upload getCurrentUploadState();

}
