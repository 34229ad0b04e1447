/*
 * Dialog where the user types a relay server address while QRScanActivity is scanning. The field
 * is prefilled from the previous attempt passed in the arguments, or else from the saved relay
 * server preference. The keyboard Done action and Connect both ignore blank input; otherwise they
 * clean the text, pass it to QRScanActivity.onURLDialogFinished and dismiss. Cancel and the back
 * key restart the camera preview first. Sending a URL casts the host activity to QRScanActivity.
 */
package com.evvalor.apps.fuse.relay;

import android.content.DialogInterface;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evvalor.apps.fuse.FuseApplication;
import com.evvalor.apps.fuse.QRScanActivity;
import com.evvalor.apps.fuse.R;
import com.evvalor.utilities.Bundles;
import com.evvalor.utilities.Strings;

public class PickRelayServerDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

	public static final String EXTRA_LAST_ATTEMPT_TEXT = "PREVIOUS_TEXT";
	EditText mServerURL;
	Button mCancel;
	Button mConnect;

	private TextView.OnEditorActionListener mOnEditorActionListener =
		new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
			// Masking with IME_MASK_ACTION strips option flags from the id so that only the action
			// value is compared.
			int action = actionId & EditorInfo.IME_MASK_ACTION;
			boolean handled = false;
			switch (action) {
			case EditorInfo.IME_ACTION_DONE:
				// Blank text consumes the Done action so nothing else reacts to it; a non-blank
				// value is sent and false is returned.
				if (serverURLEmpty()) {
					handled = true;
				} else {
					sendUrlToQRScanActivity();
				}
			}
			return handled;
		}
	};

	private View.OnClickListener mOnConnectClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!serverURLEmpty()) {
				sendUrlToQRScanActivity();
			}
		}
	};

	private View.OnClickListener mOnCancelClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (getActivity() instanceof QRScanActivity) {
				QRScanActivity act = (QRScanActivity) getActivity();
				act.restartCameraPreview();
			}
			dismiss();
		}
	};


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.relay_server, null);
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		mServerURL = (EditText) view.findViewById(R.id.editServer);
		mCancel = (Button) view.findViewById(R.id.btnCancel);
		mConnect = (Button) view.findViewById(R.id.btnConnect);


		mServerURL.setOnEditorActionListener(mOnEditorActionListener);
		mConnect.setOnClickListener(mOnConnectClick);
		mCancel.setOnClickListener(mOnCancelClick);

		String previousAttempt = Bundles.safeGetString(getArguments(), EXTRA_LAST_ATTEMPT_TEXT);
		if (!Strings.isNullOrEmpty(previousAttempt))
		{
			mServerURL.setText(previousAttempt);
		} else {
			FuseApplication app = (FuseApplication) getActivity().getApplicationContext();
			ProgramPreferences prefs = app.getRelayPrefs();

			if (!Strings.isNullOrEmpty(prefs.getRelayServer())) {
				mServerURL.setText(prefs.getRelayServer());
			}
		}
		if (getDialog() != null) {
			// Touching outside does not dismiss the dialog, so it closes only through its own
			// controls or the back key.
			getDialog().setCanceledOnTouchOutside(false);

			getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
					boolean handled = false;
					// Back is consumed only when the host is QRScanActivity; otherwise returning
					// false lets the dialog's default back handling run.
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						if (getActivity() instanceof QRScanActivity) {
							QRScanActivity act = (QRScanActivity) getActivity();
							act.restartCameraPreview();
							getDialog().dismiss();
							handled = true;
						}
					}
					return handled;
				}
			});
		}
		return view;
	}

	private boolean serverURLEmpty() {
		TextView textView = (TextView) getDialog().getWindow().findViewById(R.id.editServer);
		String serverURL = textView.getText().toString();
		// Whitespace-only text counts as empty, e.g. "   " blocks both Done and Connect.
		return Strings.isNullOrWhitespace(serverURL);
	}

	private void sendUrlToQRScanActivity() {
		QRScanActivity act = (QRScanActivity)getActivity();
		String url = RelayApi.getCleanServerValue(mServerURL.getText().toString());
		act.onURLDialogFinished(url);
		dismiss();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		default:
			((QRScanActivity)getActivity()).onURLDialogFinished("");
			break;
		}
}
}
