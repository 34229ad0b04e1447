/*
 * Shows a rationale alert whose title, message and permission array all travel in the fragment's
 * arguments, so they survive the fragment being recreated. Both pressing OK and cancelling the
 * dialog lead to notifyRationaleAcknowledged, which hands the stored array to whichever
 * RationaleAcknowledgedCallback Fragments.findFragmentCallback finds. With no callback found,
 * nothing is requested.
 */
package com.evvalor.apps.fuse;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.evvalor.utilities.Bundles;
import com.evvalor.utilities.Fragments;

public class RationaleDialog extends DialogFragment {
	private static final String KEY_PERMISSION = "permission";
	private static final String KEY_TITLE = "title";
	private static final String KEY_MESSAGE = "message";

	public interface RationaleAcknowledgedCallback {
		void onRationaleAcknowledged(String[] permissions);
	}


	public static RationaleDialog newInstance(String[] permissions, String title, String message) {
		Bundle args = new Bundles.Builder()
				.put(KEY_PERMISSION, permissions)
				.put(KEY_TITLE, title)
				.put(KEY_MESSAGE, message)
				.create();

		return Fragments.withArguments(new RationaleDialog(), args);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(Bundles.safeGetString(getArguments(), KEY_TITLE))
				.setMessage(Bundles.safeGetString(getArguments(), KEY_MESSAGE))
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						notifyRationaleAcknowledged();
					}
				})
				.create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		notifyRationaleAcknowledged();
	}

	private void notifyRationaleAcknowledged() {
		RationaleAcknowledgedCallback fragmentCallback = Fragments.findFragmentCallback(this, RationaleAcknowledgedCallback.class);
		if(fragmentCallback != null) {
			fragmentCallback.onRationaleAcknowledged(Bundles.getStringArray(getArguments(), KEY_PERMISSION));
		}
	}
}
