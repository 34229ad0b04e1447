/*
 * Parses a colon-separated version:host:flag string into a RelayHost, and checks the stored relay
 * preferences for a saved auth code and a saved server. parse returns null unless it finds exactly
 * three tokens and the first equals CURRENT_QR_VERSION.
 */
package com.evvalor.apps.fuse.relay;

import android.content.Context;

import com.evvalor.apps.fuse.FuseApplication;
import com.evvalor.apps.fuse.hosts.Location;
import com.evvalor.utilities.XLog;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class RelayHost
{
	public final String hostURL;
	public final boolean usingTSCId;

	RelayHost(final String hostURL, final boolean usingTscId)
	{
		this.hostURL = hostURL;
		usingTSCId = usingTscId;
	}

	public static RelayHost parse(final String input)
	{
		RelayHost location = null;
		try
		{
			// Expected format: version:host:usesTechSmithId
			StringTokenizer tokens = new StringTokenizer(input, ":");

			// StringTokenizer skips empty tokens, so "1::1" counts two tokens and returns null. A
			// host with a port, as in "1:myhost:8080:1", counts four tokens and also returns null.
			int tknCount = tokens.countTokens();
			if (tknCount == 3)
			{
				// We got something meaningful. See if we can parse it.
				String versionStr = tokens.nextToken();
				// Compared as text against Integer.toString of the version, so only "1" passes;
				// "01" fails.
				if (versionStr.equals(CURRENT_QR_VERSION.toString()))
				{
					// note that our string is matched as true ONLY if a return value of "1" is correctly parsed.
					location = new RelayHost(tokens.nextToken(), tokens.nextToken().equals("1"));
				}
			}
		}
		catch (NoSuchElementException e)
		{
			XLog.x(Location.class, "Scanned a bad QR string '%s'", input);
		}
		return location;
	}

	public static boolean authCodeExists(final Context context)
	{
		return !getPrefs(context).mAuthCode.isEmpty();
	}

	public static boolean relayServerExists(final Context context)
	{
		return !getPrefs(context).getRelayServer().isEmpty();
	}

	private static ProgramPreferences getPrefs(final Context context)
	{
		FuseApplication app = (FuseApplication) context.getApplicationContext();
		return app.getRelayPrefs();
	}

	private static final Integer CURRENT_QR_VERSION = 1;
}
