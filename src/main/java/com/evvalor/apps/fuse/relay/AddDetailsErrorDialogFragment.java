/*
 * Alert dialog for a relay profile error. newInstance stores the message in the fragment arguments
 * under ERROR_BODY, and getMessage reads it back from there, so the text is kept when the fragment
 * is recreated.
 */
package com.evvalor.apps.fuse.relay;

import android.os.Bundle;

import com.evvalor.apps.fuse.R;
import com.evvalor.utilities.Bundles;
import com.evvalor.utilities.Dialogs;

public class AddDetailsErrorDialogFragment extends Dialogs.BoringAlertDialogFragment {

	public static final String ERROR_BODY = "ERROR_BODY";

	public static AddDetailsErrorDialogFragment newInstance(String errorString) {
		AddDetailsErrorDialogFragment fragment = new AddDetailsErrorDialogFragment();
		Bundle args = new Bundle();
		args.putString(ERROR_BODY, errorString);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public String getTitle() {
		return getString(R.string.error_profiles_problem_title);
	}

	@Override
	public String getMessage() {
		return Bundles.safeGetString(getArguments(), ERROR_BODY);
	}

	@Override
	public String getPositiveLabel() {
		return getString(R.string.ok);
	}

	@Override
	public String getNegativeLabel() {
		// No negative label is supplied; only the OK label is given.
		return null;
	}
}
