/*
 * Rebuilds a DrawingObjectList from the SQLite tables that DrawingObjectListWriter creates.
 * readDrawingObjects reads object rows ordered by id, optionally for one track only, converts
 * stored widths from older row versions and builds each object through the factory. It then
 * restores origin, removal time and clip settings, calls readEndPoints and readDrawingObjectInfo
 * with the row's id, and marks the object complete before adding it. Columns absent from older
 * databases are detected by getColumnIndex returning -1 and replaced by defaults.
 */
package com.evvalor.android.drawlib.drawingobject;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.RectF;

import com.evvalor.utilities.XLog;

public class DrawingObjectListReader
{
    /**
     * Per-version border widths: V1 is used when the width column is absent, and the V3 minus V2
     * difference is added to widths stored by rows older than version 3.
     */
    static public int BORDER_WIDTH_V1 = 8;
    static public float BORDER_WIDTH_V2 = 4.0f;
    static public float BORDER_WIDTH_V3 = 8.0f;
    static public float BORDER_WIDTH_V5 = 6.0f;

    /**
     * Per-version paint widths, used the same way as the border widths above.
     */
    static public int PAINT_WIDTH_V1 = 5;
    static public float PAINT_WIDTH_V2 = 3.0f;
    static public float PAINT_WIDTH_V3 = 6.0f;
    static public float PAINT_WIDTH_V5 = 4.5f;

    /**
     * Collects every key/value row for one object; on SQLiteException the error is logged and the
     * info gathered so far, possibly empty, is returned, and the cursor is closed in either case.
     */
    protected static DrawingObjectInfo readDrawingObjectInfo(SQLiteDatabase db,
                                                             int objectId)
    {
        DrawingObjectInfo info = new DrawingObjectInfo();
        Cursor allRows = null;
        try
        {
            // The selection is built by concatenating the integer id, with no selection arguments.
            allRows = db.query(DrawingObjectListWriter.TABLE_DRAWING_OBJECT_INFO,
                    null,
                    DrawingObjectListWriter.COLUMN_OBJECT_ID + "=" + objectId,
                    null,
                    null,
                    null,
                    null);

            while (allRows.moveToNext())
            {
                info.put(allRows.getString(allRows.getColumnIndex(DrawingObjectListWriter.COLUMN_INFO_KEY)),
                                allRows.getString(allRows.getColumnIndex(DrawingObjectListWriter.COLUMN_INFO_VALUE)));
            }
        }
        catch (SQLiteException e)
        {
            XLog.e(DrawingObjectListReader.class, "Drawing Object Info not found");
            e.printStackTrace();
        }
        finally
        {
            if (allRows != null)
            {
                allRows.close();
            }
        }
        return info;
    }

    /**
     * Passes each endpoint row to setEndpoint in the order the query returns, which has no ORDER
     * BY; when the TouchCount column is absent every point gets touch index 0.
     */
    protected static void readEndPoints(SQLiteDatabase db,
            DrawingObject drawingObject,
            int objectId)
    {
        Cursor allRows = db.query(DrawingObjectListWriter.TABLE_ENDPOINTS,
                null,
                DrawingObjectListWriter.COLUMN_OBJECT_ID + "=" + objectId,
                null,
                null,
                null,
                null);

        while (allRows.moveToNext())
        {
            int touchCount = 0;
            int touchCountIndex = allRows.getColumnIndex(DrawingObjectListWriter.COLUMN_TOUCH_COUNT);
            if (touchCountIndex != -1)
            {
                touchCount = allRows.getInt(touchCountIndex);
            }
            long timeStamp = allRows.getLong(allRows.getColumnIndex(DrawingObjectListWriter.COLUMN_TIMESTAMP));
            float x = allRows.getFloat(allRows.getColumnIndex(DrawingObjectListWriter.COLUMN_X));
            float y = allRows.getFloat(allRows.getColumnIndex(DrawingObjectListWriter.COLUMN_Y));

            XLog.x(DrawingObjectList.class,
                    "Restoring touch event: %d %8d %.2f %.2f",
                    touchCount,
                    timeStamp,
                    x,
                    y);

            drawingObject.setEndpoint(touchCount, timeStamp, x, y);
        }
        allRows.close();
    }

    /**
     * A trackFilter of -1 reads the objects of every track, at tool size 1.0.
     */
    public static DrawingObjectList readDrawingObjects(SQLiteDatabase db,
                                                       DrawingObjectFactory objectFactory)
    {
        return readDrawingObjects(db, -1, objectFactory);
    }

    /**
     * A toolSize of 1.0 leaves the stored widths unscaled.
     */
    public static DrawingObjectList readDrawingObjects(SQLiteDatabase db,
                                                       int trackFilter,
                                                       DrawingObjectFactory objectFactory)
    {
        return readDrawingObjects(db, trackFilter, objectFactory, 1.0f);
    }

    public static DrawingObjectList readDrawingObjects(SQLiteDatabase db,
                                                       int trackFilter,
                                                       DrawingObjectFactory objectFactory,
                                                       float toolSize)
    {
        XLog.d(DrawingObjectList.class,
               "readDrawingObjects: %s [VERSION: %d]",
               db.getPath(),
               db.getVersion());

        Cursor allRows = null;

        // A non-negative filter keeps one track and any negative value reads all; both orderings
        // by object id give back the objects in insertion order.
        if (trackFilter >= 0)
        {
            allRows = db.query(DrawingObjectListWriter.TABLE_DRAWING_OBJECTS,
                               null,
                               DrawingObjectListWriter.COLUMN_OBJECT_TRACK + "=" + trackFilter,
                               null,
                               null,
                               null,
                               DrawingObjectListWriter.COLUMN_OBJECT_ID);
        }
        else
        {
            allRows = db.query(DrawingObjectListWriter.TABLE_DRAWING_OBJECTS,
                               null,
                               null,
                               null,
                               null,
                               null,
                               DrawingObjectListWriter.COLUMN_OBJECT_ID);
        }

        DrawingObjectList output = new DrawingObjectList();

        XLog.x(DrawingObjectList.class,
               "Drawing Object Rows: %d",
               allRows.getCount());

        if (allRows.moveToFirst())
        {
            do
            {
                int objectId = allRows.getInt(allRows.getColumnIndex(DrawingObjectListWriter.COLUMN_OBJECT_ID));
                int objectType = allRows.getInt(allRows.getColumnIndex(DrawingObjectListWriter.COLUMN_OBJECT_TYPE));
                int color = allRows.getInt(allRows.getColumnIndex(DrawingObjectListWriter.COLUMN_COLOR));
                long creationTimeStamp = allRows.getLong(allRows.getColumnIndex(DrawingObjectListWriter.COLUMN_CREATION));
                long removalTimeStamp = allRows.getLong(allRows.getColumnIndex(DrawingObjectListWriter.COLUMN_REMOVAL));
                float originX = allRows.getFloat(allRows.getColumnIndex(DrawingObjectListWriter.COLUMN_ORIGIN_X));
                float originY = allRows.getFloat(allRows.getColumnIndex(DrawingObjectListWriter.COLUMN_ORIGIN_Y));

                // version stays -1 when the column is absent, which sends widths to the conversion
                // branches and keeps scale at 1.0.
                int version = -1;
                int columnIndex = allRows.getColumnIndex(DrawingObjectListWriter.COLUMN_OBJECT_VERSION);

                if (columnIndex >= 0)
                {
                    version = allRows.getInt(columnIndex);
                }

                int paint_width_column = allRows.getColumnIndex(DrawingObjectListWriter.COLUMN_PAINT_W);
                int border_width_column = allRows.getColumnIndex(DrawingObjectListWriter.COLUMN_BORDER_W);

                float paint_width = 0.0f;
                float border_width = 0.0f;

                // E.g. a version 2 row storing 3.0 gives 6.0 - 3.0 + 3.0 = 6.0, and toolSize 1.5
                // then makes 9.0; with no column the width is 5 times toolSize.
                if (paint_width_column >= 0 && version >= 3)
                {
                    paint_width = allRows.getFloat(paint_width_column);
                }
                else if (paint_width_column >= 0)
                {
                    float delta = PAINT_WIDTH_V3 - PAINT_WIDTH_V2;
                    paint_width = delta + allRows.getFloat(paint_width_column);
                }
                else
                {
                    paint_width = PAINT_WIDTH_V1;
                }

                paint_width *= toolSize;

                // E.g. a version 2 row storing 4.0 gives 8.0 - 4.0 + 4.0 = 8.0 before toolSize
                // scaling; with no column the border is 8 times toolSize.
                if (border_width_column >= 0 && version >= 3)
                {
                    border_width = allRows.getFloat(border_width_column);
                }
                else if (border_width_column >= 0)
                {
                    border_width = BORDER_WIDTH_V3 - BORDER_WIDTH_V2
                            + allRows.getFloat(border_width_column);
                }
                else
                {
                    border_width = BORDER_WIDTH_V1;
                }

                border_width *= toolSize;

                int scaleColumn = allRows.getColumnIndex(DrawingObjectListWriter.COLUMN_SCALE);
                float scale = 1.0f;

                // Scale is read only from rows of version 4 or later; older rows keep 1.0 even
                // when the column exists.
                if (scaleColumn != -1 && version >= 4)
                {
                    scale = allRows.getFloat(scaleColumn);
                }

                DrawingObject obj = objectFactory.drawingObjectForMode(color,
                                                                       objectType,
                                                                       paint_width,
                                                                       border_width,
                                                                       scale);

                // The creation time becomes the origin's timestamp, and the stored removal time is
                // applied as is.
                obj.setOrigin(creationTimeStamp, originX, originY);
                obj.removeAt(removalTimeStamp);

                int clipMode = allRows.getColumnIndex(DrawingObjectListWriter.COLUMN_CLIP_MODE);
                int clipLeft = allRows.getColumnIndex(DrawingObjectListWriter.COLUMN_CLIP_RECT_LEFT);
                int clipTop = allRows.getColumnIndex(DrawingObjectListWriter.COLUMN_CLIP_RECT_TOP);
                int clipRight = allRows.getColumnIndex(DrawingObjectListWriter.COLUMN_CLIP_RECT_RIGHT);
                int clipBottom = allRows.getColumnIndex(DrawingObjectListWriter.COLUMN_CLIP_RECT_BOTTOM);

                // Clipping is restored only when all five clip columns exist; a rectangle of four
                // -1 values is the writer's marker for "no rectangle", so the object's rectangle
                // is then left unset while the mode is still applied.
                if (clipMode >= 0 && clipLeft >= 0 && clipTop >= 0 && clipRight >= 0 && clipBottom >= 0)
                {
                    int mode = allRows.getInt(clipMode);
                    float left = allRows.getFloat(clipLeft);
                    float top = allRows.getFloat(clipTop);
                    float right = allRows.getFloat(clipRight);
                    float bottom = allRows.getFloat(clipBottom);

                    obj.setClippingMode(mode);

                    if (left != -1.0f || top != -1.0f || right != -1.0f || bottom != -1.0f)
                    {
                        obj.setClippingRect(new RectF(left, top, right, bottom));

                        XLog.x(DrawingObjectList.class,
                               "Restoring Clipping Rect: %s",
                               obj.getClippingRect().toString());
                    }
                }

                // Endpoints and info come from separate queries per object, so loading n objects
                // runs 2n further queries.
                readEndPoints(db, obj, objectId);

                obj.setInfo(readDrawingObjectInfo(db, objectId));
                obj.setIsComplete(true);
                output.add(obj);
            }
            while (allRows.moveToNext());
        }

        allRows.close();

        XLog.x(DrawingObjectList.class,
               "Loaded %d drawing objects",
               output.size());

        return output;
    }
}
