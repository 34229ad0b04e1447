/*
 * Fetches upload profiles from a relay server off the UI thread and reports the result to a
 * ProfileLoadCompleteListener, showing dialogs when the fetch fails. The constructor sets up a
 * RelayApi from the application's relay preferences. loadProfiles starts a GetProfilesAsyncTask,
 * whose onPostExecute routes to loadComplete or loadFailed. An SSL-required error asks the user
 * whether to ignore certificate errors; a yes sets the flag on the shared RelayApi and runs
 * loadProfiles again. A separate static check warns when gallery items include a media type that
 * no profile accepts.
 */
package com.evvalor.apps.fuse.relay;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.evvalor.apps.fuse.FuseApplication;
import com.evvalor.apps.fuse.GalleryItem;
import com.evvalor.apps.fuse.NetworkState;
import com.evvalor.apps.fuse.R;
import com.evvalor.utilities.LinkHandlerHelper;
import com.evvalor.utilities.PixelCalculator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class RelayProfileLoader {
	/**
	 * Builds a new placeholder profile on each call; other code recognises it only by its id of
	 * -1, never by object identity.
	 */
	public static Profile getUploadDecideProfile(Context context) {
		Profile uploadDecideLater = new Profile(-1, context.getString(R.string.upload_and_decide_later), false, true);
		return uploadDecideLater;
	}
	
	/**
	 * Returns true only when a dialog was shown, and closeListener runs only when that dialog's OK
	 * is pressed, so a caller that gets false should not wait for the callback. Example: profiles
	 * that support only images, with one image and one video item, show the video dialog and
	 * return true.
	 */
	public static boolean informUserOfMissingProfileIfNecessary(ArrayList<GalleryItem> galleryItems, ArrayList<Profile> profiles, Context context, final ProfileErrorDialogClosedListener closeListener) {
		boolean dialogShown = false;
		boolean hasAtLeastOneImageProfile = false;
		boolean hasAtLeastOneVideoProfile = false;
		for (Profile p : profiles) {
			if (p.supportsImageUploads()) {
				hasAtLeastOneImageProfile = true;
			}
			if (p.supportsVideoUploads()) {
				hasAtLeastOneVideoProfile = true;
			}
			// Both kinds are already covered, so the remaining profiles cannot change the outcome.
			if (hasAtLeastOneImageProfile && hasAtLeastOneVideoProfile) {
				break;
			}
		}

		// The gallery items are scanned only when some media type has no profile; an empty profile
		// list leaves both flags false, so any image or video item triggers a dialog.
		if (!hasAtLeastOneImageProfile || !hasAtLeastOneVideoProfile) {
			boolean hasAtLeastOneVideo = false;
			boolean hasAtLeastOneImage = false;
			for (GalleryItem item : galleryItems) {
				if (item.getType() == GalleryItem.Type.IMAGE) {
					hasAtLeastOneImage = true;
				} else if (item.getType() == GalleryItem.Type.VIDEO) {
					hasAtLeastOneVideo = true;
				}
			}
			
			// Video is checked first, so when both kinds lack a profile only the video dialog
			// appears.
			if (hasAtLeastOneVideo && !hasAtLeastOneVideoProfile) {
				new AlertDialog.Builder(context)
					.setTitle(context.getString(R.string.no_profiles_videos_title))
					.setMessage(context.getString(R.string.no_profiles_for_content_body))
					.setCancelable(false)
					.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (closeListener != null) {
								closeListener.profileErrorMessageClosed();
							}
						}
					}).show();
				dialogShown = true;
			} else if (hasAtLeastOneImage && !hasAtLeastOneImageProfile) {
				new AlertDialog.Builder(context)
				.setTitle(context.getString(R.string.no_profiles_images_title))
				.setMessage(context.getString(R.string.no_profiles_for_content_body))
				.setCancelable(false)
				.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (closeListener != null) {
							closeListener.profileErrorMessageClosed();
						}
					}
				}).show();
				dialogShown = true;
			}
		}
		
		return dialogShown;
	}
	
	private Context mContext;
	private RelayApi mRelayApi;
	private ProfileLoadCompleteListener mLoadCompleteListener;
	private AlertDialog mInformConnectivityDialog;
	private ArrayList<Profile> mProfiles;
	/**
	 * The server and auth code are read once here, so later preference changes do not reach this
	 * loader. The application context must be a FuseApplication, or the cast fails.
	 */
	public RelayProfileLoader(ProfileLoadCompleteListener listener, Context context, boolean ignoreCertErrors) {
		mLoadCompleteListener = listener;
		mContext = context;
		mRelayApi = new RelayApi(mContext.getApplicationContext());
		ProgramPreferences prefs = ((FuseApplication)context.getApplicationContext()).getRelayPrefs();
		mRelayApi.setServer(prefs.getRelayServer());
		mRelayApi.mAuthCode = prefs.mAuthCode;
		mRelayApi.mIgnoreCertificateErrors = ignoreCertErrors;
	}

	/**
	 * A fresh task is created on each call because an AsyncTask instance can be executed only
	 * once.
	 */
	public void loadProfiles() {
		GetProfilesAsyncTask task = new GetProfilesAsyncTask();
		task.execute();
	}
	
	private class GetProfilesAsyncTask extends AsyncTask<Void, Integer, ArrayList<Profile>> {
		private AlertDialog mInformProfileErrorDialog;
		/**
		 * Written on the background thread and read in onPostExecute on the UI thread.
		 */
		private RelayApiException mRelayException = null;

		@Override
		protected ArrayList<Profile> doInBackground(Void... arg0) {
			ArrayList<Profile> profiles = null;
			try {
				// The exception is stored rather than rethrown so the UI thread can choose which
				// dialog to show.
				profiles = mRelayApi.getProfiles();
			} catch (RelayApiException e) {
				mRelayException = e;
			}
			
			return profiles;
		}

		@Override
		protected void onPostExecute(ArrayList<Profile> profiles) {
			if (mRelayException != null) {
				if (mRelayException.mError == RelayErrorCode.MethodRequiresSSL) {
					// loadFailed is not called here; the outcome waits on the user's answer in the
					// certificate dialog.
					confirmInvalidCertificates();
				} else if (mRelayException.mError == RelayErrorCode.InternalError
						&& !NetworkState.isConnectedToADataNetwork(mContext.getApplicationContext())) {
					informConnectivityIssue();
					loadFailed();
				} else {
					mInformProfileErrorDialog = new AlertDialog.Builder(mContext)
					.setTitle(R.string.error_profiles_problem_title)
					.setMessage(mContext.getString(R.string.error_profiles_generic_problem, mRelayException.getLocalizedMessage()))
					.setPositiveButton(R.string.button_ok, null)
					.create();
					mInformProfileErrorDialog.show();
					loadFailed();
				}
			} else {
				// A null result without an exception is treated as an empty list.
				if (profiles == null) {
					profiles = new ArrayList<Profile>();
				}
				if (profiles.isEmpty()) {
					// The listener never receives an empty list; at minimum it gets the
					// decide-later placeholder.
					profiles.add(getUploadDecideProfile(mContext));
				}
				loadComplete(profiles);
			}
		}
	}
	
	private class LaunchWIFISettingsClickSpan extends ClickableSpan {

		@Override
		public void onClick(View widget) {
			Intent launchSettings = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
			mContext.startActivity(launchSettings);
		}
		
	}
	
	private void confirmInvalidCertificates() {
		new AlertDialog.Builder(mContext)
		.setTitle(R.string.invalid_cert_title)
		.setMessage(R.string.invalid_cert_body)
		.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Because this flag lives on the shared RelayApi, it stays on for every later load
				// made through this loader.
				mRelayApi.mIgnoreCertificateErrors = true;
				loadProfiles();
			}})
		.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				loadFailed();
			}})
		.show();
	}

	private void loadFailed() {
		if (mLoadCompleteListener != null) {
			mLoadCompleteListener.loadFailed();
		}
	}
	
	private void loadComplete(ArrayList<Profile> profiles) {
		mProfiles = profiles;
		removeUploadDecideProfileIfNecessary();
		
		if (mLoadCompleteListener != null) {
			mLoadCompleteListener.loadComplete(mProfiles);
		}
	}

	private void removeUploadDecideProfileIfNecessary() {
		// with exactly two profiles, drop the decide-later one if it is among them
		if (mProfiles.size() == 2) {
			for (int i=0; i<mProfiles.size(); i++) {
				// Example: [decide-later, A] becomes [A]. A single decide-later entry is kept, and
				// lists of three or more are left unchanged. Only the first entry with id -1 is
				// removed.
				if (mProfiles.get(i).getId() == getUploadDecideProfile(mContext).getId()) {
					mProfiles.remove(i);
					break;
				}
			}
		}
	}
	
	private void informConnectivityIssue() {
		// Prevents a second connectivity dialog from stacking on one that is still showing.
		if (mInformConnectivityDialog == null || (mInformConnectivityDialog != null && !mInformConnectivityDialog.isShowing())) {
			TextView message = new TextView(mContext);
			message.setTextAppearance(mContext, android.R.style.TextAppearance_Medium);
			// Converts 10 dp of padding to pixels for the current screen density.
			int pad = PixelCalculator.convertDipToPixels(mContext, 10);
			message.setPadding(pad, pad, pad, pad);
			
			HashMap<String, ClickableSpan> mapping = new HashMap<String, ClickableSpan>();
			// The "settings" key maps to a span that opens the Wi-Fi settings screen;
			// LinkHandlerHelper ties it into the message text.
			mapping.put("settings", new LaunchWIFISettingsClickSpan());
			LinkHandlerHelper.setUserHandledClickableText(message, R.string.profile_failed_due_to_no_network_body, mapping);
			
			mInformConnectivityDialog = new AlertDialog.Builder(mContext)
			.setTitle(R.string.profile_failed_due_to_no_network_title)
			.setPositiveButton(R.string.button_ok, null)
			.setView(message)
			.create();
			
			mInformConnectivityDialog.show();
		}
	}
	
	/**
	 * loadComplete always receives a non-empty list, since the placeholder is added when needed.
	 */
	public interface ProfileLoadCompleteListener {
		void loadComplete(ArrayList<Profile> profiles);

		void loadFailed();
	}

	public interface ProfileErrorDialogClosedListener {
		void profileErrorMessageClosed();
	}
}
