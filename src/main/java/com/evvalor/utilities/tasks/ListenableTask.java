/*
 * An AsyncTask that passes its lifecycle on to registered listeners. Listeners given to the
 * constructor or added later share one list. Before the background work starts, onPreExecute calls
 * onTaskStarted on those that implement the V2 interface. After it ends, onPostExecute hands the
 * result to all of them.
 */
package com.evvalor.utilities.tasks;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class ListenableTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    private final List<AsyncTaskListener<? super Result>> mListeners;

    public ListenableTask(final AsyncTaskListener<? super Result>... taskListeners) {
        mListeners = new ArrayList<>();
        Collections.addAll(mListeners, taskListeners);
    }

    public void addListener(final AsyncTaskListener<Result> taskListener) {
        mListeners.add(taskListener);
    }

    public void removeListener(final AsyncTaskListener<Result> taskListener) {
        mListeners.remove(taskListener);
    }

    /**
     * Returns this so a listener can be chained before execute is called.
     */
    public ListenableTask<Params, Progress, Result> withListener(final AsyncTaskListener<Result> taskListener) {
        addListener(taskListener);
        return this;
    }

    @Override
    public void onPreExecute() {
        for (final AsyncTaskListener<? super Result> listener : mListeners) {
            if (listener instanceof AsyncTaskListenerV2) {
                ((AsyncTaskListenerV2) listener).onTaskStarted();
            }
        }
    }

    @Override
    protected void onPostExecute(final Result result) {
        // A cancelled task gives its listeners no completion call at all, not even with a null
        // result.
        if (!isCancelled()) {
            for (final AsyncTaskListener<? super Result> listener : mListeners) {
                listener.onTaskComplete(result);
            }
        }
    }
}
