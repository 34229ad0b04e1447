/*
 * Persists a DrawingObjectList into three SQLite tables: one row per object, one row per endpoint
 * and one row per info entry, linked by ObjectID. write creates any missing tables, then stores
 * each object in list order under the caller's track number. writeObject inserts the object row
 * first because the ID it returns keys the child rows. Each object is written inside its own
 * transaction. The table and column names here are shared with DrawingObjectListReader, so
 * renaming one changes what both sides expect.
 */
package com.evvalor.widget.drawingobject;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.RectF;

import com.evvalor.utilities.XLog;

import java.util.Iterator;
import java.util.Stack;

public class DrawingObjectListWriter
{
    static final String TABLE_DRAWING_OBJECTS        = "DrawingObjects";
    static final String TABLE_ENDPOINTS              = "EndPoints";
    static final String TABLE_DRAWING_OBJECT_INFO    = "DrawingObjectInfo";

    static final String COLUMN_OBJECT_ID             = "ObjectID";
    static final String COLUMN_OBJECT_TRACK          = "ObjectTrack";
    static final String COLUMN_OBJECT_VERSION        = "ObjectVersion";
    static final String COLUMN_OBJECT_TYPE           = "ObjectType";
    static final String COLUMN_COLOR                 = "Color";
    static final String COLUMN_CREATION              = "CreationTime";
    static final String COLUMN_REMOVAL               = "RemovalTime";
    static final String COLUMN_ORIGIN_X              = "OriginX";
    static final String COLUMN_ORIGIN_Y              = "OriginY";
    static final String COLUMN_TOUCH_COUNT           = "TouchCount";
    static final String COLUMN_TIMESTAMP             = "TimeStamp";
    static final String COLUMN_X                     = "X";
    static final String COLUMN_Y                     = "Y";
    static final String COLUMN_PAINT_W               = "PaintWidth";
    static final String COLUMN_BORDER_W              = "BorderWidth";
    static final String COLUMN_CLIP_MODE             = "clipMode";
    static final String COLUMN_CLIP_RECT_LEFT        = "clipLeft";
    static final String COLUMN_CLIP_RECT_TOP         = "clipTop";
    static final String COLUMN_CLIP_RECT_RIGHT       = "clipRight";
    static final String COLUMN_CLIP_RECT_BOTTOM      = "clipBottom";
    static final String COLUMN_INFO_KEY              = "InfoTitle";
    static final String COLUMN_INFO_VALUE            = "InfoValue";

    static final String COLUMN_SCALE                 = "scale";

    /**
     * This value is written into every new object row. The reader takes stored widths as-is only
     * at version 3 or higher and reads scale only at 4 or higher, so rows written now skip the
     * width shift and keep their scale.
     */
    static final int    CURRENT_VERSION              = 4;

    /**
     * This is the list that write iterates; the constructor keeps the given reference.
     */
    DrawingObjectList mObjects = null;

    public DrawingObjectListWriter(DrawingObjectList drawingObjects)
    {
        mObjects = drawingObjects;
    }

    private void createDrawingObjectsTable(SQLiteDatabase database)
    {
        XLog.x(this, "Creating Drawing Objects Table");
        // CREATE TABLE IF NOT EXISTS leaves an existing table as it is, so a table from an older
        // schema keeps its missing columns. The reader's column-presence checks handle those.
        database.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_DRAWING_OBJECTS + " ("
                + COLUMN_OBJECT_ID          + " INTEGER PRIMARY KEY AUTOINCREMENT," + COLUMN_OBJECT_TRACK
                + " INTEGER," + COLUMN_OBJECT_VERSION + " INTEGER," + COLUMN_OBJECT_TYPE  + " INTEGER,"
                + COLUMN_COLOR              + " INTEGER," + COLUMN_CREATION      + " INTEGER," + COLUMN_REMOVAL
                + " INTEGER," + COLUMN_ORIGIN_X            + " REAL," + COLUMN_ORIGIN_Y        + " REAL,"
                + COLUMN_PAINT_W            + " REAL," + COLUMN_BORDER_W          + " REAL,"
                + COLUMN_CLIP_MODE          + " INTEGER," + COLUMN_CLIP_RECT_LEFT + " REAL," + COLUMN_CLIP_RECT_TOP + " REAL,"
                + COLUMN_CLIP_RECT_RIGHT    + " REAL," + COLUMN_CLIP_RECT_BOTTOM + " REAL" + "," + COLUMN_SCALE   + " REAL"
                + ");");
    }

    private void createEndPointsTable(SQLiteDatabase database)
    {
        database.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_ENDPOINTS + " (" + COLUMN_OBJECT_ID
                + " INTEGER, " + COLUMN_TOUCH_COUNT + " INTEGER," + COLUMN_TIMESTAMP + " INTEGER," + COLUMN_X
                + " REAL," + COLUMN_Y + " REAL);");

    }

    private void createDrawingObjectInfoTable(SQLiteDatabase database)
    {
        XLog.x(this, "Creating Drawing Object Info Table");
        // The composite primary key allows one row per key for each object, so an object's info
        // cannot hold the same key twice.
        database.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_DRAWING_OBJECT_INFO + " (" + COLUMN_OBJECT_ID
                + " INTEGER," + COLUMN_INFO_KEY + " TEXT," + COLUMN_INFO_VALUE + " TEXT," + "PRIMARY KEY ("
                + COLUMN_OBJECT_ID + ", " + COLUMN_INFO_KEY + "));");
    }

    protected void writeObject(SQLiteDatabase db, DrawingObject ob, int trackIndex)
    {
        XLog.x(this, "Writing drawing object: %s", ob.getName());
        // Uses one transaction per object: the object row, its endpoints and its info commit
        // together once setTransactionSuccessful is reached.
        db.beginTransaction();

        ContentValues values = new ContentValues();
        values.put(COLUMN_OBJECT_TRACK, trackIndex);
        values.put(COLUMN_OBJECT_VERSION, CURRENT_VERSION);
        values.put(COLUMN_OBJECT_TYPE, ob.getMode());
        values.put(COLUMN_COLOR, ob.getColor());
        values.put(COLUMN_CREATION, ob.getStartTime());
        values.put(COLUMN_REMOVAL, ob.getRemoveTime());
        values.put(COLUMN_ORIGIN_X, (double) ob.getOriginX());
        values.put(COLUMN_ORIGIN_Y, (double) ob.getOriginY());
        values.put(COLUMN_PAINT_W, ob.getPaintWidth());
        values.put(COLUMN_BORDER_W, ob.getBorderWidth());
        values.put(COLUMN_CLIP_MODE, ob.getClippingMode());
        RectF clipRect = ob.getClippingRect();
        // A null clip rect is saved as -1 on every side, and the reader treats that all -1 pattern
        // as no rect.
        if (clipRect == null)
        {
            values.put(COLUMN_CLIP_RECT_LEFT, -1);
            values.put(COLUMN_CLIP_RECT_TOP, -1);
            values.put(COLUMN_CLIP_RECT_RIGHT, -1);
            values.put(COLUMN_CLIP_RECT_BOTTOM, -1);
        }
        else
        {
            XLog.x(this, "Saving Clipping Rect: %s", clipRect.toString());
            values.put(COLUMN_CLIP_RECT_LEFT, clipRect.left);
            values.put(COLUMN_CLIP_RECT_TOP, clipRect.top);
            values.put(COLUMN_CLIP_RECT_RIGHT, clipRect.right);
            values.put(COLUMN_CLIP_RECT_BOTTOM, clipRect.bottom);
        }
        
        values.put(COLUMN_SCALE, ob.getScale());

        // insert returns the new row's ID, or -1 on error. The child rows below store this value
        // as their ObjectID.
        long objectID = db.insert(TABLE_DRAWING_OBJECTS, null, values);

        // The index into getEndPointStacks becomes TouchCount, so the reader hands each point back
        // with the same stack index. For example, points in the third stack are saved with
        // TouchCount 2.
        for (int x = 0; x < ob.getEndPointStacks().size(); x++)
        {
            Stack<DrawingObject.TimeStampPoint> tsStack = ob.getEndPointStacks().get(x);

            for (Iterator<DrawingObject.TimeStampPoint> iter = tsStack.iterator(); iter.hasNext();)
            {
                DrawingObject.TimeStampPoint ts = iter.next();

                ContentValues tsValues = new ContentValues();
                tsValues.put(COLUMN_OBJECT_ID, objectID);
                tsValues.put(COLUMN_TOUCH_COUNT, x);
                tsValues.put(COLUMN_TIMESTAMP, ts.timeStamp);
                tsValues.put(COLUMN_X, (double) ts.x);
                tsValues.put(COLUMN_Y, (double) ts.y);

                db.insert(TABLE_ENDPOINTS, null, tsValues);
            }
        }

        DrawingObjectInfo info = ob.getInfo();
        ContentValues infoValues = new ContentValues();
        // One ContentValues is reused for every info row. Each put overwrites the previous value
        // for that column, so every insert carries only the current entry.
        for(String key : info.stringPropertyNames())
        {
            infoValues.put(COLUMN_OBJECT_ID, objectID);
            infoValues.put(COLUMN_INFO_KEY, key);
            infoValues.put(COLUMN_INFO_VALUE, info.getProperty(key));
            db.insert(TABLE_DRAWING_OBJECT_INFO, null, infoValues);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Rows are appended and existing rows are never deleted. Writing the same list twice to a
     * track therefore stores each object twice, under new IDs.
     */
    public void write(SQLiteDatabase db, int track)
    {
        XLog.x(this, "Writing %d drawing objects to track: %d [%s]", mObjects.size(), track, db.getPath());

        createDrawingObjectsTable(db);
        createEndPointsTable(db);
        createDrawingObjectInfoTable(db);

        for (DrawingObject ob : mObjects)
        {
            writeObject(db, ob, track);
        }
    }
}
