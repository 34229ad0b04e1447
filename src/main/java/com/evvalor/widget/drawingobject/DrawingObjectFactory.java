package com.evvalor.widget.drawingobject;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.SparseArray;

import com.evvalor.widget.R;

import java.util.ArrayList;

/**
 * Factory for creating Drawing Objects
 *
 *
 */
public class DrawingObjectFactory {
    /*
     * Drawing tool modes
     */
    public static final int DRAWING_MODE_SCRIBBLE = 0;
    public static final int DRAWING_MODE_CIRCLE = 1;
    public static final int DRAWING_MODE_LINE = 2;
    public static final int DRAWING_MODE_ARROW = 3;
    public static final int DRAWING_MODE_RECTANGLE = 4;
    public static final int DRAWING_MODE_SCRIBBLE_ARROW = 5;
    public static final int DRAWING_MODE_PAN = 6;
    public static final int DRAWING_MODE_TEXT = 7;
    public static final int DRAWING_MODE_ANGLE = 8;
    /**
     * Used for calculating selection boundary rectangles
     */
    public static final int DRAWING_MODE_SELECTION_RECT = 10;
    /**
     * Mode values are not contiguous. Laser pointer, selection, bounded text and speech bubble use
     * 9 to 12, while timer and spotlight use 1000 and 1001.
     */
    public static final int DRAWING_MODE_TIMER = 1000;
    public static final int DRAWING_MODE_LASER_POINTER = 9;
    public static final int DRAWING_MODE_BOUNDED_TEXT = 11;
    public static final int DRAWING_MODE_SPEECH_BUBBLE = 12;
    /**
     * Only the shape tools; text, angle, laser pointer and the other modes are not listed.
     */
    public static final Integer[] ALL_TOOL_MODES = {
            DRAWING_MODE_ARROW,
            DRAWING_MODE_CIRCLE,
            DRAWING_MODE_LINE,
            DRAWING_MODE_RECTANGLE,
            DRAWING_MODE_SCRIBBLE,
            DRAWING_MODE_SCRIBBLE_ARROW
    };
    /**
     * Static, so all factories share these paints, and every new factory replaces them through
     * generatePaints().
     */
    static Paint mPaintStroke;
    static Paint mPaintFill;
    static Paint mPaintFillAndStroke;
    static Paint mPaintBorder;
    /**
     * Constant representing the spotlight tool.
     */
    public static final int DRAWING_MODE_SPOTLIGHT = 1001;
    /**
     * This is the Android <code>Context</code> that the DrawingObjects use.
     */
    private Context mContext;
    private int mExportWidth;
    private int mExportHeight;
    /**
     * Association of Dynamic DrawingObject Factories used to create a specific instance of a DrawingObject (subclass) on
     * request.
     * <p/>
     * The DrawingObjectFactory will iterate over this List in LIFO order asking each DrawingObjectFactory to attempt to
     * create a specific instance of a DrawingObject (subclass) on request.
     * <p/>
     * The subclass of DrawingObject that will be returned is indexed by an numeric toolMode which is defined for each
     * "tool". See the static Integer constants defined at the top of this class for currently defined
     * DrawingObject tools.
     */
    private ArrayList<DynamicDrawingObjectFactory> mDynamicObjectFactories = new ArrayList<DynamicDrawingObjectFactory>();
    /**
     * Association of static DrawingObjects (subclass) indexed by an numeric toolMode which is defined for each "tool".
     * See the static Integer constants defined at the top of this class for currently defined
     * DrawingObject tools.
     */
    private SparseArray<Class<? extends DrawingObject>> mDrawingObjectClasses = new SparseArray<Class<? extends DrawingObject>>();

    ToolConfig mConfig;		

    /**
     * Default Constructor.
     *
     * @param context Activity context.
     */
    public DrawingObjectFactory( Context context, int exportWidth, int exportHeight ) {
        mContext = context;
        mExportWidth = exportWidth;
        mExportHeight = exportHeight;
        // The shared paints must exist before drawingObjectForMode copies them.
        generatePaints( mContext );

        // Most modes are keyed by resource integers and the last three by constants. put()
        // replaces an existing key, so a resource value of 10, 11 or 12 would be overwritten by
        // the later entries.
        mDrawingObjectClasses.put( context.getResources().getInteger(R.integer.scribble), Scribble.class );
        mDrawingObjectClasses.put(context.getResources().getInteger(R.integer.circle), Circle.class);
        mDrawingObjectClasses.put(context.getResources().getInteger(R.integer.line), Line.class);
        mDrawingObjectClasses.put(context.getResources().getInteger(R.integer.arrow), Arrow.class);
        mDrawingObjectClasses.put(context.getResources().getInteger(R.integer.rectangle), Rectangle.class);
        mDrawingObjectClasses.put(context.getResources().getInteger(R.integer.scribble_arrow), ScribbleArrow.class);
        mDrawingObjectClasses.put(context.getResources().getInteger(R.integer.text), Text.class);
        mDrawingObjectClasses.put(context.getResources().getInteger(R.integer.angle), Angle.class);
        mDrawingObjectClasses.put(context.getResources().getInteger(R.integer.laser_pointer), LaserPointer.class);
        mDrawingObjectClasses.put(DRAWING_MODE_SELECTION_RECT, SelectionRectangle.class);
        mDrawingObjectClasses.put(DRAWING_MODE_BOUNDED_TEXT, BoundedText.class);
        mDrawingObjectClasses.put(DRAWING_MODE_SPEECH_BUBBLE, SpeechBubble.class);
    }

    void generatePaints( Context context ) {
        mPaintStroke = new Paint();
        mPaintStroke.setDither( true );
        mPaintStroke.setAntiAlias( true );
        mPaintStroke.setStyle( Paint.Style.STROKE );
        mPaintStroke.setStrokeJoin( Paint.Join.ROUND );
        mPaintStroke.setStrokeCap( Paint.Cap.ROUND );


        // Copies the stroke paint's dither, anti-alias, join and cap, changing only the style.
        mPaintFill = new Paint(mPaintStroke);
        mPaintFill.setStyle( Paint.Style.FILL );


        mPaintFillAndStroke = new Paint(mPaintStroke);
        mPaintFillAndStroke.setStyle( Paint.Style.FILL_AND_STROKE );


        // Built separately from the stroke paint; its color is always black.
        mPaintBorder = new Paint();
        mPaintBorder.setDither( true );
        mPaintBorder.setAntiAlias( true );
        mPaintBorder.setColor( Color.BLACK );
        mPaintBorder.setStyle( Paint.Style.STROKE );
        mPaintBorder.setStrokeJoin( Paint.Join.ROUND );
        mPaintBorder.setStrokeCap( Paint.Cap.ROUND );
    }

    Paint paintForMode( int mode ) {
        Paint toolPaint = null;
        // Compares against the DRAWING_MODE constants; any other mode value gets the stroke paint.
        if( mode == DrawingObjectFactory.DRAWING_MODE_ARROW || mode == DrawingObjectFactory.DRAWING_MODE_SCRIBBLE_ARROW ) {
            // if creating an arrow, use FillAndStroke so that the head is filled in
            toolPaint = mPaintFillAndStroke;
        }
        else if( mode == DrawingObjectFactory.DRAWING_MODE_TEXT) {
            // if creating text, use Fill so that the text is filled in
            toolPaint = mPaintFill;
        }
        else {
            toolPaint = mPaintStroke;
        }

        return toolPaint;
    }

    public static float[] paintWidthsForScale(float scale) {
        // Widths shrink as scale grows: a scale of 2 gives half of each V3 width.
        float[] ret = {DrawingObjectListReader.PAINT_WIDTH_V3 / scale, DrawingObjectListReader.BORDER_WIDTH_V3 / scale };
        return ret;
    }

    public DrawingObject drawingObjectForCurrentConfig(float paintWidth, float borderWidth, float scale) {

        // Needs a config from setConfig() or setConfigId(); with mConfig null this throws
        // NullPointerException.
        DrawingObject drawingObject = this.drawingObjectForMode(
                mConfig.getColor(), mConfig.getDrawingMode(), paintWidth, borderWidth, scale);

        return drawingObject;
    }

    /**
     * This is a method that must be called with a custom Factory to create unique DrawingObjects.  The custom Factory
     * is added to a List of Factories and will be called in a LIFO order when a new DrawingObject is being created in
     * the method <code>drawingObjectForMode</code>. The Factory's <code>create</code> method passing in the same
     * parameters.
     * <p/>
     * The Factory <b>must</b> be unregistered at some point in the future by the registering Activity.  An excellent
     * place to unregister is in an Activity lifecycle method such as <code>onPause</code>
     * <p/>
     *
     * @param factory custom factory that can create new DrawingObjects when called.
     */
    public void registerObjectFactory(DynamicDrawingObjectFactory factory) {
        // Inserting at the front makes the most recently registered factory the first one asked.
        mDynamicObjectFactories.add(0, factory);
    }

    /**
     * This a method that should by called at same point by the activities that added a Custom Factory to clean-up the
     * List of Factories.  Use this to unregister a previously added DynamicDrawingObjectFactory.
     * <p/>
     *
     * @param factory custom factory previously registered using <code>registerObjectFactory</code>.
     */
    public void unregisterObjectFactory(DynamicDrawingObjectFactory factory) {
        // ArrayList.remove(Object) removes only the first matching entry, so a factory registered
        // twice needs two calls.
        mDynamicObjectFactories.remove(factory);
    }

    /**
     * This is a method that is used to create a drawing object for the outside world. It will create a DrawingObject
     * based on the tool mode passed in. A toolMode value must be passed in which specifies which object to use when
     * creating the DrawingObject.
     *
     * @param color The color of the DrawingObject in Android color space.
     * @param mode  The tool mode to create a particular DrawingObject by.
     * @return The DrawingObject that was created specific to the mode passed in.
     */
    public DrawingObject drawingObjectForMode(int color, int mode, float paintWidth, float borderWidth, float scale) {

        DrawingObject currentDrawingObject = null;
        Paint paint = paintForMode(mode);
        // Each object gets its own copies of the shared paints, so its color and width can change
        // without touching other objects or the statics.
        Paint toolPaint = getToolSpecificPaint(paint, color, paintWidth);
        // The border is always black, whatever color is requested.
        Paint borderPaint = getToolSpecificPaint(mPaintBorder, Color.BLACK, borderWidth);

        // Have each Factory in LIFO order attempt to create an instance of a DrawingObject.  After completing an iteration, stop
        // if an instance of a DrawingObject has been created.
        for (DynamicDrawingObjectFactory factory : mDynamicObjectFactories) {
            // The first non-null result wins; later factories and the class registry are not
            // consulted.
            if ((currentDrawingObject = factory.create(mContext, mode)) != null) {
                break;
            }
        }

        // If a custom factory was not added or it failed to create an instance of a DrawingObject based on the mode, create one based on
        // the list of DrawingObjects indexed by an numeric toolMode
        if (currentDrawingObject == null) {

            Class<? extends DrawingObject> klass = mDrawingObjectClasses.get(mode);
            if (klass != null) {
                try {
                    // Needs an accessible no-argument constructor. On failure the stack trace is
                    // printed and null is returned, as for an unknown mode.
                    currentDrawingObject = klass.newInstance();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }

        if (currentDrawingObject != null) {
            // Objects from dynamic factories are initialized here too, with this factory's context
            // and export size.
            currentDrawingObject.initialize(mContext, toolPaint, borderPaint, scale);
            currentDrawingObject.setExportSize(mExportWidth, mExportHeight);
        }

        return currentDrawingObject;
    }

    private Paint getToolSpecificPaint(Paint paint, int color, float scaledPaintWidth) {
        Paint clonePaint = new Paint(paint);
        clonePaint.setColor(color);
        clonePaint.setStrokeWidth(scaledPaintWidth);
        return clonePaint;
    }

    long mConfigId;	
    
    public long getConfigId() {
        return mConfigId;
    }
    public void setConfigId(long configId) {
        mConfigId = configId;
        // Replaces the current config with the one the manager returns for this id.
        setConfig(ToolConfigManager.get(mContext).getToolConfig(mConfigId));
    }
	public ToolConfig getConfig()
	{
		return mConfig;
	}
	public void setConfig(ToolConfig newConfig)
	{
		mConfig = newConfig;
	}
}
