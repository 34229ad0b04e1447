package com.evvalor.apps.fuse;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.evvalor.utilities.Bitmaps;
import com.evvalor.utilities.Numbers;

public class ImageHelpers {

    /**
     * Picks a correct sample size for the largest dimension of the image, given the maximum desired
     * target size.
     * 
     * @param maxDestDimension the maximum max dimension we want.
     * @param maxSourceDimension the max dimension of the image.
     * @return the smallest power of 2, such that dividing maxSourceDimension by it will result in a
     *         value that is at most maxDestDimension
     */
    private static int roundUpToNearestPowerOf2(int maxDestDimension, float maxSourceDimension) {
        // Example: dest 1024, source 3000. 3000/1024 ≈ 2.93, log2 ≈ 1.55, ceil is 2, giving 4, and
        // 3000/4 = 750 ≤ 1024. A source smaller than dest gives a value below 1, which casts to 0,
        // and BitmapFactory treats that as no subsampling.
        return (int) Math.pow(2, Math.ceil(Numbers.log2(maxSourceDimension / maxDestDimension)));
    }

    public static Bitmap loadScaledImageInCorrectOrientation(String file, int maxSize) {
        // read only the bounds first to pick the sample size
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass gets the size only, which picks the sample size before any pixels are
        // allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file, options);
        final int sampleSize =
                roundUpToNearestPowerOf2(maxSize, Math.max(options.outWidth, options.outHeight));
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return loadBitmapInCorrectOrientation(file, options);
    }

    private static Bitmap loadBitmapInCorrectOrientation(String file, BitmapFactory.Options options) {
        Bitmap bitmap = BitmapFactory.decodeFile(file, options);
        // An identity matrix means no rotation, so no second bitmap is created.
        Matrix rotationMatrix = Bitmaps.resolveRotationMatrix(file);

        // apply the image's rotation to the decoded bitmap
        if (!rotationMatrix.isIdentity()) {
            // Returns a new rotated bitmap. Width and height swap for quarter turns.
            bitmap =
                    Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                            rotationMatrix, false);
        }
        return bitmap;
    }
}
