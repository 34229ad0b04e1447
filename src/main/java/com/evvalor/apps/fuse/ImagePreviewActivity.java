/*
 * Full-screen preview of one image whose file path comes from the launch intent's data Uri.
 * ImageHelpers decodes the image scaled to the window's larger side and rotated upright. If
 * decoding returns null, a toast reports it and the activity closes.
 */
package com.evvalor.apps.fuse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.evvalor.utilities.Device;
import com.evvalor.utilities.Toasts;

public class ImagePreviewActivity extends Activity {
    /** Data parameter. Type: Uri */
    private Uri mUri;

    public static void launch(Context c, Uri uri) {
        c.startActivity(getLaunchIntent(c, uri));
    }

    public static Intent getLaunchIntent(Context c, Uri uri) {
        final Intent intent = new Intent(c, ImagePreviewActivity.class);
        intent.setData(uri);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this order is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.image_preview);

        final ImageView v = (ImageView) findViewById(R.id.previewImageView);

        final Intent intent = getIntent();
        if (intent != null) {
            mUri = intent.getData();
            final Rect windowRect = Device.getWindowRect(this);
            // For example, a 1080 by 1920 window gives 1920. A 4000-pixel-wide image then decodes
            // with sample size 4, since log2(4000/1920) is about 1.06, which rounds up to 2.
            final int maxSize = Math.max(windowRect.width(), windowRect.height());
            final Bitmap bitmap =
                    ImageHelpers.loadScaledImageInCorrectOrientation(mUri.getPath(), maxSize);
            if (bitmap != null) {
                v.setImageBitmap(bitmap);
            } else {
                // Report failure then close.
                Toasts.showLong(this, R.string.image_preview_failed);
                finish();
            }
        }
    }

}
