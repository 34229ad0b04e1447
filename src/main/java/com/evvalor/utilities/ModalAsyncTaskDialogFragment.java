package com.evvalor.utilities;

import android.content.DialogInterface;
import android.os.AsyncTask;

import androidx.fragment.app.DialogFragment;

/**
 * This class cancels its associated task when its dialog is cancelled (i.e. dismissed by the user)
 */
public class ModalAsyncTaskDialogFragment extends DialogFragment {
    /**
     * True between onStart and onStop. ModalAsyncTask updates the ProgressDialog only while this
     * is true.
     */
    boolean mIsRunning;
    AsyncTask<?, ?, ?> mTask;

    public ModalAsyncTaskDialogFragment() {
        mIsRunning = false;
        // Retaining the instance keeps mTask across configuration changes.
        setRetainInstance(true);
    }

    public void setTask(final AsyncTask<?, ?, ?> task) {
        mTask = task;
    }

    public AsyncTask<?, ?, ?> getTask() {
        return mTask;
    }

    protected boolean cancelTask(final boolean mayInterruptIfRunning) {
        final AsyncTask<?, ?, ?> task = detachTask();
        boolean aborted = false;
        if (task != null) {
            aborted = mTask.cancel(mayInterruptIfRunning);
        }
        return aborted;
    }

    /**
     * Clears the task's reference to this fragment, so the task stops touching a view being
     * destroyed.
     */
    protected ModalAsyncTask detachTask() {
        ModalAsyncTask prevTask = null;
        if (mTask != null && mTask instanceof ModalAsyncTask) {
            prevTask = (ModalAsyncTask) mTask;
            prevTask.detachFromDialogFragment();
        }
        return prevTask;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        cancelTask(true);
        super.onCancel(dialog);
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            //This prevents it from seemingly dismissing itself when a dialog fragment is 'retainInstance' 
            getDialog().setDismissMessage(null);
        }

        // Across a configuration change the retained fragment keeps its task, which dismisses it
        // when it ends. After detaching, the task no longer dismisses this dialog; onStart
        // dismisses it instead if the task finished meanwhile.
        if (!getActivity().isChangingConfigurations()) {
            detachTask();
        }

        super.onDestroyView();
    }

    @Override
    public void onStart() {
        XLog.x(this, "onStart()");
        super.onStart();

        mIsRunning = true;
        // Covers a task that completed while the fragment was stopped or being recreated.
        if (mTask != null && mTask.getStatus() == AsyncTask.Status.FINISHED) {
            XLog.x(this, "Task finished. Dismissing.");
            dismiss();
        }
    }

    @Override
    public void onStop() {
        XLog.x(this, "onStop()");
        super.onStop();
        mIsRunning = false;
    }

    public boolean isRunning() {
        return mIsRunning;
    }
}
