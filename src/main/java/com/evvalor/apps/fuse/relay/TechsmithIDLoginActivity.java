/*
 * Signs the user in to a relay server through a WebView and saves the resulting credentials.
 * onCreate builds the login and logout URLs from the server in the intent and clears cookies.
 * onResume loads the login page, or the logout URL after an earlier login. Each finished page URL
 * is parsed: a success on the login path saves the auth code, email and display name, then either
 * finishes or loads profiles and moves to RelayProfilesActivity. An error on the sign-out path
 * shows a dialog instead, and a certificate error asks whether to trust the server.
 */
package com.evvalor.apps.fuse.relay;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evvalor.apps.fuse.FuseApplication;
import com.evvalor.apps.fuse.GalleryItem;
import com.evvalor.apps.fuse.R;
import com.evvalor.apps.fuse.analytics.Events;
import com.evvalor.utilities.Lists;
import com.evvalor.utilities.Strings;
import com.evvalor.utilities.analytics.Analytics;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Locale;

public class TechsmithIDLoginActivity extends AppCompatActivity {
	
	/* Beware when debugging
	 * 
	 *  user management:
	 *  - We need to remove username and password on the webpage
	 *  - We need to log out the WebView when finished with authentication
	 *  
	 *  logged in status
	 *  - We need to logout and login once it logs us in
	 */
	
	private final String TAG = "TechsmithIDLoginActivity";
	
	public static final String cSERVERURL = "SERVERURL";
	public static final String cIgnoreCertError = "ignoreCertErrors";
	
	WebView mWebView;
	String mURLWithKey;
	String mURLLogout;
	String mServer;
	String mAuthCode;
	String mUserEmail;
	String mDisplayName;
	ProgressDialog mWait;
	
	private RelayProfileLoader.ProfileLoadCompleteListener mProfileLoadedListener;
	
	static final String cRelayLoginURL = "/relay/techsmithlogin.aspx";
	static final String cRelayErrorURL = "/home/signout";
	/**
	 * These markers are lowercase and end in "=", so queryValue can find them as "name=" in the
	 * lowercased URL.
	 */
	public static final String cAuthCode = "authcode=";
	public static final String cUserName = "username=";
	public static final String cEmail = "email=";
	public static final String cError = "error=";
	public static final String cServer = "server=";
	public static final String cDisplayName = "displayname=";
	public static final String cSuccess = "success=";
	/**
	 * Set once a login returns a non-empty auth code. onResume then loads the logout URL instead
	 * of the login page and clears the flag.
	 */
	private boolean mLoggedIn = false;
	/**
	 * Set only when the user accepts an invalid certificate. From then on, WebView SSL errors are
	 * let through and the profile loader is given true.
	 */
	private boolean mIgnoreCertErrors = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Has to run before removeCookies, which calls CookieSyncManager.getInstance and needs
		// this instance to exist.
		CookieSyncManager.createInstance(this);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.techsmith_id_login);
		
		
		mWebView = (WebView) findViewById(R.id.webview);
		
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSavePassword(false);
		mWebView.setWebViewClient(new appWebViewClient());	
		mServer = getIntent().getExtras().getString(cSERVERURL);
		String loginURL = "https://"+ mServer + "/relay/login.aspx";
	
		mURLWithKey = String.format("%s?apiKey=%s", loginURL, "RELAY_API_KEY_PLACEHOLDER");
		mURLLogout = String.format("%s&logout=true", mURLWithKey);
		
		// Clears any session left by a previous login, so the page asks for credentials again.
		removeCookies();
		mProfileLoadedListener = new ContextStoringProfileLoadCompleteListener(this);
	}
	
	private void doLogin() {
		mWebView.loadUrl(mURLWithKey);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Events.startSession(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		Events.stopSession(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		final String supportsTSCIdentity = Boolean.toString(true);
		Analytics.logEvent(Events.Relay.RELAY_LOGIN_SHOW, 
				"isSignedIn", Boolean.toString(mLoggedIn),
				"supportsTSCIdentity", supportsTSCIdentity);
		// Dismisses the wait dialog so it does not outlive the visible activity.
		finishWait();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (mLoggedIn) {
			mWebView.loadUrl(mURLLogout);
			mLoggedIn = false;
		} else {
			doLogin();
		}
	}
		
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean success = true;
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Back first steps through the WebView's page history and finishes the activity
				// only when there is none left.
				if (mWebView.canGoBack()) {
					mWebView.goBack();
				} else {
					finish();
				}
				break;
			default:
				success = super.onKeyDown(keyCode, event);
				break;
			}
		} else {
			success = super.onKeyDown(keyCode, event);
		}
		return success;
	}
	
	private void confirmInvalidCertificates() {
		new AlertDialog.Builder(this)
		.setTitle(R.string.invalid_cert_title)
		.setMessage(R.string.invalid_cert_body)
		.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The flag is set before reloading because the reload hits the same SSL error,
				// which onReceivedSslError now lets through.
				mIgnoreCertErrors = true;
				doLogin();
			}
		})
		.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish(); //we no longer care, user doesn't want to accept the invalid certificates
			}
		})
		.show();
	}
	
	public class appWebViewClient extends WebViewClient {
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			startWait();
			// Returning false lets the WebView load the URL itself; the wait dialog shown here is
			// dismissed in onPageFinished.
			return false;
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			finishWait();
			boolean finished = parseUrlForAuthData(url);
			// Error parsing runs only when the page was not a successful login.
			if (!finished)
				parseUrlForError(url);
		}	
		
		@Override
		public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error) {
			if (!mIgnoreCertErrors) {
				confirmInvalidCertificates();
				// The load is cancelled now; if the user answers yes, the dialog's handler starts
				// it again.
				handler.cancel();
			} else {
				handler.proceed();
			}
		}
		
		
	    private boolean parseUrlForAuthData(String url) {
	    	boolean foundQueryValues = false;
	        
	        int iPath;
	        iPath = url.toLowerCase(Locale.getDefault()).indexOf(cRelayLoginURL);
	        if (iPath >= 0) {
	        	
	        	// Query names are searched only after the path, so a name appearing earlier in the
	        	// URL is ignored.
	        	int nStart = iPath + cRelayLoginURL.length();
	        	
	        	String success = queryValue(url, cSuccess, nStart);
	        	// Only an exact lowercase true counts, so success=True does not, because values
	        	// are cut from the original-case URL.
	        	if (success != null && success.equals("true")) {
	        		mAuthCode = queryValue(url, cAuthCode, nStart);

	        		try {
	        			mUserEmail = URLDecoder.decode(queryValue(url, cEmail, nStart), "UTF-8");
	        			mDisplayName = URLDecoder.decode(queryValue(url, cDisplayName, nStart), "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

	        		// Preferences are saved below even when the auth code is empty; only mLoggedIn
	        		// depends on it.
	        		if (!Strings.isNullOrEmpty(mAuthCode)) {
	        			mLoggedIn = true;
	        		}
	        		
	        		persistToProgramPreferences();
		
	        		// Without gallery items the activity just finishes; with them, profiles are
	        		// loaded before moving on.
	        		if(!galleryItemsExist()) {
	        			finish();
	        		} else {
	        			launchProfileActivity();
	        		}
	        		
	        		foundQueryValues = true;
	        	}
	        }
	        
	        return foundQueryValues;
	    }

	    private boolean parseUrlForError(String url) {
	    	boolean foundQueryValues = false;
	        
	        int iPath;
	        iPath = url.toLowerCase(Locale.getDefault()).indexOf(cRelayErrorURL);
	        if (iPath >= 0) {
	        	
	        	int nStart = iPath + cRelayErrorURL.length();
	        	String errorPhrase = queryValue(url, cError, nStart);
	        	
	        	if (!Strings.isNullOrEmpty(errorPhrase)) {
		            try {
						errorPhrase = URLDecoder.decode(errorPhrase, "UTF-8");
					} catch (Exception e) {
						//make it a generic error when things fail in a surprising place
						errorPhrase = getString(R.string.error_login_unknown);
					}
	        		
	        		DialogFragment f = WebViewErrorDialogFragment.newInstance(errorPhrase);
					f.show(getSupportFragmentManager(), "webview_error");
		            foundQueryValues = true;
	        	}
	        }

	        return foundQueryValues;
	    }

	    
	    /**
	     * Returns the text between name and the next & or the end of the URL, or null when name is
	     * absent. The search runs on the lowercased URL but the value is cut from the original,
	     * keeping its case. For the query "success=true&authcode=AbC" and name "authcode=", the
	     * value starts at nFrom+9, no & follows, and the result is "AbC".
	     */
	    private String queryValue(String strUrl, String name, int nStart) {
	        String sResult=null;
	        int cValueStart, cValueEnd;
	        int nFrom;
	        
	        String strUrlLower = strUrl.toLowerCase(Locale.getDefault());

	        nFrom = strUrlLower.indexOf(name, nStart);
	        if (nFrom < 0) {
	            sResult = null;
	        }
	        else {
	            cValueStart = nFrom + name.length();
	            cValueEnd   = strUrlLower.indexOf("&", cValueStart);
	            
	            if( cValueEnd < 0) {
	                sResult = strUrl.substring(cValueStart);
	            }
	            else {
	                sResult = strUrl.substring(cValueStart, cValueEnd);
	            }
	        
	            if( sResult != null) {
	                // the auth code is a credential, so keep it out of the log
	                Log.d("queryValue", name + (cAuthCode.equals(name) ? "***" : sResult));
	            }
	            else {
	                Log.d("queryValue", name + "null");
	            }
	        }
	        return sResult;
	    }	
	}
	
	/**
	 * True when the starting intent carries a non-empty GALLERY_ITEMS list.
	 */
	private boolean galleryItemsExist() {
		Intent intent = getIntent();
		if (intent != null) {
			ArrayList<GalleryItem> videoGalleryItems = intent.getParcelableArrayListExtra("GALLERY_ITEMS");
			if (!Lists.isNullOrEmpty(videoGalleryItems)) {
				return true;
			}
		}
		
		return false;
	}
	
	private void launchProfileActivity() {
		RelayProfileLoader profileLoader = new RelayProfileLoader(mProfileLoadedListener, this, mIgnoreCertErrors);
		profileLoader.loadProfiles();
	}
	
	private class ContextStoringProfileLoadCompleteListener
		implements RelayProfileLoader.ProfileLoadCompleteListener, RelayProfileLoader.ProfileErrorDialogClosedListener {

			private Context mContext;

			ContextStoringProfileLoadCompleteListener(Context context) {
				mContext = context;
			}
			
			/**
			 * Nothing happens on a failed load; the activity stays open on the current page.
			 */
			@Override
			public void loadFailed() { }

			@Override
			public void loadComplete(ArrayList<Profile> profiles) {
				// Copying the starting intent keeps its extras, including the gallery items, for
				// the next activity.
				Intent intent = new Intent(TechsmithIDLoginActivity.this.getIntent()); //copying passed in intent to pass along gallery items
				ArrayList<GalleryItem> galleryItems = intent.getParcelableArrayListExtra("GALLERY_ITEMS");

				// Only when that call returns false does this move on to RelayProfilesActivity.
				// This listener is passed in so that profileErrorMessageClosed can finish the
				// activity.
				if (!RelayProfileLoader.informUserOfMissingProfileIfNecessary(galleryItems, profiles, mContext, this)) {
					intent.setClass(TechsmithIDLoginActivity.this.getApplicationContext(), RelayProfilesActivity.class); // switching to RelayProfilesActivity		
					intent.putParcelableArrayListExtra("PROFILES", profiles);
					// FORWARD_RESULT sends any result set by RelayProfilesActivity back to whoever
					// started this activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
							Intent.FLAG_ACTIVITY_FORWARD_RESULT);
					startActivity(intent);
		        	finish();
				}
			}

			@Override
			public void profileErrorMessageClosed() {
				finish();
			}
	}
	
	private void  removeCookies() {
		Log.d(TAG, "Removing Cookies");
		CookieManager mgr = CookieManager.getInstance();
		mgr.removeAllCookie();
		CookieSyncManager.getInstance().sync();
	}
	
	/**
	 * Public with a View parameter, the signature of a layout click handler. It ends the web
	 * session without leaving the activity.
	 */
	public void onLogout(View v) {
		mWebView.loadUrl(mURLLogout);    
		mLoggedIn = false;
	}
	
	private void persistToProgramPreferences() {
		FuseApplication app = (FuseApplication)getApplicationContext();
		ProgramPreferences pp = app.getRelayPrefs();

		pp.setRelayServer(mServer);
		pp.mAuthCode = mAuthCode;
		// The display name is stored as the user name.
		pp.mUsername = mDisplayName;
		pp.mEmailAddress = mUserEmail;
		pp.mUsingTSCID = true;
		
		pp.savePreferences();
	}
	
	private void startWait() {
		// The null check keeps at most one wait dialog open; finishWait clears the field so the
		// next load can show a new one.
		if (mWait==null) {
			mWait = ProgressDialog.show(TechsmithIDLoginActivity.this, getString(R.string.wait_dialog_title), getString(R.string.wait_dialog_body));
		}
	}

	private void finishWait(){
		if (mWait != null){
			mWait.dismiss();
			mWait = null;
		}
	}
}
