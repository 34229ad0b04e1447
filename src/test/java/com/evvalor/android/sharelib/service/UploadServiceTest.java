/*
 * Checks that UploadService reports a failed upload to a port with nothing listening through a
 * local broadcast, whose last intent carries the error and the share target.
 * uploadAndCollectBroadcasts registers its receiver for ACTION_BROADCAST before starting the
 * upload, so no broadcast sent during processIntent or the looper run is missed.
 */
package com.evvalor.android.sharelib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evvalor.android.sharelib.chooser.ShareTarget;
import com.evvalor.android.sharelib.share.Server;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A desktop app that can't be reached.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UploadServiceTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    private List<Intent> uploadAndCollectBroadcasts(Server server, Uri uri) {
        final List<Intent> broadcasts = new ArrayList<>();
        LocalBroadcastManager.getInstance(mContext).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each delivered intent is copied, so the list holds its own snapshot of every
                // broadcast.
                broadcasts.add(new Intent(intent));
            }
        }, new IntentFilter(UploadService.ACTION_BROADCAST));
        Intent intent = new Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_STREAM, uri)
                .putExtra(UploadService.EXTRA_SERVER, server)
                .putExtra(UploadService.EXTRA_SHARE_TARGET, ShareTarget.SNAGIT);
        UploadService.processIntent(mContext, intent);
        // LocalBroadcastManager delivers through the main looper, so idling it hands over every
        // broadcast sent so far.
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts;
    }

    @Test
    public void unreachableServerIsReportedAsAnError() throws Exception {
        File file = new File(mContext.getCacheDir(), "shot.png");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        int port;
        // Binding to port 0 on loopback picks a free port; closing the socket straight away leaves
        // nothing listening there, so a connection to it is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        Server gone = new Server(1, "127.0.0.1", port, "qr-1", "Desk");

        List<Intent> broadcasts = uploadAndCollectBroadcasts(gone, Uri.fromFile(file));

        // Only the last broadcast must carry the error. An empty list makes get(-1) throw, which
        // fails the test.
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertTrue(last.getSerializableExtra(UploadService.EXTRA_ERROR) instanceof Throwable);
        assertEquals(ShareTarget.SNAGIT, last.getSerializableExtra(UploadService.EXTRA_SHARE_TARGET));
    }
}
