/*
 * Builds DrawingObject instances by drawing mode. It asks each registered
 * DynamicDrawingObjectFactory in turn and keeps the first non-null result. The constructor
 * registers a BasicDrawingObjectFactory, and later registrations go in front of it, so they are
 * asked first and can take over a mode. New objects get the given color and widths, a black border
 * and this factory's export size. Copies instead take their paint, clipping, info, end points and
 * export size from the source object through initializeCopy.
 */
package com.evvalor.android.drawlib.drawingobject;

import android.content.Context;
import android.graphics.Color;

import java.util.ArrayList;

public class DrawingObjectFactory {
    public static final int DRAWING_MODE_CIRCLE = 1;
    public static final int DRAWING_MODE_LINE = 2;
    public static final int DRAWING_MODE_ARROW = 3;
    public static final int DRAWING_MODE_RECTANGLE = 4;
    public static final int DRAWING_MODE_SCRIBBLE = 0;
    public static final int DRAWING_MODE_SCRIBBLE_ARROW = 5;
    public static final int DRAWING_MODE_PAN = 6;
    public static final int DRAWING_MODE_TEXT = 7;
    public static final int DRAWING_MODE_ANGLE = 8;
    public static final int DRAWING_MODE_LASER_POINTER = 9;
    public static final int DRAWING_MODE_SELECTION_RECT = 10;
    public static final int DRAWING_MODE_BOUNDED_TEXT = 11;
    public static final int DRAWING_MODE_SPEECH_BUBBLE = 12;
    public static final int DRAWING_MODE_FILLED_CIRCLE = 13;
    public static final int DRAWING_MODE_FILLED_RECTANGLE = 14;

    public static final int DRAWING_MODE_TIMER = 1000;
    public static final int DRAWING_MODE_SPOTLIGHT = 1001;

    public static final Integer[] ALL_TOOL_MODES = { DRAWING_MODE_ARROW, DRAWING_MODE_CIRCLE, DRAWING_MODE_LINE,
            DRAWING_MODE_RECTANGLE, DRAWING_MODE_SCRIBBLE, DRAWING_MODE_SCRIBBLE_ARROW };

    private static final float BASELINE_DIMENSION = 640;

    /**
     * Returns {fill width, border width}: the V5 widths scaled by the longer side over 640, then
     * divided by scale. Example: for 1280x720 at scale 2 the ratio is 2, so each width is
     * multiplied by 2 and divided by 2, leaving the V5 values unchanged.
     */
    public static float[] paintWidthsForScaleAndSize(float scale, int width, int height) {
        float dimension = width > height ? width : height;
        float dimensionRatio = (dimension / BASELINE_DIMENSION);
        return new float[] { (DrawingObjectListReader.PAINT_WIDTH_V5 * dimensionRatio) / scale,
                (DrawingObjectListReader.BORDER_WIDTH_V5 * dimensionRatio) / scale };
    }

    private final Context mContext;

    private final int mExportWidth;
    private final int mExportHeight;

    /**
     * The list order is the lookup order: index 0 is asked first.
     */
    private final ArrayList<DynamicDrawingObjectFactory> mDynamicObjectFactories = new ArrayList<DynamicDrawingObjectFactory>();
    private Integer mCurrentColor;
    private Integer mCurrentMode;

    public DrawingObjectFactory(Context context, int exportScreenWidth, int exportScreenHeight) {
        mContext = context;
        mExportWidth = exportScreenWidth;
        mExportHeight = exportScreenHeight;
        registerObjectFactory(new BasicDrawingObjectFactory());
    }

    public DrawingObject drawingObjectForCurrentConfig(float widthScale, float heightScale, float scale) {
        // Both the color and the mode must be set beforehand, because the Integer fields are
        // unboxed into int parameters here.
        return drawingObjectForMode(mCurrentColor, mCurrentMode, widthScale, heightScale, scale);
    }

    public void registerObjectFactory(DynamicDrawingObjectFactory factory) {
        // Inserting at index 0 lets the newest factory win for any mode that several factories can
        // create.
        mDynamicObjectFactories.add(0, factory);
    }

    public void unregisterObjectFactory(DynamicDrawingObjectFactory factory) {
        mDynamicObjectFactories.remove(factory);
    }

    /**
     * Returns a copy of a DrawingObject.
     *
     * @param object
     *        the object to be copied.
     * @return the copy of the object.
     */
    public DrawingObject getCopy(DrawingObject object) {
        for (DynamicDrawingObjectFactory factory : mDynamicObjectFactories) {
            // The copy is created for the source object's own mode, so its type comes from the
            // factories and not from this factory's current mode.
            DrawingObject created = factory.create(mContext, object.getMode());
            if (created != null) {
                object.initializeCopy(created);
                return created;
            }
        }
        // Returns null when no registered factory creates the object's mode.
        return null;
    }

    /**
     * Returns a DrawingObject based on drawing mode.
     *
     * @param color
     *        the color of the object
     * @param mode
     *        the drawing mode for the object
     * @param widthScale
     *        the stroke width used to draw the object
     * @param heightScale
     *        the width used to draw the object's border
     * @param scale
     *        the scale of the application view
     * @return the object to be drawn.
     */
    public DrawingObject drawingObjectForMode(int color, int mode, float widthScale, float heightScale, float scale) {
        for (DynamicDrawingObjectFactory factory : mDynamicObjectFactories) {
            DrawingObject created = factory.create(mContext, mode);
            if (created != null) {
                // widthScale becomes the fill stroke width and heightScale the border width.
                created.initialize(mContext, mode, color, widthScale, Color.BLACK, heightScale, scale);
                // The export size is applied to new objects so that adjustValueForScale can
                // rescale their strokes later.
                created.setExportSize(mExportWidth, mExportHeight);
                return created;
            }
        }
        // Returns null when no registered factory handles the mode.
        return null;
    }

    public void setColor(Integer color) {
        mCurrentColor = color;
    }

    public void setDrawingMode(Integer mode) {
        mCurrentMode = mode;
    }

    public Integer getDrawingMode() {
        return mCurrentMode;
    }

    public int getExportWidth() {
        return mExportWidth;
    }

    public int getExportHeight() {
        return mExportHeight;
    }

}
