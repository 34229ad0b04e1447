/*
 * Loads the app's relay settings from a SharedPreferences store wrapped in
 * ObscuredSharedPreferences into fields when constructed, and writes them all back in one commit
 * when savePreferences is called. Callers change the public fields or use the setters, then call
 * savePreferences; nothing is stored before that call. setWifiOnly also stops or resumes relay
 * uploads at once, based on the current Wi-Fi state, so upload behaviour can change before the new
 * setting is saved.
 */
package com.evvalor.apps.fuse.relay;

import android.content.Context;
import android.content.SharedPreferences;

import com.evvalor.apps.fuse.NetworkState;
import com.evvalor.apps.fuse.UploadHelper;

import java.util.UUID;

public class ProgramPreferences {

	public enum VideoQuality {
	    LOW,
	    MEDIUM,
	    HIGH
	}
	
	/**
	 * Sentinel used as the default for LASTPROFILEIDSELECTED, so a fresh install reads back -2
	 * rather than a real profile id.
	 */
	public static final int NOPROFILESELECTED = -2;

	// Public Properties
	public Integer mLastProfileIdSelected; // NOPROFILESELECTED when no profile is selected, otherwise a profile id
	public boolean mFirstLoad;
	public boolean mHDVideoOn;
	public String mQuickShare;

	public String mUsername;
	public String mEmailAddress;
	public String mDeviceId;
	public String mAuthCode;
	public boolean mUsingTSCID;

	// Private Properties
	private String mServer;
	private boolean mWifiOnly;

	// Preferences settings
	static final String PREFS_NAME = "FusePreferences";
	static final String SERVERNAME = "serverName";
	static final String WIFIONLY = "wifiOnly";
	static final String LASTPROFILEIDSELECTED = "lastProfileIdSelected";
	static final String FIRSTLOAD = "firstLoad";
	static final String HDVIDEOON = "hdVideoOn";
	static final String QUICKSHARE = "quickShare";
	static final String USERNAME = "userName";
	static final String EMAILADDRESS = "emailAddress";
	static final String DEVICEID = "deviceId";
	static final String USINGTSCID = "usingtscid";
	static final String AUTHCODE = "authcode";
	static final String RELAY_SUPPORTS_IMAGES = "relaySupportsImages";

	Context mContext;

	/**
	 * Each key is read with its own default: wifiOnly and firstLoad default to true, the flags
	 * usingtscid and hdVideoOn to false, and the strings to empty.
	 */
	public ProgramPreferences(Context context) {
		mContext = context;
		SharedPreferences settings = getSharedPrefs();
		this.mWifiOnly = settings.getBoolean(WIFIONLY, true);
		this.mFirstLoad = settings.getBoolean(FIRSTLOAD, true);
		this.mServer = settings.getString(SERVERNAME, "");
		this.mUsername = settings.getString(USERNAME, "");
		this.mEmailAddress = settings.getString(EMAILADDRESS, "");
		// Until savePreferences runs once, each new instance makes a different random device id,
		// because the default UUID is generated fresh on every construction.
		this.mDeviceId = settings.getString(DEVICEID, UUID.randomUUID().toString());
		this.mUsingTSCID =  settings.getBoolean(USINGTSCID, false);
		this.mAuthCode = settings.getString(AUTHCODE, "");
		this.mLastProfileIdSelected = settings.getInt(LASTPROFILEIDSELECTED, NOPROFILESELECTED);
		this.mHDVideoOn = settings.getBoolean(HDVIDEOON, false);
		this.mQuickShare = settings.getString(QUICKSHARE, "");
	}

	/**
	 * Writes every loaded field, including the private server and Wi-Fi values, and commits
	 * synchronously. mLastProfileIdSelected is unboxed for putInt, so it must not be null when
	 * this runs.
	 */
	public void savePreferences() {
		SharedPreferences settings = getSharedPrefs();
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean(WIFIONLY, mWifiOnly);
		editor.putBoolean(FIRSTLOAD, mFirstLoad);		
		editor.putString(SERVERNAME, mServer);
		editor.putString(USERNAME, mUsername);
		editor.putString(EMAILADDRESS, mEmailAddress);
		editor.putString(DEVICEID, mDeviceId);
		editor.putInt(LASTPROFILEIDSELECTED, mLastProfileIdSelected);
		editor.putBoolean(USINGTSCID, mUsingTSCID);
		editor.putString(AUTHCODE, mAuthCode);
		editor.putBoolean(HDVIDEOON, mHDVideoOn);
		editor.putString(QUICKSHARE, mQuickShare);
		editor.commit();
	}

	/**
	 * Builds a new wrapper on every call over the private FusePreferences file, using the
	 * application context.
	 */
	SharedPreferences getSharedPrefs() {
		return new ObscuredSharedPreferences(
			      mContext.getApplicationContext(), 
			      mContext.getSharedPreferences(PREFS_NAME, 
			         Context.MODE_PRIVATE)); 						
	}
	
	public boolean getWifiOnly() {
		return mWifiOnly;
	}

	/**
	 * Acts only on a real change. Turning the setting on while off Wi-Fi stops relay uploads;
	 * turning it off, or on while already on Wi-Fi, resumes them.
	 */
	public void setWifiOnly(boolean newState) {
		if (mWifiOnly != newState) {
			mWifiOnly = newState;			
			if (mWifiOnly && !NetworkState.isConnectedToWiFi(mContext)) {
				UploadHelper.stopRelayUploads(mContext);
			} else {
				UploadHelper.resumeRelayUploads(mContext);				
			}
		}
	}
	
	public String getRelayServer() {
		return mServer;
	}

	/**
	 * The comparison ignores case, so a value that differs only in case keeps the old spelling;
	 * "Srv" stays "Srv" when given "srv". The value is not cleaned here.
	 */
	public void setRelayServer(String newServer) {
		if (!this.mServer.equalsIgnoreCase(newServer)) {
			this.mServer = newServer;
		}		
	}	
}
