/*
 * Drives one desktop app's host list end to end under Robolectric. Servers are stored for two
 * share targets, the settings row opens the list, the menu action opens the barcode scanner, and
 * tapping an unreachable server brings up a dialog whose negative button forgets it. The state
 * shared between steps is each target's stored server list, which the test writes through
 * ShareTarget and reads back through the adapter's item count. The steps must run in this order,
 * because each count depends on the additions and removals made before it.
 */
package com.evvalor.apps.fuse.hosts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.evvalor.android.sharelib.barcodereader.BarcodeCaptureActivity;
import com.evvalor.android.sharelib.chooser.ShareTarget;
import com.evvalor.android.sharelib.service.UploadService;
import com.evvalor.android.sharelib.share.Server;
import com.evvalor.apps.fuse.AppSettingsActivity;
import com.evvalor.apps.fuse.R;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HostListActivityTest {

    /** A loopback port that nothing listens on. */
    private static int closedPort() throws Exception {
        // Binding port 0 lets the system pick a free loopback port. Closing the socket at the end
        // of the try block leaves that port with no listener, so a later connection to it is
        // refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void settingsListADesktopAppsServersShowsAScannedOneAndForgetsOneThroughItsDialog() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Only this Snagit server belongs in the Snagit list. The Camtasia server checks that
        // another app's servers are neither shown nor removed.
        ShareTarget.SNAGIT.addServer(app, new Server(1, "127.0.0.1", closedPort(), "qr-1", "Desk"));
        ShareTarget.CAMTASIA.addServer(app, new Server(1, "127.0.0.1", 5000, "qr-2", "Other"));

        // Settings' Snagit row opens the list for Snagit.
        AppSettingsActivity settings = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
        settings.findViewById(R.id.snagit_device_layout).performClick();
        Intent open = shadowOf(settings).getNextStartedActivity();
        assertEquals(HostListActivity.class.getName(), open.getComponent().getClassName());

        HostListActivity hosts = Robolectric.buildActivity(HostListActivity.class, open).setup().get();
        // The list is read as the first child of the content view, so this relies on the
        // activity's whole content being the RecyclerView.
        RecyclerView list = (RecyclerView) ((ViewGroup) hosts.findViewById(android.R.id.content)).getChildAt(0);
        // One row, not two, because the Camtasia server is filtered out by its target.
        assertEquals(1, list.getAdapter().getItemCount());

        // Adding one: the scanner opens for this app, and the server it keeps joins the list.
        hosts.onOptionsItemSelected(new RoboMenuItem());
        Intent scan = shadowOf(hosts).getNextStartedActivity();
        assertEquals(BarcodeCaptureActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals(ShareTarget.SNAGIT, scan.getSerializableExtra(UploadService.EXTRA_SHARE_TARGET));
        // Stores the server the scanner would keep, writing it straight through ShareTarget.
        // Idling the main looper then lets the list pick up the change, so the count grows to 2.
        ShareTarget.SNAGIT.addServer(app, new Server(1, "127.0.0.1", closedPort(), "qr-3", "Laptop"));
        ShadowLooper.idleMainLooper();
        assertEquals(2, list.getAdapter().getItemCount());

        // Tapping a server asks it for its details; both are down, so the error dialog offers
        // Remove, which forgets the tapped one.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        // Measuring at 480 by 800 and laying out makes the RecyclerView create its row views;
        // before that, getChildAt(0) has nothing to click.
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).performClick();
        AlertDialog dialog = null;
        // The reply arrives asynchronously, so the loop polls for up to 10 s, idling the main
        // looper every 20 ms. It stops at the first showing AlertDialog with a visible negative
        // button and skips any other dialog shown meanwhile.
        for (long end = System.currentTimeMillis() + 10000; dialog == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest instanceof AlertDialog && latest.isShowing()
                    && ((AlertDialog) latest).getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE) {
                dialog = (AlertDialog) latest;
            }
        }
        // If nothing matched within 10 s, dialog is still null and this line throws, failing the
        // test.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // One Snagit server remains whichever row was tapped, and the next line shows the Camtasia
        // list is unchanged.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(1, ShareTarget.CAMTASIA.getServers(app).size());
    }
}
