package com.evvalor.android.sharelib.barcodereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;

import com.evvalor.android.sharelib.chooser.ShareTarget;
import com.evvalor.android.sharelib.service.UploadService;
import com.evvalor.android.sharelib.share.Server;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BarcodeCaptureActivityTest {
    private static final String SERVER_QR = "2:192.168.1.5:8443:abc:Desk:S3cr+t=";

    @Before
    public void setUp() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
    }

    /** An NV21 preview frame with the QR code of text in its middle, or a blank one. */
    private static byte[] frame(Camera.Size size, String text) throws Exception {
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        Arrays.fill(frame, 0, size.width * size.height, (byte) 255);
        if (text != null) {
            BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            int left = (size.width - qr.getWidth()) / 2;
            int top = (size.height - qr.getHeight()) / 2;
            for (int y = 0; y < qr.getHeight(); y++) {
                for (int x = 0; x < qr.getWidth(); x++) {
                    if (qr.get(x, y)) {
                        frame[(top + y) * size.width + left + x] = 0;
                    }
                }
            }
        }
        return frame;
    }

    @Test
    public void skipsFramesUntilAServerCodeThenStoresAndReturnsIt() throws Exception {
        Intent intent = new Intent()
                .putExtra("AutoFocus", true)
                .putExtra("com.evvalor.android.sharelib.extra.SHARE_TARGET", ShareTarget.SNAGIT);
        BarcodeCaptureActivity activity = Robolectric
                .buildActivity(BarcodeCaptureActivity.class, intent).setup().get();
        Camera camera = ReflectionHelpers.getField(activity, "mCamera");
        Camera.Size size = camera.getParameters().getPreviewSize();

        shadowOf(camera).invokePreviewCallback(frame(size, null));
        shadowOf(camera).invokePreviewCallback(frame(size, "https://example.com/not-a-server"));
        assertFalse(activity.isFinishing());
        assertTrue(ShareTarget.SNAGIT.getServers(activity).isEmpty());

        shadowOf(camera).invokePreviewCallback(frame(size, SERVER_QR));

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        Server server = (Server) result.getSerializableExtra(UploadService.EXTRA_SERVER);
        assertEquals(Server.fromString(SERVER_QR), server);
        assertEquals("S3cr+t=", server.qrCodeSecret);
        assertEquals(ShareTarget.SNAGIT, result.getSerializableExtra(UploadService.EXTRA_SHARE_TARGET));
        assertEquals(server, ShareTarget.SNAGIT.getDefaultServer(activity));
    }
}
