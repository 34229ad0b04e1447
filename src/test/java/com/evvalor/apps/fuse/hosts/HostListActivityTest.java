package com.evvalor.apps.fuse.hosts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evvalor.android.sharelib.barcodereader.BarcodeCaptureActivity;
import com.evvalor.android.sharelib.chooser.ShareTarget;
import com.evvalor.android.sharelib.share.Server;
import com.evvalor.apps.fuse.AppSettingsActivity;
import com.evvalor.apps.fuse.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HostListActivityTest {

    @Test
    public void settingsListADesktopAppsServersAddsAScannedOneAndForgetsARemovedOne() {
        Application app = RuntimeEnvironment.getApplication();
        Server kept = new Server(1, "192.0.2.10", 5000, "qr-1", "Desk");
        ShareTarget.SNAGIT.addServer(app, kept);
        ShareTarget.CAMTASIA.addServer(app, new Server(1, "192.0.2.11", 5000, "qr-2", "Other"));

        // Settings' Snagit row opens the list for Snagit.
        AppSettingsActivity settings = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
        settings.findViewById(R.id.snagit_device_layout).performClick();
        Intent open = shadowOf(settings).getNextStartedActivity();
        assertEquals(HostListActivity.class.getName(), open.getComponent().getClassName());

        HostListActivity hosts = Robolectric.buildActivity(HostListActivity.class, open).setup().get();
        RecyclerView list = (RecyclerView) ((ViewGroup) hosts.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, list.getAdapter().getItemCount());

        // Adding one: the scanner's result is kept for this app.
        hosts.onOptionsItemSelected(new RoboMenuItem());
        Intent scan = shadowOf(hosts).getNextStartedActivity();
        assertEquals(BarcodeCaptureActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals(ShareTarget.SNAGIT, scan.getSerializableExtra(HostListActivity.EXTRA_SHARE_TARGET));
        Server scanned = new Server(1, "192.0.2.12", 5000, "qr-3", "Laptop");
        shadowOf(hosts).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra(HostListActivity.EXTRA_SERVER, scanned).putExtra(HostListActivity.EXTRA_SHARE_TARGET, ShareTarget.SNAGIT));
        ShadowLooper.idleMainLooper();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(2, ShareTarget.SNAGIT.getServers(app).size());

        // Forgetting one (the details dialog's Remove) takes it off the list.
        ShareTarget.SNAGIT.removeServer(app, kept);
        ShadowLooper.idleMainLooper();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(1, ShareTarget.CAMTASIA.getServers(app).size());
    }
}
