/*
 * Returns a smaller copy of a gallery image when either side reaches a pixel limit, otherwise the
 * original path. It reads the bounds first, decodes at a power-of-two sample size through the
 * SafeBitmapFactory, writes PNG or JPEG by MIME type to a pictures subfolder, and copies the EXIF
 * orientation. The copy's location stays in mScaledImageFile for cleanUpScaledImage.
 */
package com.evvalor.apps.fuse.upload;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Environment;

import com.evvalor.apps.fuse.GalleryItem;
import com.evvalor.utilities.Files;
import com.evvalor.utilities.IO;
import com.evvalor.utilities.Numbers;
import com.evvalor.utilities.XLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageScaler
{
    private static final int ONE_MB = 1024 * 1024;
    private GalleryItem mItem;
    private SafeBitmapFactory mBitmapFactory;
    /**
     * Set only when a scaled copy is made; a call that returns the original path leaves it
     * unchanged.
     */
    private File mScaledImageFile;

    public ImageScaler(SafeBitmapFactory bitmapFactory, GalleryItem item)
    {
        mItem = item;
        mBitmapFactory = bitmapFactory;
    }

    public String downSampleImage(int maxSizeInPixels) throws IOException, InterruptedException
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Fills outWidth and outHeight without allocating pixels; the same options object is
        // reused for the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mItem.fileLocation, options);

        // Both sides must be strictly below the limit to skip scaling, so a 1024-pixel side with
        // limit 1024 is re-encoded at sample size 1.
        if (options.outWidth < maxSizeInPixels &&
                options.outHeight < maxSizeInPixels)
        {
            return mItem.fileLocation;
        }

        Bitmap bitmap = decodeImage(maxSizeInPixels, options);
        if (bitmap == null)
        {
            throw new IOException("Can't decode image to downsample");
        }
        // The estimate assumes four bytes per pixel.
        XLog.x(this, "Loaded temp bitmap with size %dx%d (%dMB)",
                bitmap.getWidth(), bitmap.getHeight(), (bitmap.getWidth() * bitmap.getHeight() * 4) / ONE_MB);

        mScaledImageFile = getFileForScaledImage();

        FileOutputStream outputStream = null;
        try
        {
            if (mScaledImageFile == null)
            {
                throw new IOException("Can't create directory to save downsampled image");
            }
            outputStream = new FileOutputStream(mScaledImageFile);
            bitmap.compress(getCompressFormat(), 100, outputStream);
            outputStream.close();

            copyExifInfo(mScaledImageFile.getPath());
        }
        catch (IOException e)
        {
            XLog.e(this, e, "Failed to downsample image '%s'", mItem.fileLocation);
            throw e;
        }
        finally
        {
            IO.closeQuietly(outputStream);
            // The bitmap goes back to the factory whether or not saving succeeded.
            mBitmapFactory.release(bitmap);
        }
        return mScaledImageFile.getPath();
    }

    private File getFileForScaledImage()
    {
        File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File destDir = new File(picturesDir, "TechsmithFuse");
        // Returns null when the folder can't be created, which downSampleImage turns into an
        // IOException.
        if (!destDir.exists() && !destDir.mkdirs())
        {
            XLog.e(this, "can't create directory to save downsampled image.");
            return null;
        }

        File input = new File(mItem.fileLocation);
        // Base name plus _Scaled and an extension from the MIME type, so rescaling the same source
        // overwrites the earlier copy.
        String path = String.format("%s/%s_Scaled%s",
                destDir.getPath(), Files.getFileNameWithoutExtension(input), GalleryItem.getSupportedExtensionForType(mItem.mimeType));

        return new File(path);
    }

    private void copyExifInfo(String outputFile)
    {
        try
        {
            ExifInterface sourceEx = new ExifInterface(mItem.fileLocation);
            ExifInterface destEx = new ExifInterface(outputFile);
            // Bitmap compression writes no EXIF data, so the orientation tag is copied over,
            // defaulting to normal; failures are only logged.
            int orientation = sourceEx.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            destEx.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(orientation));
            destEx.saveAttributes();
        }
        catch (IOException e)
        {
            XLog.e(this, e, "Failed to load EXIF interface for '%s'", mItem.fileLocation);
        }
    }

    private Bitmap decodeImage(int maxSizeInPixels, BitmapFactory.Options options) throws InterruptedException
    {
        int sampleSize = roundUpToNearestPowerOf2(maxSizeInPixels, Math.max(options.outWidth, options.outHeight));
        XLog.x(this, "Using sample size %d", sampleSize);

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;

        return mBitmapFactory.decodeFile(mItem.fileLocation, options);
    }

    private int roundUpToNearestPowerOf2(int maxSize, float requestedSize)
    {
        // Math.ceil rounds up any fractional value.
        double exponent = Math.ceil(Numbers.log2(requestedSize / maxSize));
        // result is 2^exponent
        return (int) Math.pow(2, exponent);
    }

    public void cleanUpScaledImage()
    {
        if (mScaledImageFile != null && mScaledImageFile.exists())
        {
            mScaledImageFile.delete();
        }
    }

    private Bitmap.CompressFormat getCompressFormat()
    {
        // Any type other than image/png is saved as JPEG.
        return "image/png".equals(mItem.mimeType) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
    }
}
