/*
 * Robolectric tests for the share buttons that an AppSelectorView wires onto the mark-up layout,
 * run on a bare AppCompatActivity. The network type set on the shadow ConnectivityManager decides
 * which way a click on a share button goes. On Wi-Fi, each server registered for the button's
 * share target fills a row of the device list, followed by an add entry that starts the barcode
 * scanner for that target. On mobile data, a dialog fragment tagged no_connection_available
 * appears, the row stays empty, and no activity starts.
 */
package com.evvalor.apps.fuse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.evvalor.android.sharelib.barcodereader.BarcodeCaptureActivity;
import com.evvalor.android.sharelib.chooser.ShareTarget;
import com.evvalor.android.sharelib.share.Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;

/**
 * The share buttons of the mark-up screen: a desktop app's device strip, or the no-connection
 * dialog without Wi-Fi.
 */
@RunWith(RobolectricTestRunner.class)
public class AppSelectorViewTest {

    /**
     * The mark-up screen's layout, with the selector built on it the way a hosting screen builds it.
     */
    private AppCompatActivity showSelector(Application app, int networkType) {
        // The active network is set before the selector is built, so every click in a test meets
        // this network type.
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The arguments make a connected, available network of the given type with subtype 0.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, networkType, 0, true, NetworkInfo.State.CONNECTED));
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.setContentView(R.layout.annotation_activity);
        // The selector is not kept in a variable: tests reach it only through the host's share
        // buttons and device list.
        new AppSelectorView(new AppSelectorView.GalleryItemSource() {
            @Override
            public ArrayList<GalleryItem> getGalleryItemsToSend() {
                // No items are ever offered to send, and onServerChosen below does nothing, so
                // choosing a server has no visible effect here.
                return new ArrayList<>();
            }

            @Override
            public void onServerChosen(Server chosenServer, ShareTarget chosenTarget) {
            }
        }, host.getSupportFragmentManager(), host);
        return host;
    }

    @Test
    public void onWifiADesktopAppShowsItsServersAndTheAddEntryThatOpensTheScanner() {
        Application app = RuntimeEnvironment.getApplication();
        // The server is registered on the application before the screen is built, and its name
        // "Desk" is the label checked below.
        ShareTarget.SNAGIT.addServer(app, new Server(1, "127.0.0.1", 5000, "qr-1", "Desk"));
        AppCompatActivity markUp = showSelector(app, ConnectivityManager.TYPE_WIFI);

        markUp.findViewById(R.id.sendToSnagitButton).performClick();
        // Runs the work the click posted to the main thread, so the list or the dialog is in place
        // before the checks.
        ShadowLooper.idleMainLooper();

        // The list's first child is the row: one view per server, then the add entry, so one
        // server gives 2 children.
        ViewGroup row = (ViewGroup) ((ViewGroup) markUp.findViewById(R.id.horizontalDeviceList)).getChildAt(0);
        assertEquals(2, row.getChildCount());
        assertEquals("Desk", ((TextView) row.getChildAt(0)).getText().toString());
        assertEquals(View.VISIBLE, markUp.findViewById(R.id.devicelistview).getVisibility());

        // Child 1 is the add entry, since it follows the single server.
        row.getChildAt(1).performClick();
        Intent scan = shadowOf(markUp).getNextStartedActivity();
        assertEquals(BarcodeCaptureActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals(ShareTarget.SNAGIT, scan.getSerializableExtra("com.evvalor.android.sharelib.extra.SHARE_TARGET"));
    }

    @Test
    public void withoutWifiOnlyTheNoConnectionDialogShows() {
        Application app = RuntimeEnvironment.getApplication();
        // A server is registered here too, so the empty row below comes from the missing Wi-Fi and
        // not from a lack of servers.
        ShareTarget.CAMTASIA.addServer(app, new Server(1, "127.0.0.1", 5000, "qr-1", "Desk"));
        AppCompatActivity markUp = showSelector(app, ConnectivityManager.TYPE_MOBILE);

        markUp.findViewById(R.id.sendToCamtasiaButton).performClick();
        ShadowLooper.idleMainLooper();

        assertNotNull(markUp.getSupportFragmentManager().findFragmentByTag("no_connection_available"));
        ViewGroup row = (ViewGroup) ((ViewGroup) markUp.findViewById(R.id.horizontalDeviceList)).getChildAt(0);
        assertEquals(0, row.getChildCount());
        // Null means the click started no scanner and no other activity.
        assertNull(shadowOf(markUp).getNextStartedActivity());
    }
}
