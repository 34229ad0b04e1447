/*
 * Collects a relay user name and password, signs in on a background task, and on success saves the
 * name and returned email to the shared relay preferences. The Done key on the password field and
 * the sign-in button both call attemptToLoginUser, which rejects blank input before it starts
 * LoginUserAsyncTask. The task's result picks the next step. An error shows a dialog, or for an
 * SSL-required error asks whether to ignore certificate errors and retry. Success with gallery
 * items in the launching intent loads profiles, and the listener then forwards that intent to
 * RelayProfilesActivity and finishes this screen.
 */
package com.evvalor.apps.fuse.relay;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.appcompat.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.evvalor.apps.fuse.FuseApplication;
import com.evvalor.apps.fuse.GalleryItem;
import com.evvalor.apps.fuse.R;
import com.evvalor.apps.fuse.analytics.Events;
import com.evvalor.utilities.Fragments;
import com.evvalor.utilities.Lists;
import com.evvalor.utilities.analytics.Analytics;

import java.util.ArrayList;

public class RelayClassicCredentialsActivity extends AppCompatActivity
{
	/**
	 * Becomes true only after the user agrees in the certificate dialog, and it then stays true
	 * for this activity's life. It is copied into each RelayApi and into the profile loader.
	 */
	private boolean mIgnoreCertErrors = false;
	private String mUsername;
	private String mPassword;
	/**
	 * Written on the background thread when login succeeds, then read by onPostExecute, which
	 * saves it as the stored email address.
	 */
	private String mUserEmail;
	private TextView mUsernameTextView;
	private TextView mPasswordTextView;

	private TextView mSignIn;
	/**
	 * Set after a successful login and reported on every pause, so each pause event records
	 * whether sign-in had happened by then.
	 */
	private boolean mLoggedIn = false;
	private RelayProfileLoader.ProfileLoadCompleteListener mProfilesLoadedListener;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.relay_credentials);

		mUsernameTextView = (TextView) findViewById(R.id.usernameText);
		mPasswordTextView = (TextView) findViewById(R.id.passwordText);
		mPasswordTextView.setOnEditorActionListener(mOnEditorActionListener);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		FuseApplication app = (FuseApplication) getApplicationContext();
		ProgramPreferences prefs = app.getRelayPrefs();

		// Prefills the name saved by the last successful login in onPostExecute.
		mUsernameTextView.setText(prefs.mUsername);

		mSignIn = (TextView) findViewById(R.id.signInButton);
		mSignIn.setOnClickListener(mOnConnectClick);

		// Built once here, so every profile load started from this screen reports to the same
		// listener, which holds this activity as its context.
		mProfilesLoadedListener = new ContextStoringProfileLoadCompleteListener(this);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		Events.startSession(this);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		Events.stopSession(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Logged on each pause, not only when the screen is left; this screen always reports
		// supportsTSCIdentity as false.
		Analytics
			.logEvent(Events.Relay.RELAY_LOGIN_SHOW, "isSignedIn", Boolean.toString(mLoggedIn),
				"supportsTSCIdentity", Boolean.toString(false));
	}

	private TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener()
	{
		@Override
		public boolean onEditorAction(final TextView textView, final int actionId, final KeyEvent keyEvent)
		{
			// Masking drops the option flag bits, so Done still matches when it is combined with
			// extra IME flags.
			final int result = actionId & EditorInfo.IME_MASK_ACTION;
			switch (result)
			{
				case EditorInfo.IME_ACTION_DONE:
					attemptToLoginUser();
					break;

				default:
					break;
			}
			// Returning false means the event is not consumed, so the editor's default handling
			// still runs after the login starts.
			return false;
		}
	};

	private View.OnClickListener mOnConnectClick = new View.OnClickListener()
	{
		@Override
		public void onClick(final View view)
		{
			attemptToLoginUser();
		}
	};

	/**
	 * Copies both fields into mUsername and mPassword because the background task reads these
	 * fields, not the views. Text made only of spaces counts as empty, but non-blank text is sent
	 * untrimmed.
	 */
	private void attemptToLoginUser()
	{
		mUsername = mUsernameTextView.getText().toString();
		mPassword = mPasswordTextView.getText().toString();

		if (mUsername.trim().isEmpty() || mPassword.trim().isEmpty())
		{
			// show an error
			DialogFragment f =
				WebViewErrorDialogFragment.newInstance(getString(R.string.error_login_username_password_required));
			f.show(getSupportFragmentManager(), "webview_error");
		}
		else
		{
			new LoginUserAsyncTask(getApplicationContext()).execute();
		}
	}

	/**
	 * The result is the caught RelayApiException, or null on success, so onPostExecute on the UI
	 * thread can choose between the error dialogs and the success path.
	 */
	private class LoginUserAsyncTask extends AsyncTask<Void, Integer, RelayApiException>
	{
		Context mContext;

		private LoginUserAsyncTask(final Context context)
		{
			mContext = context.getApplicationContext();
		}

		@Override
		protected RelayApiException doInBackground(final Void... params)
		{
			RelayApiException exceptionToDisplay = null;
			try
			{
				RelayApi relayApi = new RelayApi(getApplicationContext());
				// The flag is read when the task runs, so a retry started from the certificate
				// dialog already uses true.
				relayApi.mIgnoreCertificateErrors = mIgnoreCertErrors;

				FuseApplication app = (FuseApplication) getApplicationContext();
				ProgramPreferences programPreferences = app.getRelayPrefs();
				relayApi.login(programPreferences.getRelayServer(), mUsername, mPassword);
				// Reached only when login does not throw; on an exception mUserEmail keeps its old
				// value, which is not saved.
				mUserEmail = relayApi.mUserEmail;
			}
			catch (RelayApiException e)
			{
				exceptionToDisplay = e;
			}
			return exceptionToDisplay;
		}

		@Override
		protected void onPostExecute(final RelayApiException apiException)
		{
			if (apiException != null)
			{
				handleApiError(apiException);
			}
			else
			{
				FuseApplication app = (FuseApplication) getApplicationContext();
				ProgramPreferences programPreferences = app.getRelayPrefs();


				// Only the name and email are written to preferences here; the password is not.
				programPreferences.mUsername = mUsername;
				programPreferences.mEmailAddress = mUserEmail;
				programPreferences.savePreferences();

				mLoggedIn = true;

				// Without gallery items in the launching intent, the screen stays open after
				// sign-in and nothing more happens here.
				if (galleryItemsExist())
				{
					sendToProfileActivity();
				}
			}
		}

		private void handleApiError(final RelayApiException apiException)
		{
			switch (apiException.getErrorCode())
			{
				case InvalidCredentials:
					DialogFragment f =
						WebViewErrorDialogFragment
							.newInstance(getString(R.string.error_login_bad_username_password));
					// The reply may come after the screen was left, when a plain show would throw.
					Fragments.safeShow(getSupportFragmentManager(), f, "webview_error");
					break;

				case MethodRequiresSSL:
					// Once the user has accepted, a repeat SSL-required error shows nothing, so
					// the question is not asked twice.
					if (!mIgnoreCertErrors)
					{
						confirmInvalidCertificates();
					}
					break;

				// All other error codes:
				default:
					DialogFragment display =
						WebViewErrorDialogFragment.newInstance(getString(R.string.error_login_generic_problem, apiException
							.getLocalizedMessage()));
					Fragments.safeShow(getSupportFragmentManager(), display, "webview_error");
					break;
			}
		}

		private void confirmInvalidCertificates()
		{
			// Built on the activity rather than the application context, because a dialog needs an
			// activity window.
			new AlertDialog.Builder(RelayClassicCredentialsActivity.this)
				.setTitle(R.string.invalid_cert_title)
				.setMessage(R.string.invalid_cert_body)
				.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog, final int which)
					{
						// Mark the fact that the user has explicitly asked for this behavior:
						mIgnoreCertErrors = true;
						// The retry reads both text fields again, so edits made since the first
						// attempt are used.
						attemptToLoginUser();
					}
				})
				.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog, final int which)
					{
						// do nothing
					}
				})
				.show();
		}

		/**
		 * @return <code>true</code> if we have Video gallery items in the intent; <code>false</code> if not
		 */
		private boolean galleryItemsExist()
		{
			// True only for a non-null, non-empty list under "GALLERY_ITEMS".
			Intent intent = getIntent();
			if (intent != null)
			{
				ArrayList<GalleryItem> videoGalleryItems =
					intent.getParcelableArrayListExtra("GALLERY_ITEMS");
				if (!Lists.isNullOrEmpty(videoGalleryItems))
				{
					return true;
				}
			}
			return false;
		}

		private void sendToProfileActivity()
		{
			// Results come back through mProfilesLoadedListener.loadComplete.
			RelayProfileLoader profileLoader =
				new RelayProfileLoader(mProfilesLoadedListener, RelayClassicCredentialsActivity.this, mIgnoreCertErrors);
			profileLoader.loadProfiles();
		}
	}

	/**
	 * Implements both listener types so it can pass itself to
	 * informUserOfMissingProfileIfNecessary; closing that error message then finishes this screen.
	 */
	private class ContextStoringProfileLoadCompleteListener implements RelayProfileLoader.ProfileLoadCompleteListener,
		RelayProfileLoader.ProfileErrorDialogClosedListener
	{
		private Context mContext;

		ContextStoringProfileLoadCompleteListener(final Context context)
		{
			mContext = context;
		}

		@Override
		public void loadComplete(final ArrayList<Profile> profiles)
		{
			// Copies the launching intent so all its extras, gallery items included, reach the
			// profiles screen while the original stays unchanged.
			Intent intent = new Intent(getIntent());
			ArrayList<GalleryItem> galleryItems =
				intent.getParcelableArrayListExtra("GALLERY_ITEMS");
			// The profiles screen starts only when the helper returns false; on true nothing is
			// started here.
			if (!RelayProfileLoader.informUserOfMissingProfileIfNecessary(galleryItems, profiles, mContext, this))
			{
				intent.setClass(getApplicationContext(), RelayProfilesActivity.class);
				intent.putParcelableArrayListExtra("PROFILES", profiles);
				// FORWARD_RESULT passes the profiles screen's result to whoever started this
				// activity, which finishes right after.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_FORWARD_RESULT);

				startActivity(intent);
				finish();
			}
		}

		@Override
		public void loadFailed()
		{
		}

		@Override
		public void profileErrorMessageClosed()
		{
			// user has closed an error message, so we have no profiles to display
			finish();
		}
	}
}
