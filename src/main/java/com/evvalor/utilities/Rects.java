package com.evvalor.utilities;

import android.graphics.Rect;
import android.graphics.RectF;

public class Rects {
    /**
     * Divides each edge by the canvas size to give fractions of the canvas. For example, left 50
     * on a 200-wide canvas becomes 0.25. A zero width or height gives infinity or NaN instead of
     * throwing, because the division is in float.
     */
    public static RectF normalizeRect(Rect rect, int canvasWidth, int canvasHeight) {
        return new RectF(
            rect.left / (float)canvasWidth,
            rect.top / (float)canvasHeight,
            rect.right / (float)canvasWidth,
            rect.bottom / (float)canvasHeight
        );
    }

    /**
     * Copies the four edges into the existing target, so other holders of that Rect see the
     * change.
     */
    public static void copyRect(Rect target, Rect source) {
        target.left = source.left;
        target.right = source.right;
        target.top = source.top;
        target.bottom = source.bottom;
    }

    /**
     * For example, center (10, 10) with width 4 and height 6 gives left 8, top 7, right 12, bottom
     * 13.
     */
    public static RectF centeredRectF(double centerX, double centerY, double width, double height) {
        double leftTopX = centerX - width / 2;
        double leftTopY = centerY - height / 2;
        return makeRectF(leftTopX, leftTopY, leftTopX + width, leftTopY + height);
    }

    public static RectF makeRectF(double left, double top, double right, double bottom) {
        return new RectF((float) left, (float) top, (float) right, (float) bottom);
    }

    /**
     * Given a 'src' size, produce the largest rect that fits within 'dst' while maintaining
     * aspect ratio.
     * @param outputRect Rect that you pass in. This MUST NOT be null.
     * @param srcWidthPx The source image width in pixels.
     * @param srcHeightPx The source image height in pixels.
     * @param dstWidthPx The canvas width in pixels.
     * @param dstHeightPx The canvas height in pixels.
     */
    public static void centerInCanvas(Rect outputRect, int srcWidthPx, int srcHeightPx,
            int dstWidthPx, int dstHeightPx) {
        // In the following chunk of code, the variable names:
        // of the form a1 x b1 are the dimensions of the source rectangle
        // of the form a2 x b2 are the dimensions of the output rectangle
        // In order to find the appropriate Rect defined by a3 x b3, given that the
        // Rect defined by a2 x b2 must fit in the canvas, we do one of the following:
        int a2 = dstWidthPx; // a2 assumes the full canvas width
        // Computed in double so the ratio of two ints is not truncated.
        double aspect = (double) (srcWidthPx) / (double) (srcHeightPx);
        double widthIfXFit = (double) dstHeightPx * aspect; // a2/b2 = aspect
        int b2;
        int a3;
        int b3;
        // Example: a 1000x2000 source in a 1000x1000 canvas gives aspect 0.5 and widthIfXFit 500.
        // Since 1000 > 500, this branch yields 500x1000 with left 250. A 1920x1080 source in the
        // same canvas takes the else branch and yields 1000x562 with top 219.
        if (a2 > widthIfXFit) { // if horizontal dimension (x-axis) of dst does not fit, then:
            /* DO THIS:
             =--------- a2 ---------=
             [                       ] |
             .        +-------+        |
             .        |       |        b2
             .        |  b3   |        |
             .        |       |        |
             .        +-------+        |
             [                       ] |
            */
            a3 = (int) widthIfXFit; // ^ from the above relationships
            b2 = dstHeightPx;      // b2 assumes a2 is maximized
            b3 = b2;               // b3 assumes b2 is maximized since the x axis does not fit

        } else { // otherwise the horizontal dimension (x-axis) fits, so:
            /* DO THIS:
             =--a2--=
             [       ] |
             . +---+ . |
             . |   | . .
             . |   | . .
             . |b3 | . b2
             . |   | . .
             . |   | . .
             . +---+ . |
             [       ] |
             */
            b2 = (int) (a2 / aspect); // ^ from the above relationships
            b3 = b2; // b3 assumes x axis fits, so b3 equals b2
            a3 = a2; // a3 assumes x axis fits, so a3 equals a2

        }
        // Now that we know the dimensions a3 x b3 or our Rect that we want to place
        // in the center of our canvas, we automatically get the top and left members of Rect
        // from the fact that all pixel deficits in the x/y, are evenly distributed around the
        // horizontal and vertical axises.
        outputRect.left = ((dstWidthPx - a3) / 2);
        // Integer halving floors the leftover, so an odd deficit puts the extra pixel on the right
        // or bottom. A deficit of 5 gives 2 before and 3 after.
        outputRect.top = ((dstHeightPx - b3) / 2);
        outputRect.right = (outputRect.left + a3);
        outputRect.bottom = (outputRect.top + b3);
    }
}
