/*
 * Picks between two sign-in screens for the stored relay server. launchAppropriateSignInActivity
 * keeps the intent and sends a "Relay.Info.GetLoginType" request. onTaskCompleted then starts
 * TechsmithIDLoginActivity when the reply is "True", and RelayClassicCredentialsActivity
 * otherwise, each with the kept intent and its extras. With no stored server no request is sent
 * and no screen starts.
 */
package com.evvalor.apps.fuse.relay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.evvalor.apps.fuse.FuseApplication;
import com.evvalor.utilities.Strings;

public class RelayLogInDisplayer implements RelayApi.OnRelayTaskCompleted
{
	/**
	 * Kept between the request and its reply; a second launch before the reply arrives replaces
	 * the intent that the first reply uses.
	 */
	private Intent mIntent;
	private Context mContext;

	public RelayLogInDisplayer(final Context context)
	{
		mContext = context;
	}

	public void launchAppropriateSignInActivity()
	{
		launchAppropriateSignInActivity(new Intent());
	}

	public void launchAppropriateSignInActivity(final Intent intent)
	{
		mIntent = intent == null ? new Intent() : intent;
		// Outside an activity (the application context) the sign-in screen needs a task of its own.
		if (!(mContext instanceof Activity))
		{
			mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		getLoginType();
	}

	private void getLoginType()
	{
		ProgramPreferences programPreferences = getPrefs(mContext);
		// this only works if there is already a relay server
		if (!Strings.isNullOrEmpty(programPreferences.getRelayServer()))
		{
			RelayApi.simpleRelayRequest(mContext.getApplicationContext(), programPreferences.getRelayServer(),
				"Relay.Info.GetLoginType", programPreferences.mDeviceId, null, "useTechSmithLogin", this);
		}
	}

	@Override
	public void onTaskCompleted(final String server, final String methodCalled, final String json,
		final RelayApi relayApi)
	{
		ProgramPreferences programPreferences = getPrefs(mContext);
		// Replies for any other method are ignored.
		if (methodCalled.equals("Relay.Info.GetLoginType"))
		{
			// Exact, case-sensitive match: "true", an empty reply or null all fall through to the
			// classic login.
			if (!Strings.isNullOrEmpty(json) && json.equals("True"))
			{
				// It returns 'True' if TSC ID is the login type
				launchTSCIDLogin(programPreferences.getRelayServer());
			}
			else
			{
				// default to relay login type
				launchClassicRelayLogin();
			}
		}
	}

	private void launchTSCIDLogin(final String server)
	{
		mIntent.setClass(mContext, TechsmithIDLoginActivity.class);
		mIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		// The server is read from preferences when the reply arrives, not when the request was
		// sent.
		mIntent.putExtra("SERVERURL", server);
		mContext.startActivity(mIntent);
	}

	private void launchClassicRelayLogin()
	{
		mIntent.setClass(mContext, RelayClassicCredentialsActivity.class);
		mIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		mContext.startActivity(mIntent);
	}

	private static ProgramPreferences getPrefs(final Context context)
	{
		FuseApplication app = (FuseApplication) context.getApplicationContext();
		return app.getRelayPrefs();
	}
}
