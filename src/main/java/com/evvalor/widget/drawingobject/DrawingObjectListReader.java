/*
 * Rebuilds a DrawingObjectList from the SQLite tables that DrawingObjectListWriter creates.
 * readDrawingObjects walks the object rows in ObjectID order and maps each row's columns to
 * arguments for the factory. It then sets origin, removal time and clipping on the new object, and
 * loads its endpoint rows and key/value info from the two child tables by that ObjectID. Columns
 * from later schemas are looked up by name and skipped when absent, and the row's ObjectVersion
 * decides how stored widths and scale are read. Every object returned is marked complete.
 */
package com.evvalor.widget.drawingobject;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.RectF;

import com.evvalor.utilities.XLog;

public class DrawingObjectListReader
{

    /**
     * These are the widths used when a table has no paint or border width column at all. The V2
     * and V3 pairs only feed the offset that lifts older stored widths onto the V3 scale.
     */
    public static int PAINT_WIDTH_V1  = 5;
    public static int BORDER_WIDTH_V1 = 8;
    public static float PAINT_WIDTH_V2  = 3f;
    public static float BORDER_WIDTH_V2 = 4f;
    public static float PAINT_WIDTH_V3  = 6f;
    public static float BORDER_WIDTH_V3 = 8f;

    /**
     * Collects every key/value row for one ObjectID. A SQLiteException is logged and the rows read
     * so far are returned, so the caller gets an empty or partial table rather than an exception.
     */
    protected static DrawingObjectInfo readDrawingObjectInfo(SQLiteDatabase database, int objectID)
    {
        DrawingObjectInfo result = new DrawingObjectInfo();
        Cursor cursor = null;
        try
        {
            cursor = database.query(DrawingObjectListWriter.TABLE_DRAWING_OBJECT_INFO, null, DrawingObjectListWriter.COLUMN_OBJECT_ID + "=" + objectID, null, null, null, null);

            while(cursor.moveToNext())
            {
                String key = cursor.getString(cursor.getColumnIndex(DrawingObjectListWriter.COLUMN_INFO_KEY));
                String value =cursor.getString(cursor.getColumnIndex(DrawingObjectListWriter.COLUMN_INFO_VALUE));
                result.put(key, value);
            }
        }
        catch(SQLiteException sqle)
        {
            XLog.e(DrawingObjectListReader.class, "Drawing Object Info not found");
            sqle.printStackTrace();
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
        return result;
    }

    /**
     * Hands each stored endpoint row to setEndpoint in the order the query returns them. The touch
     * count column is optional and defaults to 0 when the table lacks it.
     */
    protected static void readEndPoints(SQLiteDatabase database, DrawingObject obj, int objectID)
    {
        // Load endpoints
        Cursor ccursor = database.query(DrawingObjectListWriter.TABLE_ENDPOINTS, null, DrawingObjectListWriter.COLUMN_OBJECT_ID + "=" + objectID, null, null, null, null);
        while(ccursor.moveToNext())
        {
            int touchCount = 0;
            int stackIndex = ccursor.getColumnIndex(DrawingObjectListWriter.COLUMN_TOUCH_COUNT);
            if (stackIndex != -1)
                touchCount = ccursor.getInt(stackIndex);

            long timeStamp = ccursor.getLong(ccursor.getColumnIndex(DrawingObjectListWriter.COLUMN_TIMESTAMP));
            float x = ccursor.getFloat(ccursor.getColumnIndex(DrawingObjectListWriter.COLUMN_X));
            float y = ccursor.getFloat(ccursor.getColumnIndex(DrawingObjectListWriter.COLUMN_Y));

            XLog.x(DrawingObjectList.class, "Restoring touch event: %d %8d %.2f %.2f", new Object[] { touchCount, timeStamp, x, y });

            obj.setEndpoint(touchCount, timeStamp, x, y);
        }
        ccursor.close();
    }

    /**
     * Passing -1 takes the all-tracks branch below.
     */
    public static DrawingObjectList readDrawingObjects(SQLiteDatabase database, DrawingObjectFactory factory)
    {
        return readDrawingObjects(database, -1, factory);
    }

    /**
     * Parses through a drawing object database, and constructs a list of all drawing objects that match a
     * given track. A negative value for trackIndex will select all tracks.
     * 
     * @param database
     * @param trackIndex
     * @param factory
     */
    public static DrawingObjectList readDrawingObjects(SQLiteDatabase database, int trackIndex, DrawingObjectFactory factory)
    {
        XLog.d(DrawingObjectList.class,"readDrawingObjects: %s [VERSION: %d]", database.getPath(), database.getVersion());
        Cursor cursor;

        // Both branches order by ObjectID. Since the writer's ObjectID column is AUTOINCREMENT,
        // objects come back in the order they were inserted.
        if(trackIndex >= 0)
        {
            cursor = database.query(DrawingObjectListWriter.TABLE_DRAWING_OBJECTS, null, DrawingObjectListWriter.COLUMN_OBJECT_TRACK + "=" + trackIndex, null,
                    null, null, DrawingObjectListWriter.COLUMN_OBJECT_ID);
        }
        else
        {
            cursor = database.query(DrawingObjectListWriter.TABLE_DRAWING_OBJECTS, null, null, null, null, null, DrawingObjectListWriter.COLUMN_OBJECT_ID);
        }
        DrawingObjectList result = new DrawingObjectList();
        XLog.x(DrawingObjectList.class, "Drawing Object Rows: %d", cursor.getCount());

        if (cursor.moveToFirst())
        {
            do
            {
                int objectID = cursor.getInt(cursor.getColumnIndex(DrawingObjectListWriter.COLUMN_OBJECT_ID));
                int objectType = cursor.getInt(cursor.getColumnIndex(DrawingObjectListWriter.COLUMN_OBJECT_TYPE));
                int color = cursor.getInt(cursor.getColumnIndex(DrawingObjectListWriter.COLUMN_COLOR));
                long creationTime = cursor.getLong(cursor.getColumnIndex(DrawingObjectListWriter.COLUMN_CREATION));
                long removalTime = cursor.getLong(cursor.getColumnIndex(DrawingObjectListWriter.COLUMN_REMOVAL));

                float originX = cursor.getFloat(cursor.getColumnIndex(DrawingObjectListWriter.COLUMN_ORIGIN_X));
                float originY = cursor.getFloat(cursor.getColumnIndex(DrawingObjectListWriter.COLUMN_ORIGIN_Y));

                // -1 marks a table without a version column. It fails every version test below, so
                // such rows take the width shift and a scale of 1.
                int objVersion  = -1;
                int ov = cursor.getColumnIndex(DrawingObjectListWriter.COLUMN_OBJECT_VERSION);
                if (ov >= 0)
                    objVersion = cursor.getInt(ov);

                // For example, a version 2 row with PaintWidth 3 gets 3 + (6 - 3) = 6, and
                // BorderWidth 4 gets 4 + (8 - 4) = 8. A table with no width columns keeps 5 and 8.
                float paintWidth   = PAINT_WIDTH_V1;
                float borderWidth  = BORDER_WIDTH_V1;
                int paintIndex  = cursor.getColumnIndex(DrawingObjectListWriter.COLUMN_PAINT_W);
                int borderIndex = cursor.getColumnIndex(DrawingObjectListWriter.COLUMN_BORDER_W);
                if (paintIndex >= 0 && objVersion >= 3)
                {
                    paintWidth = cursor.getFloat(paintIndex);
                }
                else if (paintIndex >= 0)
                {
                    // shift the older width onto the V3 scale
                    float offset = PAINT_WIDTH_V3 - PAINT_WIDTH_V2;
                    paintWidth = cursor.getFloat(paintIndex);
                    paintWidth += offset;
                }
                
                if (borderIndex >= 0 && objVersion >= 3)
                {
                    borderWidth = cursor.getFloat(borderIndex);
                }
                else if (borderIndex >= 0)
                {
                    // shift the older width onto the V3 scale
                    float offset = BORDER_WIDTH_V3 - BORDER_WIDTH_V2;
                    borderWidth = cursor.getFloat(borderIndex);
                    borderWidth += offset;
                }

                float scale = 1.0f;
                int scaleIndex = cursor.getColumnIndex(DrawingObjectListWriter.COLUMN_SCALE);
                // Scale is read only from version 4 rows. Earlier rows draw at 1.0 even if the
                // column exists and holds a value.
                if (scaleIndex != -1 && objVersion >= 4)
                {
                    scale = cursor.getFloat(scaleIndex);
                }

                // The factory receives all styling up front. Origin and removal time are applied
                // next, before any endpoints are replayed.
                DrawingObject obj = factory.drawingObjectForMode(color, objectType, paintWidth, borderWidth, scale);
                obj.setOrigin(creationTime, originX, originY);
                obj.removeAt(removalTime);

                int clippingModeIndex = cursor.getColumnIndex(DrawingObjectListWriter.COLUMN_CLIP_MODE);
                int clippingLeftIndex = cursor.getColumnIndex(DrawingObjectListWriter.COLUMN_CLIP_RECT_LEFT);
                int clippingTopIndex = cursor.getColumnIndex(DrawingObjectListWriter.COLUMN_CLIP_RECT_TOP);
                int clippingRightIndex = cursor.getColumnIndex(DrawingObjectListWriter.COLUMN_CLIP_RECT_RIGHT);
                int clippingBottomIndex = cursor.getColumnIndex(DrawingObjectListWriter.COLUMN_CLIP_RECT_BOTTOM);
                // Clipping is restored only if all five clip columns exist. A table missing any of
                // them leaves clipping untouched.
                if (clippingModeIndex >= 0 && clippingLeftIndex >= 0 && clippingTopIndex >= 0 && clippingRightIndex >= 0 && clippingBottomIndex >= 0)
                {
                    int clippingMode = cursor.getInt(clippingModeIndex);
                    float clippingLeft = cursor.getFloat(clippingLeftIndex);
                    float clippingTop = cursor.getFloat(clippingTopIndex);
                    float clippingRight = cursor.getFloat(clippingRightIndex);
                    float clippingBottom = cursor.getFloat(clippingBottomIndex);

                    obj.setClippingMode(clippingMode);
                    // The writer stores -1 on all four sides for a null rect, so a row of -1, -1,
                    // -1, -1 sets the mode but no rect. Any other combination, even one with a
                    // single side of -1, becomes a RectF.
                    if (clippingLeft != -1.0f || clippingTop != -1.0f || clippingRight != -1.0f || clippingBottom != -1.0f)
                    {
                        obj.setClippingRect(new RectF(clippingLeft, clippingTop, clippingRight, clippingBottom));
                        XLog.x(DrawingObjectList.class, "Restoring Clipping Rect: %s", obj.getClippingRect().toString());
                    }
                }

                // Child rows are fetched per object: one endpoint query and one info query for
                // each object row.
                readEndPoints(database, obj, objectID);
                DrawingObjectInfo info = readDrawingObjectInfo(database, objectID);
                obj.setInfo(info);
                obj.setIsComplete(true);

                result.add(obj);

            } while(cursor.moveToNext());
        }

        // Only the outer cursor is closed here; the two helpers close their own cursors.
        cursor.close();

        XLog.x(DrawingObjectList.class, "Loaded %d drawing objects", result.size());

        return result;
    }
}
