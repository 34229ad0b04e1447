/*
 * Saves a DrawingObjectList into three SQLite tables: one row per object, endpoint rows keyed by
 * the object's generated id, and key/value info rows. write creates any missing tables first and
 * then writes each object under the given track id, each in its own transaction. The column names
 * and CURRENT_VERSION are package-visible so DrawingObjectListReader queries the same schema and
 * can tell rows of older formats apart.
 */
package com.evvalor.android.drawlib.drawingobject;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.RectF;

import com.evvalor.utilities.XLog;

import java.util.Stack;

public class DrawingObjectListWriter
{
    /**
     * Held by reference and iterated only when write runs, so changes made to the list before then
     * are what gets written.
     */
    private final DrawingObjectList mObjects;

    static final String TABLE_DRAWING_OBJECTS = "DrawingObjects";
    static final String COLUMN_OBJECT_ID = "ObjectID";
    static final String COLUMN_OBJECT_TRACK = "ObjectTrack";
    static final String COLUMN_OBJECT_VERSION = "ObjectVersion";
    static final String COLUMN_OBJECT_TYPE = "ObjectType";
    static final String COLUMN_COLOR = "Color";
    static final String COLUMN_CREATION = "CreationTime";
    static final String COLUMN_REMOVAL = "RemovalTime";
    static final String COLUMN_ORIGIN_X = "OriginX";
    static final String COLUMN_ORIGIN_Y = "OriginY";
    static final String COLUMN_PAINT_W = "PaintWidth";
    static final String COLUMN_BORDER_W = "BorderWidth";
    static final String COLUMN_CLIP_MODE = "clipMode";
    static final String COLUMN_CLIP_RECT_LEFT = "clipLeft";
    static final String COLUMN_CLIP_RECT_TOP = "clipTop";
    static final String COLUMN_CLIP_RECT_RIGHT = "clipRight";
    static final String COLUMN_CLIP_RECT_BOTTOM = "clipBottom";
    static final String COLUMN_SCALE = "scale";

    static final String TABLE_DRAWING_OBJECT_INFO = "DrawingObjectInfo";

    static final String COLUMN_INFO_KEY = "InfoTitle";
    static final String COLUMN_INFO_VALUE = "InfoValue";

    /**
     * Stamped on every new object row; the reader treats version 3 and later as storing raw widths
     * and version 4 and later as storing scale.
     */
    static final int CURRENT_VERSION = 5;

    /**
     * One row per recorded point; TouchCount holds the index of the point's stack in
     * getEndPointStacks.
     */
    static final String TABLE_ENDPOINTS = "EndPoints";
    static final String COLUMN_TOUCH_COUNT = "TouchCount";
    static final String COLUMN_TIMESTAMP = "TimeStamp";
    static final String COLUMN_X = "X";
    static final String COLUMN_Y = "Y";

    public DrawingObjectListWriter(DrawingObjectList objList)
    {
        mObjects = objList;
    }

    private void createDrawingObjectsTable(SQLiteDatabase db)
    {
        XLog.x(this, "Creating Drawing Objects Table");
        // IF NOT EXISTS lets write run again on the same database; an existing table keeps its
        // columns and rows.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_DRAWING_OBJECTS + " ("
                + COLUMN_OBJECT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + COLUMN_OBJECT_TRACK + " INTEGER,"
                + COLUMN_OBJECT_VERSION + " INTEGER,"
                + COLUMN_OBJECT_TYPE + " INTEGER,"
                + COLUMN_COLOR + " INTEGER,"
                + COLUMN_CREATION + " INTEGER,"
                + COLUMN_REMOVAL + " INTEGER,"
                + COLUMN_ORIGIN_X + " REAL,"
                + COLUMN_ORIGIN_Y + " REAL,"
                + COLUMN_PAINT_W + " REAL,"
                + COLUMN_BORDER_W + " REAL,"
                + COLUMN_CLIP_MODE + " INTEGER,"
                + COLUMN_CLIP_RECT_LEFT + " REAL,"
                + COLUMN_CLIP_RECT_TOP + " REAL,"
                + COLUMN_CLIP_RECT_RIGHT + " REAL,"
                + COLUMN_CLIP_RECT_BOTTOM + " REAL,"
                + COLUMN_SCALE + " REAL"
                + ");");
    }

    private void createEndPointsTable(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_ENDPOINTS + " ("
                + COLUMN_OBJECT_ID + " INTEGER, "
                + COLUMN_TOUCH_COUNT + " INTEGER,"
                + COLUMN_TIMESTAMP + " INTEGER,"
                + COLUMN_X + " REAL,"
                + COLUMN_Y + " REAL"
                + ");");
    }

    private void createDrawingObjectInfoTable(SQLiteDatabase db)
    {
        XLog.x(this, "Creating Drawing Object Info Table");
        // The composite key allows one value per info key per object; inserting a duplicate pair
        // makes SQLiteDatabase.insert return -1 instead of replacing the value.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_DRAWING_OBJECT_INFO + " ("
                + COLUMN_OBJECT_ID + " INTEGER,"
                + COLUMN_INFO_KEY + " TEXT,"
                + COLUMN_INFO_VALUE + " TEXT,"
                + "PRIMARY KEY (" + COLUMN_OBJECT_ID + ", " + COLUMN_INFO_KEY
                + ")"
                + ");");
    }

    /**
     * Writes a drawing object together with its end points and info in a
     * single transaction.
     * 
     * @param db
     * @param obj
     * @param trackId
     */
    protected void writeObject(SQLiteDatabase db,
                               DrawingObject obj,
                               int trackId)
    {
        XLog.x(this, "Writing drawing object: %s", obj.getName());
        // The object row, its endpoints and its info commit together at setTransactionSuccessful
        // followed by endTransaction.
        db.beginTransaction();
        ContentValues vals = new ContentValues();
        vals.put(COLUMN_OBJECT_TRACK, trackId);
        vals.put(COLUMN_OBJECT_VERSION, CURRENT_VERSION);
        vals.put(COLUMN_OBJECT_TYPE, obj.getMode());
        vals.put(COLUMN_COLOR, obj.getColor());
        vals.put(COLUMN_CREATION, obj.getStartTime());
        vals.put(COLUMN_REMOVAL, obj.getRemoveTime());
        vals.put(COLUMN_ORIGIN_X, (double) obj.getOriginX());
        vals.put(COLUMN_ORIGIN_Y, (double) obj.getOriginY());
        vals.put(COLUMN_PAINT_W, obj.getPaintWidth());
        vals.put(COLUMN_BORDER_W, obj.getBorderWidth());
        vals.put(COLUMN_CLIP_MODE, obj.getClippingMode());

        RectF clipRect = obj.getClippingRect();

        // A missing clip rectangle is stored as four -1 values, the marker the reader checks for.
        if (clipRect == null)
        {
            vals.put(COLUMN_CLIP_RECT_LEFT, -1);
            vals.put(COLUMN_CLIP_RECT_TOP, -1);
            vals.put(COLUMN_CLIP_RECT_RIGHT, -1);
            vals.put(COLUMN_CLIP_RECT_BOTTOM, -1);
        }
        else
        {
            XLog.x(this,
                   "Saving Clipping Rect: %s",
                   clipRect.toString());

            vals.put(COLUMN_CLIP_RECT_LEFT, clipRect.left);
            vals.put(COLUMN_CLIP_RECT_TOP, clipRect.top);
            vals.put(COLUMN_CLIP_RECT_RIGHT, clipRect.right);
            vals.put(COLUMN_CLIP_RECT_BOTTOM, clipRect.bottom);
        }

        vals.put(COLUMN_SCALE, obj.getScale());

        // The returned AUTOINCREMENT row id links the endpoint and info rows to this object;
        // insert returns -1 on failure.
        long objectId = db.insert(TABLE_DRAWING_OBJECTS, null, vals);

        // E.g. two stacks holding 3 and 2 points produce 5 rows with TouchCount 0, 0, 0, 1, 1.
        for (int ii = 0; ii < obj.getEndPointStacks().size(); ++ii)
        {
            Stack<TimeStampPoint> eps = obj.getEndPointStacks().get(ii);
            for (TimeStampPoint tsp : eps)
            {
                ContentValues endPointValues = new ContentValues();
                endPointValues.put(COLUMN_OBJECT_ID, objectId);
                endPointValues.put(COLUMN_TOUCH_COUNT, ii);
                endPointValues.put(COLUMN_TIMESTAMP, (long) tsp.timeStamp);
                endPointValues.put(COLUMN_X, (double) tsp.x);
                endPointValues.put(COLUMN_Y, (double) tsp.y);
                db.insert(TABLE_ENDPOINTS, null, endPointValues);
            }
        }

        DrawingObjectInfo info = obj.getInfo();
        // One ContentValues is reused because every pass overwrites the same three keys before
        // inserting.
        ContentValues infoValues = new ContentValues();
        for (String key : info.stringPropertyNames())
        {
            infoValues.put(COLUMN_OBJECT_ID, objectId);
            infoValues.put(COLUMN_INFO_KEY, key);
            infoValues.put(COLUMN_INFO_VALUE, info.getProperty(key));
            db.insert(TABLE_DRAWING_OBJECT_INFO, null, infoValues);
        }

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public void write(SQLiteDatabase db, int trackId)
    {
        XLog.x(this,
               "Writing %d drawing objects to track: %d [%s]",
               mObjects.size(),
               trackId,
               db.getPath());

        // Tables are created before any insert, since writeObject assumes all three exist.
        createDrawingObjectsTable(db);
        createEndPointsTable(db);
        createDrawingObjectInfoTable(db);

        for (DrawingObject obj : mObjects)
        {
            writeObject(db, obj, trackId);
        }
    }
}
