/*
 * Shows upload progress for one or more files as a dialog fed by local broadcasts from the upload
 * service. The URIs to watch come from the fragment arguments. Progress, completion and error
 * broadcasts for those URIs update two bars, count finished files, and dismiss the dialog when all
 * files finish or on the first error. The receiver is registered only between onResume and
 * onPause, so broadcasts sent while the fragment is paused are not seen. The cancel button sends
 * the URI list back to the service as a cancel broadcast.
 */
package com.evvalor.android.sharelib.progress;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evvalor.android.loglib.Lg;
import com.evvalor.android.sharelib.R;
import com.evvalor.android.sharelib.chooser.ShareTarget;
import com.evvalor.android.sharelib.chooser.ShareTargetDialogFactory;
import com.evvalor.android.sharelib.service.UploadService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class ProgressDialogFragment extends DialogFragment
{

    /**
     * Broadcasts are matched to this dialog by their EXTRA_STREAM URI. The extras are checked in
     * the order complete, then error, then progress, so the first one present decides how the
     * broadcast is handled.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (mUris.contains(uri))
            {
                // Check for completion, error, or progress.
                if (intent.hasExtra(UploadService.EXTRA_COMPLETE))
                {
                    updateComplete();
                }
                else if (intent.hasExtra(UploadService.EXTRA_ERROR))
                {
                    Serializable error = intent.getSerializableExtra(UploadService.EXTRA_ERROR);
                    ShareTarget shareTarget = (ShareTarget) intent.getSerializableExtra(UploadService.EXTRA_SHARE_TARGET);
                    if (error instanceof Throwable)
                    {
                        // The error dialog is shown on the hosting activity with the target
                        // carried in the broadcast. A Serializable error that is not a Throwable
                        // is reported without a cause.
                        ShareTargetDialogFactory.showErrorDialog(getActivity(), shareTarget, null, (Throwable) error);
                    }
                    else
                    {
                        ShareTargetDialogFactory.showErrorDialog(getActivity(), shareTarget, null, null);
                    }
                    // One failed file closes the whole dialog, even if other files are still
                    // uploading.
                    dismiss();
                }
                else if (intent.hasExtra(UploadService.EXTRA_PROGRESS))
                {
                    int progress = intent.getIntExtra(UploadService.EXTRA_PROGRESS, 0);
                    // getDialog() can be null once the fragment has been dismissed, so progress
                    // arriving after that is dropped.
                    AlertDialog dialog = (AlertDialog) getDialog();
                    if (dialog != null)
                    {
                        updateProgress(progress, dialog);
                    }
                }
                else
                {
                    Lg.w(this, "No progress data!");
                }
            }
            else
            {
                // Broadcasts for URIs outside this dialog's list are logged and ignored.
                Lg.w(this, "Ignoring broadcast: %s", intent.getData());
            }
        }
    };

    private TextView currentProgressPercent;
    private TextView totalProgressPercent;

    private ProgressBar currentProgressBar;
    private ProgressBar totalProgressBar;

    /**
     * These are the URIs this dialog tracks. Their order and contents also form the payload of the
     * cancel broadcast.
     */
    private ArrayList<Uri> mUris = new ArrayList<>();
    /**
     * Counts completion broadcasts received. It drives both the "n/N" message and percentDone.
     */
    private int finishedCount = 0;
    /**
     * Overall percent, 0 to 100, contributed by the files already finished.
     */
    private double percentDone = 0;

    /**
     * The options bundle must hold EXTRA_STREAM as a Uri or a list of Uris, and may hold
     * EXTRA_TITLE.
     */
    public static ProgressDialogFragment newInstance(final Bundle options)
    {
        ProgressDialogFragment dialog = new ProgressDialogFragment();
        dialog.setArguments(options);
        return dialog;
    }


    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState)
    {
        final Bundle args = getArguments();
        // URIs are added in onCreateDialog, so every later use of mUris depends on the dialog
        // having been created.
        mUris.addAll(getUris(args.get(Intent.EXTRA_STREAM)));
        // The "uploading n/N" message appears only when more than one file is tracked. Single-file
        // uploads have no message.
        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.sending, getTitle(args.getString(Intent.EXTRA_TITLE))))
                .setMessage(mUris.size() > 1 ? getString(R.string.uploading) +
                                               " " + (finishedCount + 1) + "/" + mUris.size() : null)
                .setPositiveButton(R.string.background, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        // Closes only the dialog. The upload keeps going in the service and in its
                        // notification.
                        dismiss();
                    }
                })
                .setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        // The full list is sent because UploadCanceler cancels only when its own
                        // list equals the received one, with the same elements in the same order.
                        LocalBroadcastManager.getInstance(getActivity())
                                .sendBroadcast(new Intent(UploadService.ACTION_CANCEL)
                                                       .putParcelableArrayListExtra(Intent.EXTRA_STREAM, mUris));
                    }
                })
                .setView(createView())
                .create();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Registration is paired with the unregister in onPause, so the receiver is never left
        // registered while the fragment is off screen.
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(mBroadcastReceiver, new IntentFilter(UploadService.ACTION_BROADCAST));
    }

    @Override
    public void onPause()
    {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Total progress uses the primary bar and current-file progress uses the secondary bar. With
     * one file the secondary views are hidden, since total and current are the same.
     */
    private View createView()
    {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.multi_progress_dialog, null);
        TextView currentProgressLabel = (TextView) dialogView.findViewById(R.id.primary_label);
        TextView totalProgressLabel = (TextView) dialogView.findViewById(R.id.secondary_label);
        totalProgressBar = (ProgressBar) dialogView.findViewById(R.id.primary);
        totalProgressPercent = (TextView) dialogView.findViewById(R.id.primary_percentage);
        currentProgressBar = (ProgressBar) dialogView.findViewById(R.id.secondary);
        currentProgressPercent = (TextView) dialogView.findViewById(R.id.secondary_percentage);

        if (mUris.size() > 1)
        {
            currentProgressLabel.setText(R.string.primary_progress_label);
            totalProgressLabel.setText(R.string.secondary_progress_label);
            currentProgressPercent.setText("0%");
        }
        else
        {
            currentProgressLabel.setVisibility(View.GONE);
            totalProgressLabel.setVisibility(View.GONE);
            currentProgressPercent.setVisibility(View.GONE);
            currentProgressBar.setVisibility(View.GONE);
        }
        totalProgressPercent.setText("0%");

        return dialogView;
    }

    /**
     * For example, with 4 files, 2 finished (percentDone 50) and the current file at 40%: 50 +
     * 0.25 × 40 gives 60 on the total bar, the current bar shows 40%, and the message reads 3/4.
     */
    private void updateProgress(int progress, AlertDialog dialog)
    {
        // Overall progress: finished files plus this file's share of the current progress.
        totalProgressBar.setProgress((int) (percentDone + (1.0 / mUris.size()) * progress));
        totalProgressPercent.setText(((int) (percentDone + progress * (1.0 / mUris.size()))) + "%");

        if (mUris.size() > 1)
        {
            currentProgressBar.setProgress(progress);
            currentProgressPercent.setText(progress + "%");
            dialog.setMessage(getString(R.string.uploading) + " " + (finishedCount + 1) + "/" + mUris.size());
        }
    }

    /**
     * Each completion broadcast advances the count. For example, 1 of 4 finished sets percentDone
     * to 25.
     */
    private void updateComplete()
    {
        // A file finished uploading.
        finishedCount++;
        percentDone = ((double) finishedCount / mUris.size()) * 100;
        // The dialog closes only when the count reaches the number of tracked URIs. Until then it
        // waits for further completions.
        if (finishedCount == mUris.size())
        {
            // Upload completed for all URIs, so dismiss dialog
            dismiss();
        }
    }

    /**
     * Accepts a single Uri or a list and drops any list items that are not Uris. Any other value
     * gives an empty list.
     */
    private Collection<Uri> getUris(Object obj)
    {
        if (obj instanceof Uri)
        {
            return Collections.singleton((Uri) obj);
        }
        else if (obj instanceof ArrayList)
        {
            ArrayList<Uri> uris = new ArrayList<>();
            for (Object item : (ArrayList) obj)
            {
                if (item instanceof Uri)
                {
                    uris.add((Uri) item);
                }
            }
            return uris;
        }
        else
        {
            return new ArrayList<>();
        }
    }

    /**
     * A missing title becomes an empty string, so the "sending" text never shows null.
     */
    private String getTitle(final String title)
    {
        return title == null ? "" : title;
    }

}
