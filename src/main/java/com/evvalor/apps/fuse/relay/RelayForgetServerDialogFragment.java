/*
 * Asks the user to confirm forgetting a relay server, with the server URL kept in the fragment
 * arguments and formatted into the message. Only the positive button acts: it calls
 * signOutAccount(true) on the host activity.
 */
package com.evvalor.apps.fuse.relay;

import android.content.DialogInterface;
import android.os.Bundle;

import com.evvalor.apps.fuse.R;
import com.evvalor.apps.fuse.RelaySettingsActivity;
import com.evvalor.utilities.Bundles;
import com.evvalor.utilities.Dialogs;

public class RelayForgetServerDialogFragment extends Dialogs.BoringAlertDialogFragment
{
	public static final String SERVER_URL = "SERVER_URL";

	public static RelayForgetServerDialogFragment newInstance(final String urlServer)
	{

		RelayForgetServerDialogFragment fragment = new RelayForgetServerDialogFragment();
		Bundle args = new Bundle();
		args.putString(SERVER_URL, urlServer);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public String getTitle()
	{
		return getString(R.string.relay_forget_server);
	}

	@Override
	public String getMessage()
	{
		// The URL fills the placeholder in the body resource through String.format.
		return String.format(getString(R.string.relay_forget_body), Bundles.safeGetString(getArguments(), SERVER_URL));
	}

	@Override
	public String getPositiveLabel()
	{
		return getString(R.string.button_yes);
	}

	@Override
	public String getNegativeLabel()
	{
		return getString(R.string.button_no);
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which)
	{
		switch (which)
		{
			case DialogInterface.BUTTON_POSITIVE:
				// The cast assumes the dialog is shown from a RelaySettingsActivity; from any
				// other host it throws ClassCastException on Yes.
				RelaySettingsActivity settingsActivity = (RelaySettingsActivity) getActivity();
				settingsActivity.signOutAccount(true);
				break;

			default:
				break;
		}
	}
}
