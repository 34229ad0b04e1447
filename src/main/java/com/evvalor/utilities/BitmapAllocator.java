package com.evvalor.utilities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.InputStream;
import java.util.concurrent.Callable;

/**
 * Manage allocation of bitmaps. The purpose is to funnel all large allocations through
 * a system that is capable of doing gross things such as ...
 * <p>
 * - Calling {@link System#gc()} if  {@link OutOfMemoryError} occurs.
 */
public class BitmapAllocator {

    /**
     * Posted to the event bus when a bitmap cannot be created.
     */
    public static class BitmapFailure {
        /**
         * The caught OutOfMemoryError or IllegalArgumentException.
         */
        public final Throwable reason;

        public BitmapFailure(Throwable reason) {
            this.reason = reason;
        }
    }

    /**
     * Interface for runnable work that can create a bitmap.
     * <p>
     * The purpose of this is to allow bitmap creation to be retried.
     * Callers can supply those retries by providing closures over smaller decode sample sizes for example.
     */
    public static interface CreationMethod extends Callable<Bitmap> {
        /**
         * Narrows Callable.call so callers need not catch a checked Exception.
         */
        public Bitmap call() throws OutOfMemoryError, IllegalArgumentException;
    }

    /**
     * Bitmap load with the decode options, from a file or a stream.
     */
    public static class DecodeBitmap implements CreationMethod {
        private final BitmapFactory.Options mDecodeOptions;
        private final String mFile;
        private final InputStream mStream;

        public DecodeBitmap(String file, BitmapFactory.Options decodeOptions) {
            mFile = file;
            mDecodeOptions = decodeOptions;
            mStream = null;
        }

        public DecodeBitmap(InputStream stream, BitmapFactory.Options decodeOptions) {
            mStream = stream;
            mDecodeOptions = decodeOptions;
            mFile = null;
        }

        @Override
        public Bitmap call() throws OutOfMemoryError, IllegalArgumentException {
            Bitmap bmp;
            if (mStream == null) {
                bmp = BitmapFactory.decodeFile(mFile, mDecodeOptions);
            } else {
                bmp = BitmapFactory.decodeStream(mStream, null, mDecodeOptions);
            }
            return bmp;
        }
    }

    /**
     * Bitmap allocation with a provided color config, or as a transformed region of a source bitmap.
     */
    public static class CreateBitmap implements CreationMethod {
        private final Bitmap.Config mConfig;
        private final int mHeight;
        private final int mWidth;
        private final Matrix mTransform;
        private final Bitmap mSource;
        private final int mOffsetX;
        private final int mOffsetY;

        public CreateBitmap(Bitmap source, int offsetX, int offsetY, int width, int height, Matrix transform) {
            mSource = source;
            mWidth = width;
            mHeight = height;
            mConfig = null;
            mTransform = transform;
            mOffsetX = offsetX;
            mOffsetY = offsetY;
        }

        public CreateBitmap(int width, int height, Bitmap.Config config) {
            mWidth = width;
            mHeight = height;
            mConfig = config;
            mSource = null;
            mTransform = null;
            mOffsetX = 0;
            mOffsetY = 0;
        }

        /**
         * Without a source, a blank bitmap of mConfig is created. With one, the offset region is
         * transformed by mTransform, unfiltered; a region outside the source throws
         * IllegalArgumentException.
         */
        public Bitmap call() throws OutOfMemoryError, IllegalArgumentException {
            Bitmap bmp;
            if (mSource == null) {
                bmp = Bitmap.createBitmap(mWidth, mHeight, mConfig);
            } else {
                bmp = Bitmap.createBitmap(mSource, mOffsetX, mOffsetY, mWidth, mHeight, mTransform, false);
            }
            return bmp;
        }
    }

    public static class CreateScaledBitmap implements CreationMethod {
        private final int mDestHeight;
        private final int mDestWidth;
        private final Bitmap mSource;

        public CreateScaledBitmap(Bitmap source, int w, int h) {
            mSource = source;
            mDestWidth = w;
            mDestHeight = h;
        }

        @Override
        public Bitmap call() throws OutOfMemoryError, IllegalArgumentException {
            // filter is false, so scaling is unfiltered.
            return Bitmap.createScaledBitmap(mSource, mDestWidth, mDestHeight, false);
        }
    }

    /**
     * If the bitmap failes to load/create, this topic will emit the reason as {@link BitmapFailure}.
     */
    public static final String BITMAP_LOAD_BUS_ID = "com.evvalor.utilities.BitmapAllocator";

    /**
     * Calls the method once. On OutOfMemoryError it requests a collection but does not retry;
     * callers retry with smaller creation methods. Either caught error posts a BitmapFailure and
     * returns null. Other exceptions propagate, and a null from call is returned without posting.
     */
    public static Bitmap safeCreateBitmap(CreationMethod method) {
        Throwable reason = null;
        try {
            return method.call();
        } catch (OutOfMemoryError e) {
            reason = e;
            System.gc();
        } catch (IllegalArgumentException e) {
            reason = e;
        }

        EventBusProvider.post(BITMAP_LOAD_BUS_ID, new BitmapFailure(reason));
        return null;
    }
}
