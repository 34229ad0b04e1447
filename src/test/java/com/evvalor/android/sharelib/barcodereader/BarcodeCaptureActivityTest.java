/*
 * Drives the barcode scanner activity under Robolectric by feeding it synthetic camera preview
 * frames that carry a QR code rendered with ZXing. open and show are public so other tests can run
 * a real scan end to end. open registers a back camera before the activity is built, and show must
 * follow it because it reads the camera the activity holds. Frames without a code, or with a code
 * that is not server text, leave the scanner running. A server code finishes it with the parsed
 * Server and the share target, and keeps that server as the target's default.
 */
package com.evvalor.android.sharelib.barcodereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;

import com.evvalor.android.sharelib.chooser.ShareTarget;
import com.evvalor.android.sharelib.service.UploadService;
import com.evvalor.android.sharelib.share.Server;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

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
    /**
     * A version 2 server text with both a name and a secret, the longest form Server.fromString
     * reads.
     */
    private static final String SERVER_QR = "2:192.168.1.5:8443:abc:Desk:S3cr+t=";

    /** The scanner started with intent on a device whose back camera Robolectric stands in for. */
    public static BarcodeCaptureActivity open(Intent intent) {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera index 0 is registered as back-facing before buildActivity creates and sets up the
        // activity.
        ShadowCamera.addCameraInfo(0, back);
        return Robolectric.buildActivity(BarcodeCaptureActivity.class, intent).setup().get();
    }

    /**
     * Shows the scanner's camera NV21 preview frames with the picture in their middle, as a hand-held
     * phone sees it: upright, then turned a quarter, then tilted a little, until the scanner has
     * read it (the detector misses a few dense codes in one perfectly upright frame). A null picture
     * gives one blank frame.
     */
    public static void show(BarcodeCaptureActivity scanner, Bitmap picture) {
        // Reads the activity's private mCamera field by reflection, to get the preview size every
        // frame must match.
        Camera camera = ReflectionHelpers.getField(scanner, "mCamera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        for (float degrees : new float[]{0, 90, 4}) {
            // An NV21 frame is a full-size Y plane followed by interleaved VU samples at a quarter
            // of the resolution, so width*height*3/2 bytes; for example, 640x480 gives 307200 +
            // 153600 = 460800.
            byte[] frame = new byte[size.width * size.height * 3 / 2];
            // Chroma bytes at 128 carry no colour; the next line sets every luma byte to 255,
            // giving a white frame.
            Arrays.fill(frame, (byte) 128);
            Arrays.fill(frame, 0, size.width * size.height, (byte) 255);
            if (picture != null) {
                Matrix turn = new Matrix();
                turn.setRotate(degrees);
                // With filtering, the 90° turn swaps width and height, and the 4° tilt yields a
                // slightly larger bitmap whose corners are transparent; the alpha blend below
                // paints those corners white.
                Bitmap seen = Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), turn, true);
                // These centring offsets assume the turned picture fits the preview; for example,
                // a 300x300 code tilted 4° spans about 320 pixels.
                int left = (size.width - seen.getWidth()) / 2;
                int top = (size.height - seen.getHeight()) / 2;
                for (int y = 0; y < seen.getHeight(); y++) {
                    for (int x = 0; x < seen.getWidth(); x++) {
                        // Seen over a white background.
                        int pixel = seen.getPixel(x, y);
                        // Only the luma plane is written, with green used as brightness, which
                        // suits pure black and white codes. A transparent corner gives 255 - 0 =
                        // 255 (white), and an opaque black pixel gives 255 - 255*255/255 = 0.
                        frame[(top + y) * size.width + left + x] =
                                (byte) (255 - Color.alpha(pixel) * (255 - Color.green(pixel)) / 255);
                    }
                }
            }
            // Hands the frame to the preview callback that the activity set on its camera.
            shadowOf(camera).invokePreviewCallback(frame);
            // Stops once the scanner finishes, so no frame reaches a finished activity; a null
            // picture stops after the single blank frame.
            if (picture == null || scanner.isFinishing()) {
                return;
            }
        }
    }

    private static Bitmap qrCode(String text) throws Exception {
        // The bitmap takes the matrix's own width and height rather than assuming 300, with set
        // cells drawn black and all other cells white.
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap picture = Bitmap.createBitmap(qr.getWidth(), qr.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < qr.getHeight(); y++) {
            for (int x = 0; x < qr.getWidth(); x++) {
                picture.setPixel(x, y, qr.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return picture;
    }

    @Test
    public void skipsFramesUntilAServerCodeThenStoresAndReturnsIt() throws Exception {
        Intent intent = new Intent()
                .putExtra("AutoFocus", true)
                .putExtra("com.evvalor.android.sharelib.extra.SHARE_TARGET", ShareTarget.SNAGIT);
        BarcodeCaptureActivity activity = open(intent);

        // A blank frame, then a code that does not parse as a server, must both leave the scanner
        // open and store no server for the target.
        show(activity, null);
        show(activity, qrCode("https://example.com/not-a-server"));
        assertFalse(activity.isFinishing());
        assertTrue(ShareTarget.SNAGIT.getServers(activity).isEmpty());

        // A valid server code ends the scan. The result carries the parsed Server and the share
        // target from the launch intent, and the same server becomes the target's default.
        show(activity, qrCode(SERVER_QR));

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
