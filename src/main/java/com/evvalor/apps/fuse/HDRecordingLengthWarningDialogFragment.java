/*
 * Warning dialog about HD recording length, built with the maximum length in its arguments,
 * supplying an OK label and no negative label.
 */
package com.evvalor.apps.fuse;

import android.os.Bundle;

import com.evvalor.utilities.Bundles;
import com.evvalor.utilities.Dialogs;

public class HDRecordingLengthWarningDialogFragment extends Dialogs.BoringAlertDialogFragment {
    public static final String WARNING_LENGTH = "WARNING_LENGTH";

    /**
     * The length is stored as the decimal text of the long, so 30 becomes "30", and getMessage
     * inserts that string into the body format.
     */
    public static HDRecordingLengthWarningDialogFragment newInstance(long maxLength) {
        HDRecordingLengthWarningDialogFragment frag = new HDRecordingLengthWarningDialogFragment();
        Bundle args = new Bundle();
        args.putString(WARNING_LENGTH, Long.toString(maxLength));
        frag.setArguments(args);
        return frag;
    }

    @Override
    public String getTitle() {
        return getString(R.string.warning_hd_recording_length_title);
    }

    @Override
    public String getMessage() {
        String length = Bundles.safeGetString(getArguments(),
                WARNING_LENGTH);
        return String.format(getString(R.string.warning_hd_recording_length_body),
                length);
    }

    @Override
    public String getPositiveLabel() {
        return getString(R.string.button_ok);
    }

    @Override
    public String getNegativeLabel() {
        return null;
    }
}
