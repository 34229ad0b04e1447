/*
 * Sends an authenticated POST with an empty body to a host's handshake endpoint in the background,
 * and only logs the outcome; nothing is returned to the caller. The location supplies the address,
 * and the AuthToken supplies the same identity headers that GetInfo sends.
 */
package com.evvalor.apps.fuse.hosts;

import android.content.Context;
import android.os.AsyncTask;

import com.evvalor.apps.fuse.R;
import com.evvalor.apps.fuse.upload.AuthToken;
import com.evvalor.utilities.XLog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class Handshake extends AsyncTask<Object, Void, Void> {

    private static final String HANDSHAKE_URL = "http://%s:%s/tsc/v1/handshake";

    private Location mLocation;
    private Context mContext;
    private AuthToken mAuthToken;

    public Handshake(Context context, AuthToken authToken, Location location) {
        mContext = context;
        mLocation = location;
        mAuthToken = authToken;
    }

    @Override
    protected Void doInBackground(Object... objects) {
        requestHandshake();
        return null;
    }

    private void requestHandshake() {
        HttpURLConnection urlConnection = null;
        try {
            String url = String.format(HANDSHAKE_URL, mLocation.ip, mLocation.port);
            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("User-Agent", mContext.getString(R.string.user_agent));
            // The request carries headers only, so the length is declared as zero.
            urlConnection.setRequestProperty("Content-Length", "0");
            urlConnection.setRequestProperty("X-QRCode-Id", mAuthToken.qrCodeId);
            urlConnection.setRequestProperty("X-Request-Timestamp", mAuthToken.timeStamp);
            urlConnection.setRequestProperty("Authorization", "ConnectAuth " + mAuthToken.getAuthHash());

            int responseCode = urlConnection.getResponseCode();
            // Only 204 No Content counts as acceptance; any other code, 200 included, is logged as
            // a rejection.
            if (responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
                XLog.e(this, "Server rejected handshake request (%d)", responseCode);
            }
        } catch (MalformedURLException e) {
            // A malformed URL is rethrown unchecked, while other I/O failures are only logged.
            throw new IllegalArgumentException("Provided an invalid URL", e);
        } catch (IOException e) {
            XLog.e(this, e, "Handshake failed");
        } finally {
            // Runs whether the request succeeded or failed, releasing the connection either way.
            urlConnection.disconnect();
        }
    }

}
