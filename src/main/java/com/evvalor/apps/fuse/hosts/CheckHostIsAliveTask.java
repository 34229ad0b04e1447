/*
 * Checks in the background whether a saved host still answers, first at its current connected
 * location and then at its recent locations, and reports the outcome to its listeners on the main
 * thread. Each probe is a synchronous GetInfo request. A reply replaces the task's host with the
 * freshly parsed one, which carries the address that worked; no reply yields null.
 */
package com.evvalor.apps.fuse.hosts;

import android.content.Context;
import android.os.AsyncTask;

import com.evvalor.apps.fuse.upload.AuthToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CheckHostIsAliveTask extends AsyncTask<Object, Void, Host> {
    private List<OnHostResolvedListener> mListeners = new ArrayList<OnHostResolvedListener>();
    private Host mHost;
    private Context mContext;

    public CheckHostIsAliveTask(Context context, Host host) {
        this.mContext = context;
        mHost = host;
    }

    public CheckHostIsAliveTask(Context context, Host host, OnHostResolvedListener... listeners) {
        this(context, host);
        // Arrays.asList keeps the listeners in the order given, and onPostExecute notifies them in
        // that order.
        mListeners = Arrays.asList(listeners);
    }

    public void setListeners(OnHostResolvedListener... listeners) {
        mListeners = Arrays.asList(listeners);
    }

    @Override
    protected Host doInBackground(Object... params) {
        Host resolvedHost = null;
        // A null connected location goes straight to the fallback list, because getHostForLocation
        // returns null for it.
        Host host = getHostForLocation(mHost.getConnectedLocation());

        if (host == null) {
            // At most the first five stored locations are tried, in order, and the loop stops at
            // the first that answers.
            for (Location possibleIp : mHost.getReadOnlyRecentConnectedLocations()) {
                host = getHostForLocation(possibleIp);

                if (host != null) {
                    mHost = host;
                    mHost.setConnectedLocation(possibleIp);
                    resolvedHost = mHost;
                    break;
                }

                // Cancellation is checked only between attempts, so a request already in flight
                // still runs to its timeouts.
                if (isCancelled()) {
                    break;
                }
            }
        } else {
            mHost = host;
            resolvedHost = mHost;
        }
        return resolvedHost;
    }

    private Host getHostForLocation(Location connectedLocation) {
        Host host = null;
        if (connectedLocation != null) {
            AuthToken token = new AuthToken(connectedLocation.codeId, "SHARED_SECRET_PLACEHOLDER");
            // Passing false makes GetInfo update an existing database record rather than insert a
            // new one.
            GetInfo getInfo = new GetInfo(mContext, token, connectedLocation, false);
            GetInfo.GetInfoResult result = getInfo.executeSynchronous();
            if (result.error == null && result.host != null) {
                result.host.setConnectedLocation(connectedLocation);
                host = result.host;
            }
        }
        return host;
    }

    @Override
    protected void onPostExecute(Host result) {
        // A cancelled task notifies no listener at all, not even with null.
        if (isCancelled()) {
            return;
        }
        for (OnHostResolvedListener listener : mListeners) {
            listener.onHostResolved(result);
        }
    }

    public interface OnHostResolvedListener {
        void onHostResolved(Host result);
    }
}
