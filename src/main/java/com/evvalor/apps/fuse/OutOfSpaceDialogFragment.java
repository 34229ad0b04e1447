/*
 * Supplies the out-of-space-while-recording alert's title, message and OK label from string
 * resources, and returns null for the negative label.
 */
package com.evvalor.apps.fuse;

import com.evvalor.utilities.Dialogs;

public class OutOfSpaceDialogFragment extends Dialogs.BoringAlertDialogFragment {

    @Override
    public String getTitle() {
        return getString(R.string.out_of_space_while_recording_title);
    }

    @Override
    public String getMessage() {
        return getString(R.string.out_of_space_while_recording_body);
    }

    @Override
    public String getPositiveLabel() {
        return getString(R.string.ok);
    }

    @Override
    public String getNegativeLabel() {
        return null;
    }
}
