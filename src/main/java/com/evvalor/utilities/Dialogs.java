/*
 * Builds simple alert dialogs. There is a non-cancelable OK alert with an optional callback, an
 * abstract fragment whose subclasses supply text and button labels, and a fragment that finishes
 * its host Activity once dismissed. That last fragment carries its title and message in its
 * arguments Bundle under the two EXTRA keys, so they are still there when the system recreates it.
 */
package com.evvalor.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class Dialogs
{
    public static final String EXTRA_ALERT_MESSAGE = "EXTRA_ALERT_MESSAGE";
    public static final String EXTRA_ALERT_TITLE = "EXTRA_ALERT_TITLE";

    @Deprecated
    public static android.app.AlertDialog createOKAlertDialog(final Activity activity, String title, String message, final Runnable runnable)
    {
        // setCancelable(false) means neither back nor a touch outside closes the alert; the OK
        // button is the way out.
        return new android.app.AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    /**
                     * Runs the callback if one was given, otherwise dismisses the dialog.
                     */
                    public void onClick(final DialogInterface dialog, final int id)
                    {
                        // With no callback the button only dismisses; when a runnable is given, it
                        // runs in place of the dismiss call.
                        if (runnable == null)
                        {
                            dialog.dismiss();
                        }
                        else
                        {
                            runnable.run();
                        }
                    }
                })
                .create();
    }

    public static AlertDialog createOKAlertDialog(final Activity activity, String title, String message)
    {
        // Passes a null callback, so OK only dismisses.
        return createOKAlertDialog(activity, title, message, null);
    }

    @Deprecated
    public static abstract class BoringAlertDialogFragment extends DialogFragment implements DialogInterface.OnClickListener
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            dialogBuilder.setTitle(getTitle())
                    .setMessage(getMessage())
                    .setCancelable(false);
            // Each label getter is called twice. A null label leaves that button out, so
            // subclasses return null to omit it.
            if (getPositiveLabel() != null)
            {
                dialogBuilder.setPositiveButton(getPositiveLabel(), this);
            }
            if (getNegativeLabel() != null)
            {
                dialogBuilder.setNegativeButton(getNegativeLabel(), this);
            }
            if (getNeutralLabel() != null)
            {
                dialogBuilder.setNeutralButton(getNeutralLabel(), this);
            }
             return dialogBuilder.create();
        }

        public abstract String getTitle();
        public abstract String getMessage();
        public abstract String getPositiveLabel();
        public abstract String getNegativeLabel();
        /**
         * Defaults to null, so only the positive and negative buttons appear unless a subclass
         * overrides this.
         */
        public String getNeutralLabel()
        {
            return null;
        }

        /**
         * The fragment is the listener for every button it adds; subclasses override this and tell
         * the buttons apart by which.
         */
        @Override
        public void onClick(final DialogInterface dialog, final int which)
        {

        }

    }


    public static class ActivityFinishingDialogFragment extends DialogFragment implements DialogInterface.OnClickListener
    {
        /**
         * @param title String
         * @param message String
         * @return ActivityFinishingDialogFragment
         */
        public static ActivityFinishingDialogFragment newInstance(String title, String message)
        {
            // Title and message go in the arguments rather than in fields so they survive the
            // fragment being destroyed and recreated. onCreateDialog reads these arguments, so
            // instances should come from this factory.
            ActivityFinishingDialogFragment dialog = new ActivityFinishingDialogFragment();

            Bundle bundle = new Bundle();
            bundle.putString(EXTRA_ALERT_TITLE, title);
            bundle.putString(EXTRA_ALERT_MESSAGE, message);
            dialog.setArguments(bundle);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            AlertDialog dialog = new android.app.AlertDialog.Builder(getActivity())
                    .setTitle(getArguments().getString(EXTRA_ALERT_TITLE))
                    .setMessage(getArguments().getString(EXTRA_ALERT_MESSAGE))
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, this)
                    .create();

            // prevent cancel when touched outside the dialog bounds
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }

        public void killActivity()
        {
            Activity activity = getActivity();
            // getActivity() is null once the fragment is detached, and finishing is skipped then.
            if (activity != null)
            {
                activity.finish();
            }
        }

        public void onClick(DialogInterface dialogInterface, int i)
        {
            // Only the positive button is wired, so this check passes for every button click the
            // dialog produces.
            if (i == DialogInterface.BUTTON_POSITIVE)
            {
                killActivity();
            }
        }

        @Override
        public void onDismiss(DialogInterface dialog)
        {
            super.onDismiss(dialog);
            // Finishing on dismiss as well covers every way the dialog closes, so the host
            // Activity ends whichever path closed it.
            killActivity();
        }
    }
}
