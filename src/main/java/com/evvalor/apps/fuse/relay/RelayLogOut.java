/*
 * Sends one POST with logout=true to the relay server's login page on a background task and logs a
 * non-200 reply or an I/O failure. Callers construct it with a context and a server, then execute
 * it; the execute arguments are not read.
 */
package com.evvalor.apps.fuse.relay;

import android.content.Context;
import android.os.AsyncTask;

import com.evvalor.apps.fuse.R;
import com.evvalor.utilities.XLog;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class RelayLogOut extends AsyncTask<Object, Void, Void>
{

	public RelayLogOut(final Context context, final String serverUrl)
	{
		mContext = context;
		mServerUrl = serverUrl;
	}

	@Override
	protected Void doInBackground(final Object... args)
	{
		requestLogOut();
		return null;
	}

	private void requestLogOut()
	{
		HttpsURLConnection connection = null;
		try
		{
			String urlString = String.format(LOGOUT_URL, mServerUrl, "YOUR_RELAY_API_KEY");
			trustAllHosts();
			URL url = new URL(urlString);
			connection = (HttpsURLConnection) url.openConnection();
			if (sAcceptAllSocketFactory != null)
			{
				connection.setSSLSocketFactory(sAcceptAllSocketFactory);
			}
			connection.setHostnameVerifier(doNotVerify);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("User-Agent", mContext.getString(R.string.user_agent));
			// The POST carries no body, so the length is declared as zero.
			connection.setRequestProperty("Content-Length", "0");

			// Reading the response code is what sends the request and waits for the reply.
			int responseCode = connection.getResponseCode();
			if (responseCode != 200)
			{
				XLog.e(this, "Server rejected logout request (%d)", responseCode);
			}
		}
		catch (MalformedURLException e)
		{
			// A bad URL is rethrown as IllegalArgumentException out of doInBackground instead of
			// only being logged.
			throw new IllegalArgumentException("Provided an invalid URL", e);
		}
		catch (IOException e)
		{
			XLog.e(this, e, "Logout failed");
		}
		finally
		{
			// Runs on success and failure alike, so the connection is always released once it was
			// opened.
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	// accept every host name without verifying it
	final static HostnameVerifier doNotVerify = new HostnameVerifier()
	{
		@Override
		public boolean verify(final String hostname, final SSLSession session)
		{
			return true;
		}
	};

	/**
	 * Trust every server - don't check for any certificate
	 */
	private static void trustAllHosts()
	{
		TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager()
		{
			public X509Certificate[] getAcceptedIssuers()
			{
				return new X509Certificate[] {};
			}

			public void checkClientTrusted(final X509Certificate[] chain, final String authType)
				throws CertificateException
			{
			}

			public void checkServerTrusted(final X509Certificate[] chain, final String authType)
				throws CertificateException
			{
			}
		} };

		// Build a socket factory with the all-trusting trust manager for the logout connection
		try
		{
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, trustAllCerts, new SecureRandom());
			sAcceptAllSocketFactory = sc.getSocketFactory();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private static volatile SSLSocketFactory sAcceptAllSocketFactory;

	private static final String LOGOUT_URL =
		"https://%s/relay/login.aspx?apiKey=%s&logout=true";

	private Context mContext;
	private String mServerUrl;
}
