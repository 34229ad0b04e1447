/*
 * Shows a relay profile error with a fixed title and a single OK button. The message text passed
 * to newInstance is kept under ERROR_BODY in the fragment arguments, so it comes back when the
 * fragment is recreated.
 */
package com.evvalor.apps.fuse.relay;

import android.os.Bundle;

import com.evvalor.apps.fuse.R;
import com.evvalor.utilities.Bundles;
import com.evvalor.utilities.Dialogs;

/**
 * Generic relay profile error dialog. The error text is provided in the args.
 */

public class RelayDetailsErrorDialogFragment extends Dialogs.BoringAlertDialogFragment
{
	public static final String ERROR_BODY = "ERROR_BODY";

	public static RelayDetailsErrorDialogFragment newInstance(final String errorString)
	{
		RelayDetailsErrorDialogFragment fragment = new RelayDetailsErrorDialogFragment();
		Bundle args = new Bundle();
		args.putString(ERROR_BODY, errorString);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public String getTitle()
	{
		return getString(R.string.error_relay_profile_title);
	}

	@Override
	public String getMessage()
	{
		// Read from the arguments each time, so the text set in newInstance survives recreation.
		return Bundles.safeGetString(getArguments(), ERROR_BODY);
	}

	@Override
	public String getPositiveLabel()
	{
		return getString(R.string.button_ok);
	}

	@Override
	public String getNegativeLabel()
	{
		// not used
		return null;
	}
}
