/*
 * Keeps a screen's host list current by probing every host for reachability in repeating rounds on
 * the given Handler. It sends content to an upload when the host is connected and to the QR
 * scanner otherwise. Each round starts one CheckHostIsAliveTask per host. Each task first syncs
 * its host through SyncHostListener, then reports to a shared AliveCounterKeeper, which regroups
 * the hosts, refreshes the device tiles and notifies the callback. The next round is queued only
 * after every host has reported while a callback is registered.
 */
package com.evvalor.apps.fuse.hosts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.evvalor.apps.fuse.GalleryItem;
import com.evvalor.apps.fuse.MachineType;
import com.evvalor.apps.fuse.QRScanActivity;
import com.evvalor.apps.fuse.UploadHelper;
import com.evvalor.apps.fuse.analytics.Events;
import com.evvalor.utilities.Lists;
import com.evvalor.utilities.PendingTaskCache;
import com.evvalor.utilities.XLog;
import com.evvalor.utilities.analytics.Analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class HostListHelper {
    private List<Host> mAllHosts;
    private Context context;
    private List<Host> mConnectedHosts = new ArrayList<Host>();
    private List<Host> mDisconnectedHosts = new ArrayList<Host>();
    private Handler mHandler;
    /**
     * Pause between rounds in milliseconds, so 5000 ms is 5 s.
     */
    private static final int RECHECK_TIMEOUT = 5000;
    private PendingTaskCache mTaskCache = new PendingTaskCache();
    private HostResolvedCallback mHostResolvedCallback;
    private ContentUploadedCallback mContentUploadedCallback;
    private CheckAliveRunnable mCheckAliveRunnable;
    private ArrayList<HorizontalDeviceListAdapter.DeviceInfoElement> mDeviceInfoList;

    public HostListHelper(Context context, Handler handler, List<Host> allHosts, HostResolvedCallback hostResolvedCallback) {
        this(context, handler, allHosts, hostResolvedCallback, null, null);
    }

    public HostListHelper(Context context, Handler handler, List<Host> allHosts, HostResolvedCallback hostResolvedCallback, ContentUploadedCallback hostListActivity, ArrayList<HorizontalDeviceListAdapter.DeviceInfoElement> infoList) {
        this.mAllHosts = allHosts;
        this.mHandler = handler;
        this.mDeviceInfoList = infoList;
        this.context = context;
        mHostResolvedCallback = hostResolvedCallback;
        mContentUploadedCallback = hostListActivity;
        mCheckAliveRunnable = new CheckAliveRunnable();
        // The first round is queued as soon as the helper is built.
        mHandler.post(mCheckAliveRunnable);
    }

    public void updateHostList(List<Host> hosts) {
        mAllHosts = hosts;
    }


    /**
     * Clears the callback and drops any queued round; tasks already running still finish, but with
     * no callback their counter queues no further round.
     */
    public void release() {
        mHostResolvedCallback = null;
        mHandler.removeCallbacks(mCheckAliveRunnable);
    }

    /**
     * Calling this without a prior release leaves the earlier queued runnable in place alongside
     * the new one.
     */
    public void onResume(HostResolvedCallback hostResolvedCallback) {
        mHostResolvedCallback = hostResolvedCallback;
        mCheckAliveRunnable = new CheckAliveRunnable();
        mHandler.post(mCheckAliveRunnable);
    }

    public List<Host> getConnectedHosts() {
        return mConnectedHosts;
    }

    public List<Host> getDisconnectHosts() {
        return mDisconnectedHosts;
    }

    /**
     * No items and no connected host opens the scanner, while no items with a connected host does
     * nothing. Items for a connected host start an upload, and items for a disconnected host open
     * the scanner. Analytics is logged only when there are items and the host is non-null.
     */
    public void sendToHost(Context context, Host host, ArrayList<GalleryItem> items, String nonAppSpecificTargetApp) {
        if (Lists.isNullOrEmpty(items)) {
            if (host == null || host.getConnectedLocation() == null) {
                sendToQRScanner(context, items, nonAppSpecificTargetApp);
            }
        } else if (host != null) {
            boolean isAlreadyConnected = false;
            if (host.getConnectedLocation() != null) {
                UploadHelper.startUpload(context, host, items);
                contentSentToUploader();
                isAlreadyConnected = true;
            } else {
                sendToQRScanner(context, items, nonAppSpecificTargetApp);
            }

            //Log how a user connected to this host
            Analytics.logEvent(Events.Hosts.DEVICE_TAPPED,
                    "Is Connected", Analytics.yesNo(isAlreadyConnected),
                    "Device Type", MachineType.getCommonNameForMachineType(host.Platform, host.MachineType),
                    "IPs Per Device", Integer.toString(host.totalLocationsForHost()));

        }
    }

    /**
     * The scanner receives the items, the target app and every stored host; it opens only when
     * context is an Activity, with request code 0.
     */
    public void sendToQRScanner(Context context, ArrayList<GalleryItem> items, String nonAppSpecificTargetApp) {
        Intent intent = new Intent(context, QRScanActivity.class);
        intent.putParcelableArrayListExtra("GALLERY_ITEMS", items);
        intent.putExtra("TARGET_APP", nonAppSpecificTargetApp);
        ArrayList<Host> hosts = RemoteHostDatabase.getInstance(context).getAllHosts();
        intent.putExtra("SCAN_LISTENER", new HostListActivity.QRScannedListener(hosts));
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, 0);
        }
    }

    private void contentSentToUploader() {
        if (mContentUploadedCallback != null) {
            mContentUploadedCallback.onContentUploaded();
        }
    }

    private class CheckAliveRunnable implements Runnable {
        @Override
        public void run() {
            XLog.x(HostListHelper.class, "Checking %d hosts", mAllHosts.size());
            // With no hosts, the runnable just queues itself again, so polling continues until
            // updateHostList supplies hosts.
            if (mAllHosts.isEmpty()) {
                mHandler.postDelayed(mCheckAliveRunnable, RECHECK_TIMEOUT);
                return;
            }
            // One counter is shared by all tasks of the round, sized to the host count at this
            // moment.
            AliveCounterKeeper counterKeeper = new AliveCounterKeeper(mAllHosts.size());
            for (final Host host : mAllHosts) {
                // SyncHostListener comes before the counter, so each host's state is updated
                // before the groups are rebuilt from it.
                CheckHostIsAliveTask task = new CheckHostIsAliveTask(context, host, new SyncHostListener(host), counterKeeper);
                mTaskCache.runTask(task);
            }
        }
    }

    private class AliveCounterKeeper implements CheckHostIsAliveTask.OnHostResolvedListener {
        private final int mNumToTrack;
        private int mNumResolved;

        public AliveCounterKeeper(int num) {
            mNumToTrack = num;
        }

        @Override
        public void onHostResolved(Host host) {
            // With three hosts, the third report makes mNumResolved equal mNumToTrack and queues
            // the next round 5 s later; the callback itself fires after every report.
            mNumResolved++;
            Host quickLaunchHost = updateHostsGroups();
            updateDeviceGroup();

            if (mHostResolvedCallback != null) {
                mHostResolvedCallback.onHostResolved(quickLaunchHost);

                if (mNumResolved == mNumToTrack) {
                    XLog.x(HostListHelper.class, "Received status on %d hosts - checking again in %ds", mNumResolved, TimeUnit.MILLISECONDS.toSeconds(RECHECK_TIMEOUT));
                    mHandler.postDelayed(mCheckAliveRunnable, RECHECK_TIMEOUT);
                }
            }
        }

        /**
         * Rebuilds both lists from scratch, and returns the sole host only when the list holds
         * exactly one host and it is connected; otherwise it returns null.
         */
        private Host updateHostsGroups() {
            mConnectedHosts.clear();
            mDisconnectedHosts.clear();
            for (Host host : mAllHosts) {
                if (host.isConnected()) {
                    mConnectedHosts.add(host);
                } else {
                    mDisconnectedHosts.add(host);
                }
            }
            Host returnObject = null;

            if (mAllHosts.size() == 1 && mConnectedHosts.size() == 1) {
                returnObject = mConnectedHosts.get(0);
            }
            return returnObject;
        }

        /**
         * Copies each tile's host state onto its isConnected flag; tiles without a host are left
         * alone.
         */
        private void updateDeviceGroup() {
            if (mDeviceInfoList != null) {
                for (HorizontalDeviceListAdapter.DeviceInfoElement dev : mDeviceInfoList) {
                    if (dev.host != null) {
                        dev.isConnected = dev.host.isConnected();
                    }
                }
            }
        }
    }

    private static class SyncHostListener implements CheckHostIsAliveTask.OnHostResolvedListener {
        private final Host mHost;

        public SyncHostListener(Host host) {
            mHost = host;
        }

        @Override
        public void onHostResolved(Host host) {
            // A null result means no location answered, so the connected location is cleared and
            // the host falls into the disconnected group.
            if (host != null) {
                mHost.syncFromJSONGenerated(host);
            } else {
                mHost.setConnectedLocation(null);
            }
        }
    }

    public interface HostResolvedCallback {
        public void onHostResolved(Host resolvedHost);
    }

    public interface ContentUploadedCallback {
        public void onContentUploaded();
    }
}
