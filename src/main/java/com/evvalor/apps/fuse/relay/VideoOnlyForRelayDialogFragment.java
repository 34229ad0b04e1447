/*
 * Supplies an alert's title, body and OK label from string resources for the base dialog fragment
 * to show, and returns null for the negative label.
 */
package com.evvalor.apps.fuse.relay;

import com.evvalor.apps.fuse.R;
import com.evvalor.utilities.Dialogs;

public class VideoOnlyForRelayDialogFragment extends Dialogs.BoringAlertDialogFragment
{

    @Override
    public String getTitle()
    {
        return getString(R.string.error_videos_only_for_relay_title);
    }

    @Override
    public String getMessage()
    {
        return getString(R.string.error_videos_only_for_relay_body);
    }

    @Override
    public String getPositiveLabel()
    {
        return getString(R.string.ok);
    }

    @Override
    public String getNegativeLabel()
    {
        return null;
    }
}
