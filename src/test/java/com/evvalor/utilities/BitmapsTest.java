package com.evvalor.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BitmapsTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * A JPEG holding only an EXIF block with the given orientation, or no EXIF block for 0.
     */
    private String jpegWithOrientation(int orientation) throws IOException {
        byte[] exif = {
                (byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0,
                'M', 'M', 0, 0x2A, 0, 0, 0, 8,        // big-endian TIFF header, IFD at 8
                0, 1,                                  // one entry
                0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, (byte) orientation, 0, 0, // Orientation, SHORT
                0, 0, 0, 0};                           // no next IFD
        File file = mFolder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8});
            if (orientation != 0) {
                out.write(exif);
            }
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD9});
        }
        return file.getPath();
    }

    private static float[] map(Matrix matrix, float x, float y) {
        float[] point = {x, y};
        matrix.mapPoints(point);
        return point;
    }

    @Test
    public void rotateSwapsTheSidesAndRecyclesTheSource() {
        Bitmap source = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);

        Bitmap rotated = Bitmaps.rotateBitmap(source, 90);

        assertEquals(2, rotated.getWidth());
        assertEquals(4, rotated.getHeight());
        assertTrue(source.isRecycled());
    }

    @Test
    public void saveCreatesTheMissingFolder() {
        File file = new File(mFolder.getRoot(), "Pictures/TechsmithFuse/1.jpg");

        assertTrue(Bitmaps.save(Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888), file.getPath()));
        assertTrue(file.length() > 0);
    }
}
