/*
 * Runs background work while a retained dialog fragment shows progress, with screen orientation
 * locked and progress optionally mirrored in a notification. The constructor gives the fragment a
 * reference to this task, so cancelling the dialog cancels the task. onPreExecute creates the
 * orientation lock and shows the dialog, unless showing is delayed until the first progress
 * update. onPostExecute and onCancelled each cancel the notification, dismiss and detach the
 * dialog, and release the lock.
 */
package com.evvalor.utilities;

import android.app.Activity;
import android.app.Notification;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;

import androidx.fragment.app.FragmentActivity;

public abstract class ModalAsyncTask<Params, Result> extends AsyncTask<Params, Integer, Result> {
    protected ScreenLock mScreenLock;
    protected ModalAsyncTaskDialogFragment mDialogFragment;
    protected FragmentActivity mActivity;
    protected String mFragmentTag;

    protected Notification.Builder mNotificationBuilder;
    protected int mNotificationId;


    ///When true, the dialog is not shown in onPreExecute but on the first progress update
    protected boolean mDelayShowingDialog = true;

    /**
     * Set only when showDialog actually shows the fragment. dismissDialog dismisses only when it
     * is true, and onProgressUpdate keeps retrying the show while it is false.
     */
    protected boolean mDialogShown = false;

    public ModalAsyncTask(final FragmentActivity activity, final ModalAsyncTaskDialogFragment df, final String tag) {
        super();

        mDialogFragment = df;
        mActivity = activity;
        mFragmentTag = tag;

        df.setTask(this);
    }

    public ModalAsyncTask(final FragmentActivity activity, final ModalAsyncTaskDialogFragment df, final String tag, final boolean showDialogImmediately) {
        this(activity, df, tag);
        if (showDialogImmediately) {
            // Shows the dialog before execute. mDialogShown is then true, so a later progress
            // update does not show it again.
            showDialog();
        }
    }

    public int getNotificationId() {
        return mNotificationId;
    }

    public void setNotificationBuilder(final int notificationId, final Notification.Builder builder) {
        mNotificationId = notificationId;

        mNotificationBuilder = builder;
    }

    protected ModalAsyncTaskDialogFragment getDialogFragment() {
        return mDialogFragment;
    }

    public void detachFromDialogFragment() {
        mDialogFragment = null;
    }

    protected Activity getActivity() {
        return mActivity;
    }

    protected void showDialog() {
        // Nothing is shown once the fragment is detached or the activity is finishing.
        if (mDialogFragment != null && !mActivity.isFinishing()) {
            Fragments.safeShow(mActivity.getSupportFragmentManager(), mDialogFragment, mFragmentTag);
            mDialogShown = true;
        }
    }

    /**
     * N.B. Overriding methods MUST call super's onPreExecute (i.e. this method)
     */
    @Override
    public void onPreExecute() {

        // Lock screen orientation for duration of dialog
        mScreenLock = new ScreenLock(mActivity, ScreenLock.FLAG_LOCK_ORIENTATION);

        if (!mDelayShowingDialog) {
            showDialog();
        }
    }

    private void cancelNotification() {
        Notifications.Cancel(getActivity().getApplicationContext(), getNotificationId());
    }

    @Override
    protected void onProgressUpdate(final Integer... values) {
        if (mNotificationBuilder != null) {
            // Progress is a percentage out of 100, so values[0] = 40 shows 40%.
            mNotificationBuilder.setProgress(100, values[0], false);

            final Notification notification = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ? mNotificationBuilder.build() : mNotificationBuilder.getNotification();

            Notifications.Notify(getActivity().getApplicationContext(), getNotificationId(), notification);
        }
        if (!mDialogShown) showDialog();
        // Only a ProgressDialog whose fragment is between onStart and onStop carries the progress,
        // and the notification is then removed. Otherwise the progress is only logged.
        if (mDialogFragment != null && mDialogFragment.getDialog() != null && mDialogFragment.isRunning() && mDialogFragment.getDialog() instanceof ProgressDialog) {
            cancelNotification();
            final ProgressDialog dialog = (ProgressDialog) mDialogFragment.getDialog();
            dialog.setProgress(values[0]);
        } else {
            XLog.x(this, "Progress: %d", values[0]);
        }
    }

    @Override
    public void onPostExecute(final Result result) {
        cancelNotification();
        dismissDialog();
        // mScreenLock is created in onPreExecute, so a subclass override that skips super leaves
        // it null and this call fails.
        mScreenLock.release();
    }

    @Override
    public void onCancelled(final Result result) {
        cancelNotification();
        dismissDialog();
        mScreenLock.release();
    }

    protected void dismissDialog() {
        if (mDialogFragment != null && mDialogShown) {
            mDialogFragment.dismissAllowingStateLoss();
        }
        // Detaches even when nothing was dismissed, so a second call finds no fragment and does
        // nothing.
        detachFromDialogFragment();
    }
}
