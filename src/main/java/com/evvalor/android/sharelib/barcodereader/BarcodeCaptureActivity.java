/*
 * Runs the camera through the activity lifecycle: the camera opens in onResume and is released in
 * onPause, while the preview surface arrives and leaves through the holder callbacks. The preview
 * starts only when both a camera and a surface exist, so whichever of onResume and surfaceCreated
 * comes second starts it. Each preview frame is read as a luminance image and decoded, and any
 * decoded text goes to onCodeRead. mCamera, mHolder and mPreviewSize are the state these callbacks
 * share, and each callback checks for null before it uses the camera or the surface.
 */
package com.evvalor.android.sharelib.barcodereader;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.fragment.app.FragmentActivity;

import com.evvalor.android.loglib.Lg;
import com.evvalor.android.sharelib.R;
import com.evvalor.android.sharelib.chooser.ShareTarget;
import com.evvalor.android.sharelib.service.UploadService;
import com.evvalor.android.sharelib.share.Server;
import com.evvalor.utilities.Cameras;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.util.List;

/**
 * The QR code scanner. It shows the back camera's preview and decodes QR codes from its frames.
 * The first code that is a server (see Server.fromString) is stored with the target given in
 * EXTRA_SHARE_TARGET and returned with RESULT_OK in EXTRA_SERVER and EXTRA_SHARE_TARGET. Other
 * codes are skipped and scanning goes on. The "AutoFocus" extra turns on continuous focus.
 * A subclass takes the decoded codes itself by overriding onCodeRead.
 */
public class BarcodeCaptureActivity extends FragmentActivity
        implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String AUTO_FOCUS = "AutoFocus";

    /**
     * One reader serves every frame, so it is reset after each decode attempt.
     */
    private final QRCodeReader mReader = new QRCodeReader();
    private SurfaceHolder mHolder;
    private Camera mCamera;
    /**
     * Read when the camera opens and used to size each frame's byte array; it matches only frames
     * from that camera.
     */
    private Camera.Size mPreviewSize;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.barcode_capture);
        ((SurfaceView) findViewById(R.id.preview)).getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        final int cameraId = Cameras.findCameraFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
        mCamera = Camera.open(cameraId);
        mCamera.setDisplayOrientation(Cameras.getRotationForNaturalDisplay(this, cameraId));
        final Camera.Parameters params = mCamera.getParameters();
        final List<String> focusModes = params.getSupportedFocusModes();
        // Continuous focus is set only when the caller asked for it and the camera lists the mode;
        // otherwise the camera keeps its default parameters.
        if (getIntent().getBooleanExtra(AUTO_FOCUS, false) && focusModes != null
                && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            mCamera.setParameters(params);
        }
        // Read from the same parameters object after any focus change, so the frame size matches
        // what the camera delivers.
        mPreviewSize = params.getPreviewSize();
        mCamera.setPreviewCallback(this);
        // If the surface does not exist yet, surfaceCreated starts the preview once it arrives.
        if (mHolder != null) {
            startPreview();
        }
    }

    @Override
    protected void onPause() {
        // The callback is removed before the camera is released, and mCamera is cleared so the
        // surface callbacks skip the released camera.
        mCamera.setPreviewCallback(null);
        mCamera.release();
        mCamera = null;
        super.onPause();
    }

    private void startPreview() {
        try {
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
        }
        catch (IOException e) {
            Lg.e(this, e, "Could not show the camera preview");
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHolder = holder;
        // The camera is null while the activity is paused, and onResume then starts the preview
        // instead.
        if (mCamera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The holder is cleared so a later onResume does not bind a destroyed surface.
        mHolder = null;
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Preview frames are NV21: the first width * height bytes are the luminance plane.
        final PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data,
                mPreviewSize.width, mPreviewSize.height, 0, 0,
                mPreviewSize.width, mPreviewSize.height, false);
        try {
            // decode throws ReaderException when a frame holds no readable code, so only a
            // successful decode reaches onCodeRead.
            onCodeRead(mReader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
        }
        catch (ReaderException e) {
            // No readable QR code in this frame.
        }
        finally {
            // Reset runs whether or not decoding worked, so nothing from one frame carries into
            // the next.
            mReader.reset();
        }
    }

    protected void onCodeRead(final String text) {
        Server server;
        try {
            // A NumberFormatException from parsing is treated like a null result: the code is
            // logged and scanning goes on.
            server = Server.fromString(text);
        }
        catch (NumberFormatException e) {
            server = null;
        }
        if (server == null) {
            Lg.w(this, "Not a server code: %s", text);
            return;
        }
        // The starting intent must carry EXTRA_SHARE_TARGET, because the server is stored on that
        // target.
        final ShareTarget target = (ShareTarget) getIntent().getSerializableExtra(UploadService.EXTRA_SHARE_TARGET);
        target.addServer(this, server);
        // Stopping frames here keeps any later frame from reaching onCodeRead again before finish
        // takes effect.
        mCamera.setPreviewCallback(null);
        setResult(RESULT_OK, new Intent()
                .putExtra(UploadService.EXTRA_SERVER, server)
                .putExtra(UploadService.EXTRA_SHARE_TARGET, target));
        finish();
    }
}
