/*
 * Fetches a host's description from the info endpoint at a given IP and port, parses the JSON body
 * into a Host, and stores it in RemoteHostDatabase. As an AsyncTask, the request runs in the
 * background and the database write runs in onPostExecute; executeSynchronous does both on the
 * caller's thread. Both paths share requestGetInfo, which packs the parsed host or the failure
 * into a GetInfoResult. They also share updateDatabase, which inserts or updates depending on the
 * constructor flag.
 */
package com.evvalor.apps.fuse.hosts;

import android.content.Context;
import android.os.AsyncTask;

import com.evvalor.apps.fuse.R;
import com.evvalor.apps.fuse.upload.AuthToken;
import com.evvalor.utilities.XLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.codehaus.jackson.map.ObjectMapper;

public class GetInfo extends AsyncTask<Object, Void, GetInfo.GetInfoResult> {
    private static final String GETINFO_URL = "http://%s:%s/tsc/v1/info";
    /**
     * Connect attempts give up after 200 ms and reads after 1000 ms, so a probe of an unreachable
     * address fails quickly.
     */
    protected int mTimeOutMs = 200;
    protected int mReadTimeOutMs = 1000;
    protected Location mLocation;
    protected Context mContext;
    protected AuthToken mAuthToken;
    protected boolean mShouldInsert;

    public GetInfo(Context context, AuthToken authToken, Location location, boolean shouldInsert) {
        this.mLocation = location;
        this.mContext = context;
        this.mAuthToken = authToken;
        this.mShouldInsert = shouldInsert;
    }

    @Override
    protected GetInfoResult doInBackground(Object... objects) {
        return requestGetInfo();
    }

    @Override
    protected void onPostExecute(GetInfoResult getInfoResult) {
        updateDatabase(getInfoResult);
    }

    /**
     * Runs the network request on the calling thread, so on Android it has to be called off the
     * main thread, as CheckHostIsAliveTask does from doInBackground.
     */
    public GetInfoResult executeSynchronous() {
        GetInfoResult result = requestGetInfo();
        updateDatabase(result);
        return result;
    }

    /**
     * A null result, which comes from a cancelled request, writes nothing.
     */
    private void updateDatabase(GetInfoResult result) {
        if (result != null) {
            if (result.host != null) {
                RemoteHostDatabase database = RemoteHostDatabase.getInstance(mContext);
                if (mShouldInsert) {
                    database.addNewInfo(result.host);
                } else {
                    database.updateExistingInfoIfPossible(result.host);
                }
            } else if (result.error != null) {
                XLog.e(this, "Exception:%s", result.error.toString());
            }
        }
    }

    /**
     * Any parse failure is printed and turned into null, which requestGetInfo then reports as an
     * IOException.
     */
    private Host unpackJSON(InputStream inputStream) {
        ObjectMapper mapper = new ObjectMapper();
        Host result = null;
        try {
            result = mapper.readValue(inputStream, Host.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns null only when the task was cancelled; otherwise exactly one of host and error is
     * set.
     */
    private GetInfoResult requestGetInfo() {
        GetInfoResult result = null;
        Host host = null;
        Exception error = null;
        try {
            String url = String.format(GETINFO_URL, mLocation.ip, mLocation.port);
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setConnectTimeout(mTimeOutMs);
            urlConnection.setReadTimeout(mReadTimeOutMs);
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("User-Agent", mContext.getString(R.string.user_agent));
            urlConnection.setRequestProperty("Accept", "*/*");
            // The QR code id, timestamp and hash from the AuthToken identify the caller; the hash
            // is sent under the ConnectAuth scheme.
            urlConnection.setRequestProperty("X-QRCode-Id", mAuthToken.qrCodeId);
            urlConnection.setRequestProperty("X-Request-Timestamp", mAuthToken.timeStamp);
            urlConnection.setRequestProperty("Authorization", "ConnectAuth " + mAuthToken.getAuthHash());
            // Checked before getResponseCode, which is where HttpURLConnection actually connects
            // and sends the request.
            if (isCancelled()) {
                return result;
            }
            int status = urlConnection.getResponseCode();

            if (status == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = urlConnection.getInputStream();
                host = unpackJSON(inputStream);
                if (host == null) {
                    error = new IOException("Failed to parse GetInfo response");
                }
            } else {
                XLog.e(this, "GetInfo request failed");
                error = new IOException(String.format("Received bad status from server: %d", status));
            }
        } catch (SocketTimeoutException e) {
            XLog.e(this, "Failed to connect due to timeout to %s", mLocation.ip);
            error = e;
        } catch (MalformedURLException e) {
            // A malformed URL escapes as an unchecked exception instead of being stored in the
            // result like other I/O failures.
            throw new IllegalArgumentException("Provided an invalid URL for getinfo", e);
        } catch (IOException e) {
            XLog.e(this, e, "failed");
            error = e;
        }
        // A task cancelled during the request discards whatever it received and returns null.
        if (!isCancelled()) {
            result = new GetInfoResult(host, error);
        }
        return result;
    }

    public static class GetInfoResult {
        public final Host host;
        public final Exception error;

        public GetInfoResult(Host host, Exception error) {
            this.host = host;
            this.error = error;
        }
    }
}
