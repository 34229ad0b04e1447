package com.evvalor.android.sharelib.service;

import static org.junit.Assert.assertArrayEquals;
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
import com.evvalor.android.sharelib.share.ServerInfo;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Info, handshake and upload against a small local desktop-app receiver.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UploadServiceTest {
    private final List<String> mRequests = new ArrayList<>();
    private byte[] mReceived;
    private String mDisposition;
    private HttpServer mServer;
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/tsc/v1/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            synchronized (mRequests) {
                mRequests.add(exchange.getRequestMethod() + " " + path);
            }
            byte[] answer = new byte[0];
            if (path.endsWith("/info")) {
                answer = "{\"FriendlyName\":\"Desk\",\"HostName\":\"desk.local\",\"Platform\":\"Windows\"}"
                        .getBytes(StandardCharsets.UTF_8);
            }
            else if (path.endsWith("/files")) {
                mDisposition = exchange.getRequestHeaders().getFirst("Content-Disposition");
                try (InputStream in = exchange.getRequestBody()) {
                    mReceived = in.readAllBytes();
                }
            }
            exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        mServer.start();
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    private Server server() {
        return new Server(1, "127.0.0.1", mServer.getAddress().getPort(), "qr-1", "Desk");
    }

    private List<Intent> uploadAndCollectBroadcasts(Server server, Uri uri) {
        final List<Intent> broadcasts = new ArrayList<>();
        LocalBroadcastManager.getInstance(mContext).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(new Intent(intent));
            }
        }, new IntentFilter(UploadService.ACTION_BROADCAST));
        Intent intent = new Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_STREAM, uri)
                .putExtra(UploadService.EXTRA_SERVER, server)
                .putExtra(UploadService.EXTRA_SHARE_TARGET, ShareTarget.SNAGIT);
        UploadService.processIntent(mContext, intent);
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts;
    }

    @Test
    public void infoIsReadFromTheServer() {
        ServerInfo info = server().getService().getInfo().blockingFirst().body();
        assertEquals("desk.local", info.HostName);
        assertEquals("Desk", info.FriendlyName);
    }

    @Test
    public void uploadShakesHandsThenSendsTheFileAndReportsCompletion() throws Exception {
        File file = new File(mContext.getCacheDir(), "clip one.mp4");
        byte[] content = "some video bytes".getBytes(StandardCharsets.UTF_8);
        Files.write(file.toPath(), content);

        List<Intent> broadcasts = uploadAndCollectBroadcasts(server(), Uri.fromFile(file));

        assertEquals(List.of("POST /tsc/v1/handshake", "POST /tsc/v1/files"), mRequests);
        assertEquals("attachment; filename=clip+one.mp4", mDisposition);
        assertArrayEquals(content, mReceived);
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertTrue(last.getBooleanExtra(UploadService.EXTRA_COMPLETE, false));
        assertEquals(Uri.fromFile(file), last.getParcelableExtra(android.content.Intent.EXTRA_STREAM));
    }

    @Test
    public void unreachableServerIsReportedAsAnError() throws Exception {
        File file = new File(mContext.getCacheDir(), "shot.png");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        Server gone = server();
        mServer.stop(0);

        List<Intent> broadcasts = uploadAndCollectBroadcasts(gone, Uri.fromFile(file));

        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertTrue(last.getSerializableExtra(UploadService.EXTRA_ERROR) instanceof Throwable);
        assertEquals(ShareTarget.SNAGIT, last.getSerializableExtra(UploadService.EXTRA_SHARE_TARGET));
    }
}
