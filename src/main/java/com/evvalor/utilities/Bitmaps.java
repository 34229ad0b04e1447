package com.evvalor.utilities;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmap helpers. Allocations go through {@link BitmapAllocator}, so a failed one posts a
 * {@link BitmapAllocator.BitmapFailure} and gives null.
 */
public class Bitmaps {

    /**
     * Recycles the bitmap unless it is null or already recycled.
     */
    public static void safeRecycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * @return a blank bitmap, or null when it cannot be allocated.
     */
    public static Bitmap safeCreateBitmap(int width, int height, Bitmap.Config config) {
        return BitmapAllocator.safeCreateBitmap(new BitmapAllocator.CreateBitmap(width, height, config));
    }

    /**
     * Rotates clockwise by degrees. A rotated copy replaces the bitmap, which is recycled; a whole
     * turn, or a copy that cannot be allocated, gives the bitmap back as it is.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        if (degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees);
        Bitmap rotated = BitmapAllocator.safeCreateBitmap(new BitmapAllocator.CreateBitmap(
                bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix));
        if (rotated == null || rotated == bitmap) {
            return bitmap;
        }
        bitmap.recycle();
        return rotated;
    }

    /**
     * Writes the bitmap as a JPEG at full quality, creating the missing folders of the path.
     *
     * @return false when the folder or the file cannot be written.
     */
    public static boolean save(Bitmap bitmap, String path) {
        File folder = new File(path).getParentFile();
        if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
            XLog.e(Bitmaps.class, "Can't create folder '%s'", folder);
            return false;
        }
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(path);
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        } catch (IOException e) {
            XLog.e(Bitmaps.class, e, "Failed to save bitmap to '%s'", path);
            return false;
        } finally {
            IO.closeQuietly(stream);
        }
    }

    /**
     * The matrix that turns the image file's pixels upright, from its EXIF orientation. A file with
     * no orientation, or one that cannot be read, gives the identity.
     */
    public static RotationMatrix resolveRotationMatrix(String path) {
        RotationMatrix matrix = new RotationMatrix();
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try {
            orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            XLog.e(Bitmaps.class, e, "Failed to read EXIF of '%s'", path);
        }
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(270);
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(270);
                matrix.postScale(-1, 1);
                break;
        }
        return matrix;
    }
}
