/*
 * Feeds synthetic MotionEvents into a TouchView that setUp wires to a DrawingTouchInterpreter, an
 * AnnotationsController and a DrawingView, so each gesture becomes a drawing object the controller
 * holds and the view renders into an off-screen bitmap. The tests cover every drawing tool, the
 * laser pointer's object that is not counted as visible, selection rectangles replacing one
 * another and coming back on undo or cancel, drawing after detach and resize, and a round trip
 * through an in-memory SQLite database, including a row stored in an older version.
 */
package com.evvalor.android.drawlib.drawingobject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.evvalor.android.drawlib.touch.DrawingTouchInterpreter;
import com.evvalor.android.drawlib.touch.TouchView;
import com.evvalor.android.drawlib.view.DrawingView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Drawing through the touch path as the annotation screen wires it (TouchView ->
 * DrawingTouchInterpreter -> AnnotationsController -> DrawingView), and drawings stored and loaded
 * by DrawingObjectListWriter/Reader.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DrawingTest {
    private Application mContext;
    private DrawingObjectFactory mFactory;
    private AnnotationsController mController;
    private TouchView mTouchView;
    private DrawingView mDrawingView;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mTouchView = new TouchView(mContext);
        // Both views get a 200 by 100 layout, which is the size stored coordinates are fractions
        // of.
        mTouchView.layout(0, 0, 200, 100);
        mDrawingView = new DrawingView(mContext, null);
        mDrawingView.layout(0, 0, 200, 100);

        mFactory = new DrawingObjectFactory(mContext, 640, 480);
        mController = new AnnotationsController(mContext, mFactory);
        // The controller both notifies the drawing view of changes and serves as its data source.
        mController.addListener(mDrawingView);
        mDrawingView.setDataSource(mController);
        mDrawingView.setEnableCache(false);

        // The interpreter reads objects from the controller and reports strokes back to it,
        // closing the loop from touch to stored object.
        DrawingTouchInterpreter interpreter = new DrawingTouchInterpreter(mTouchView, 0);
        mTouchView.addInterpretor(interpreter);
        interpreter.setDataSource(mController);
        interpreter.addDrawingListener(mController);
    }

    /**
     * Sends one gesture from x,y pairs: the first pair is ACTION_DOWN, the last ACTION_UP and any
     * between ACTION_MOVE, with event times offset by the array index; for 8 values that is DOWN,
     * MOVE, MOVE, UP. Tests repeat the last point so the UP lands where the last MOVE left off.
     * Mode and color are set on the factory first so the new object takes them.
     */
    private void stroke(int mode, int color, float... xy) {
        mFactory.setDrawingMode(mode);
        mFactory.setColor(color);
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, down + i, action, xy[i], xy[i + 1], 0);
            mTouchView.onTouchEvent(event);
            event.recycle();
        }
    }

    /**
     * Draws the view onto a fresh 200 by 100 ARGB bitmap matching the layout; the tests only
     * require that drawing does not throw.
     */
    private void render() {
        mDrawingView.draw(new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void everyToolDrawsWithItsResources() {
        int[] modes = { DrawingObjectFactory.DRAWING_MODE_CIRCLE, DrawingObjectFactory.DRAWING_MODE_ARROW,
                DrawingObjectFactory.DRAWING_MODE_RECTANGLE, DrawingObjectFactory.DRAWING_MODE_SCRIBBLE_ARROW,
                DrawingObjectFactory.DRAWING_MODE_TEXT, DrawingObjectFactory.DRAWING_MODE_ANGLE,
                DrawingObjectFactory.DRAWING_MODE_BOUNDED_TEXT, DrawingObjectFactory.DRAWING_MODE_SPEECH_BUBBLE,
                DrawingObjectFactory.DRAWING_MODE_FILLED_CIRCLE, DrawingObjectFactory.DRAWING_MODE_FILLED_RECTANGLE };
        // Each tool draws one shape from (40,20) to (120,80); the newest object must report the
        // chosen mode and draw without error, text tools first getting a two-line string.
        for (int mode : modes) {
            stroke(mode, Color.GREEN, 40, 20, 80, 40, 120, 80, 120, 80);
            DrawingObject drawn = mController.getCurrentDrawingObject();
            assertEquals(mode, drawn.getMode());
            if (drawn instanceof Text) {
                ((Text) drawn).setText("A\nB");
            }
            render();
        }
        // Each of the ten tools left one visible object.
        assertEquals(modes.length, mController.getVisibleObjectCount());

        // The laser pointer shows only while the finger is down.
        stroke(DrawingObjectFactory.DRAWING_MODE_LASER_POINTER, Color.RED, 50, 50, 60, 60, 60, 60);
        // After its UP the laser pointer is still the current object but is not counted as
        // visible, and drawing it directly must still work.
        DrawingObject laser = mController.getCurrentDrawingObject();
        assertTrue(laser instanceof LaserPointer);
        laser.drawScaled(new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)), null, 200, 100, -1L);
        assertEquals(modes.length, mController.getVisibleObjectCount());
    }

    @Test
    public void selectionRectangleKeepsOneInstanceAndUndoBringsBackThePrevious() {
        // A second selection rectangle removes the first, leaving one; its rect for a 200 by 100
        // view is the new drag's corners in pixels, (100,50) to (200,100).
        stroke(DrawingObjectFactory.DRAWING_MODE_SELECTION_RECT, Color.WHITE, 0, 0, 100, 50, 100, 50);
        DrawingObject first = mController.getCurrentDrawingObject();
        stroke(DrawingObjectFactory.DRAWING_MODE_SELECTION_RECT, Color.WHITE, 100, 50, 200, 100, 200, 100);
        assertTrue(first.isRemoved());
        assertEquals(new RectF(100, 50, 200, 100),
                ((SelectionRectangle) mController.getCurrentDrawingObject()).getSelectionRect(200, 100));

        // Undo restores the first rectangle and makes it the next object to undo.
        mController.undo();
        assertFalse(first.isRemoved());
        assertSame(first, mController.getNextUndoObject());
    }

    @Test
    public void aCancelledSelectionRectangleBringsBackThePrevious() {
        stroke(DrawingObjectFactory.DRAWING_MODE_SELECTION_RECT, Color.WHITE, 0, 0, 100, 50, 100, 50);
        DrawingObject first = mController.getCurrentDrawingObject();
        // DOWN, MOVE and CANCEL at (150,80) start a new selection and abandon it; the first
        // rectangle must stay current and not removed.
        long down = SystemClock.uptimeMillis();
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_CANCEL }) {
            MotionEvent event = MotionEvent.obtain(down, down, action, 150, 80, 0);
            mTouchView.onTouchEvent(event);
            event.recycle();
        }
        assertSame(first, mController.getCurrentDrawingObject());
        assertFalse(first.isRemoved());
    }

    @Test
    public void aDetachedViewIsResizedAndDrawsAgain() {
        // A rectangle is drawn, then the view is detached and laid out at half size, 100 by 50;
        // rendering must cope with the new size, though render still uses a 200 by 100 bitmap.
        stroke(DrawingObjectFactory.DRAWING_MODE_RECTANGLE, Color.BLUE, 40, 20, 160, 80, 160, 80);
        mDrawingView.onDetachedFromWindow();
        mDrawingView.layout(0, 0, 100, 50);
        render();
    }

    @Test
    public void drawingIsWrittenAndReadBack() {
        // Three objects: a scribble, a filled rectangle with a fractional clipping rect and clip
        // mode ALL, and a bounded text that undo then marks removed, so the stored list must keep
        // removed objects too.
        stroke(DrawingObjectFactory.DRAWING_MODE_SCRIBBLE, Color.RED, 20, 10, 60, 30, 100, 50, 100, 50);
        stroke(DrawingObjectFactory.DRAWING_MODE_FILLED_RECTANGLE, Color.BLUE, 40, 20, 160, 80, 160, 80);
        DrawingObject rectangle = mController.getCurrentDrawingObject();
        rectangle.setClippingRect(new RectF(0.1f, 0.2f, 0.9f, 0.8f));
        rectangle.setClippingMode(DrawingObject.CLIP_MODE_ALL);
        stroke(DrawingObjectFactory.DRAWING_MODE_BOUNDED_TEXT, Color.BLACK, 0, 0, 100, 100, 100, 100);
        ((BoundedText) mController.getCurrentDrawingObject()).setText("label");
        mController.undo();

        // create(null) gives an in-memory database; objects are written under id 3, and reading id
        // 4 must return an empty list.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        new DrawingObjectListWriter(mController.getDrawingObjects()).write(db, 3);
        DrawingObjectList read = DrawingObjectListReader.readDrawingObjects(db, 3, mFactory);
        assertTrue(DrawingObjectListReader.readDrawingObjects(db, 4, mFactory).isEmpty());
        // An older row with the border width column alone: that width is moved to version 3's scale.
        // (Read with the other query, which is prepared after the change to the table.)
        db.execSQL("ALTER TABLE " + DrawingObjectListWriter.TABLE_DRAWING_OBJECTS + " DROP COLUMN " + DrawingObjectListWriter.COLUMN_PAINT_W);
        // With version 2 and border width 1, the expected width is 1 plus BORDER_WIDTH_V3 minus
        // BORDER_WIDTH_V2, the old width shifted by the gap between the two scales; index 1 is the
        // filled rectangle.
        db.execSQL("UPDATE " + DrawingObjectListWriter.TABLE_DRAWING_OBJECTS + " SET " + DrawingObjectListWriter.COLUMN_OBJECT_VERSION
                + " = 2, " + DrawingObjectListWriter.COLUMN_BORDER_W + " = 1");
        assertEquals(DrawingObjectListReader.BORDER_WIDTH_V3 - DrawingObjectListReader.BORDER_WIDTH_V2 + 1,
                DrawingObjectListReader.readDrawingObjects(db, mFactory).get(1).getBorderWidth(), 1e-6);
        db.close();

        // All three objects come back in the order written.
        assertEquals(3, read.size());
        DrawingObject scribble = read.get(0);
        assertTrue(scribble instanceof Scribble);
        assertEquals(Color.RED, scribble.getColor());
        // Coordinates return as fractions of the 200 by 100 view: 20/200 = 0.1, 100/200 = 0.5 and
        // 50/100 = 0.5.
        assertEquals(0.1, scribble.getOriginX(), 1e-6);
        assertEquals(0.5, scribble.getEndX(), 1e-6);
        assertEquals(0.5, scribble.getEndY(), 1e-6);
        assertFalse(scribble.isRemoved());

        DrawingObject filled = read.get(1);
        // The exact class must return, not a plain rectangle type, with paint width, clipping rect
        // and mode intact, and end x 160/200 = 0.8.
        assertEquals(FilledRectangle.class, filled.getClass());
        assertEquals(Color.BLUE, filled.getColor());
        assertEquals(rectangle.getPaintWidth(), filled.getPaintWidth(), 1e-6);
        assertEquals(new RectF(0.1f, 0.2f, 0.9f, 0.8f), filled.getClippingRect());
        assertEquals(DrawingObject.CLIP_MODE_ALL, filled.getClippingMode());
        assertEquals(0.8, filled.getEndX(), 1e-6);

        DrawingObject text = read.get(2);
        assertTrue(text instanceof BoundedText);
        // The undone text stays in storage marked removed, its string kept in the info property.
        assertTrue(text.isRemoved());
        assertEquals("label", text.getInfo().getProperty("DrawingObjectInfoText"));

        // Loaded into the controller, the read list shows only the two objects not removed, and it
        // must still render.
        mController.setDrawingObjects(read);
        assertEquals(2, mController.getVisibleObjectCount());
        render();
    }
}
