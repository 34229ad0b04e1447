/*
 * Base for background work on an Upload that relays AsyncTask lifecycle callbacks to registered
 * listeners; the subclass's doInBackground result reaches each listener's onFinish.
 */
package com.evvalor.apps.fuse.upload;

import android.os.AsyncTask;

import java.util.ArrayList;

public abstract class BaseTask extends AsyncTask<Object, Float, Exception>
{
    protected Upload mUpload;
    /**
     * Callbacks iterate this list on the main thread, so add or remove listeners there and not
     * from inside a callback, or the loop throws ConcurrentModificationException.
     */
    private ArrayList<UploadListener> mListeners;

    public BaseTask(Upload upload)
    {
        mUpload = upload;
        mListeners = new ArrayList<UploadListener>();
    }

    public void addListener(UploadListener listener)
    {
        mListeners.add(listener);
    }

    public void removeListener(UploadListener listener)
    {
        mListeners.remove(listener);
    }

    public Upload getUpload()
    {
        return mUpload;
    }

    public abstract float getCurrentProgress();

    @Override
    protected void onProgressUpdate(Float... values)
    {
        super.onProgressUpdate(values);

        // Progress published just before cancellation is dropped.
        if (!isCancelled())
        {
            for (UploadListener listener : mListeners)
            {
                listener.onProgress(values);
            }
        }
    }

    @Override
    protected void onPostExecute(Exception failure)
    {
        for (UploadListener listener : mListeners)
        {
            listener.onFinish(failure);
        }
    }

    @Override
    protected void onCancelled()
    {
        // AsyncTask calls this instead of onPostExecute after cancellation, so listeners get
        // onCancelled or onFinish, never both.
        for (UploadListener listener : mListeners)
        {
            listener.onCancelled();
        }
    }

    @Override
    protected void onPreExecute()
    {
        for (UploadListener listener : mListeners)
        {
            listener.onStart(this);
        }
    }
}
