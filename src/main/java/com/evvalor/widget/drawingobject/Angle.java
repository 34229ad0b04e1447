/*
 * Draws a line that turns into a measured angle when one of its ends is placed within a small
 * distance of either end of a visible preceding Angle. In that case the shared end becomes the
 * vertex: the path runs from the previous line's free end, through the vertex, to this line's free
 * end, and this line's matching end point is snapped onto the previous one. The geometry comes
 * from an AngleData instance, which supplies the arc's start, sweep, radius and the degree value
 * shown in a label. mLockedVertex records which pair of ends met, and a change of pair resets
 * AngleData. initialize must run before any drawing, because mData and both text paints are
 * transient and are built there.
 */
package com.evvalor.widget.drawingobject;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.evvalor.widget.R;

import java.util.Locale;

public class Angle extends Line {
    private static final long serialVersionUID = -2737146653409401656L;

    /**
     * Nub radius as a fraction of the mean of canvas width and height.
     */
    private static final float NUB_SIZE = 0.005f;
    /**
     * Measured in normalized end point coordinates, not pixels, and divided by mScale before use.
     */
    private static final float VERTEX_LOCKING_DISTANCE = .1f;
    private static final int INTERIOR_OFFSET_ANGLE = 40;
    private static final int EXTERIOR_OFFSET_ANGLE = 270;
    /**
     * Degrees. Angles below this get their label outside, near the start of the arc; larger angles
     * get it inside the arms.
     */
    private static final int TRANSITION_ANGLE = 120;
    /**
     * Fraction of the mean canvas dimension, divided by mScale, that the second arm must reach
     * before the arc and label appear.
     */
    private static final float MINIMUM_ARM_LENGTH = .15f;

    /**
     * Each lock value pairs an end of the previous angle (P0 first, P1 second) with an end of this
     * line (P2 first, P3 second).
     */
    enum LockedVertex { Unlocked, Lock_P0_P2, Lock_P0_P3, Lock_P1_P2, Lock_P1_P3 }

    /**
     * Not transient, so it is serialized. setLockedVertex compares against it to decide whether
     * AngleData must be reset.
     */
    private LockedVertex mLockedVertex = LockedVertex.Unlocked;
    
    private transient Paint mTextPaint;
    private transient Paint mBackgroundPaint;
    private transient AngleData mData;

    @Override
    public void initialize(Context context, Paint paint, Paint paintBorder, float scale) {
        super.initialize(context, paint, paintBorder, scale);
        // A fresh AngleData has no points or direction, so the first complete set of points
        // decides the direction.
        mData = new AngleData(context);
        
        mTextPaint = new Paint();
        mTextPaint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.toolTextSize )/scale);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setAntiAlias( true );
        
        mBackgroundPaint = new Paint();
        mBackgroundPaint.setColor(Color.BLACK);
        mBackgroundPaint.setStyle(Paint.Style.FILL);
        mBackgroundPaint.setAlpha(90);
        
    }

    /**
     * Draw an angle shape.  Note that the arc and the angle text are not drawn
     * if the second arm is too short.
     * @param canvas Canvas
     * @param lockedVertex Which end points were joined to form the vertex
     * @param x0 End point of arm 1
     * @param y0 End point of arm 1
     * @param x1 Vertex point of this angle
     * @param y1 Vertex point of this angle
     * @param x2 End point of arm 2
     * @param y2 End point of arm 2
     * @param width Width of whole canvas.
     * @param height Height of whole canvas.
     */
    private void drawAngle(Canvas canvas, LockedVertex lockedVertex, double x0, double y0, double x1, double y1, double x2, double y2, int width, int height) {
        Paint paintBorder = getPaintForScale( mPaintBorder, width, height );
        Paint paintStroke = getPaintForScale( mPaint, width, height );

        Path p = new Path();
        p.moveTo((float)x0, (float)y0);
        p.lineTo((float)x1, (float)y1);
        p.lineTo((float)x2, (float)y2);

        boolean drawArc = false;
        // (width + height) / 2 is integer division. For example, 1000 and 800 give 900 * 0.15 =
        // 135, then 135 divided by mScale.
        float minArmLength = (((width + height) / 2) * MINIMUM_ARM_LENGTH) / mScale;
        
        double arm2Length = Math.hypot(x2-x1, y2-y1);
        if (arm2Length >= minArmLength ) {
            drawArc = true;
            // The lock is updated before the points are set, so a reset clears the old points
            // first. AngleData then computes only once the vertex has been set again, and it
            // chooses a new direction.
            setLockedVertex( lockedVertex );
            mData.setArm1((float)x0, (float)y0);
            mData.setArm2((float)x2, (float)y2);
            mData.setVertex((float)x1, (float)y1);
            
            double startAngle = mData.getStartAngle();
            double sweepAngle = mData.getSweepAngle();
            RectF oval = mData.getOval();
            
            // The arc is centred on the vertex with the radius from AngleData, and it starts along
            // arm 1.
            p.addArc(oval, (float)startAngle, (float)sweepAngle);
        }
        
        // The border paint is drawn first and the stroke over it, so the border shows only as an
        // outline around the stroke.
        canvas.drawPath(p, paintBorder);
        canvas.drawPath(p, paintStroke);

        if (drawArc) {
            drawAngleText( canvas, width, height );
        }
    }

    /**
     * Draw two nubs at the end points of the lines drawn to guide the user during 
     * creation.
     */
    private void drawNubs(Canvas canvas, double x0, double y0, double x1, double y1, int width, int height) {
        // With a mean dimension of 900 the nub radius is 4.5 pixels.
        float size = NUB_SIZE * ((width + height) / 2);
        
        Paint paintBorder = getPaintForScale(mPaintBorder, width, height);
        Paint paintStroke = getPaintForScale(mPaint, width, height);
        paintBorder.setStyle(Paint.Style.FILL_AND_STROKE);
        paintStroke.setStyle(Paint.Style.FILL_AND_STROKE);
        
        Path p = new Path();
        p.addCircle( (float)x0, (float)y0, size, Path.Direction.CW );
        p.moveTo( (float)x0, (float)y0 );
        p.lineTo( (float)x1, (float)y1 );
        p.addCircle( (float)x1, (float)y1, size, Path.Direction.CW );
        
        canvas.drawPath(p, paintBorder);
        canvas.drawPath(p, paintStroke);
    }

    private void setLockedVertex( LockedVertex lockedVertex ) {
        if (mLockedVertex != lockedVertex) {
            // A reset also clears the direction, so the angle's orientation is worked out again
            // instead of being carried over from the old vertex.
            mData.reset();  // Significant change in AngleData.
        }
        mLockedVertex = lockedVertex;
    }
    
    @Override
    public void drawScaled(Canvas canvas, DrawingObject previousObject, int width, int height, long timeStamp) {
        // Can only form an angle over a visible previous Angle.
        if( (previousObject == null) || 
            !previousObject.isVisible( timeStamp ) || 
            !(previousObject instanceof Angle) ) {
            super.drawScaled(canvas, previousObject, width, height, timeStamp);
        } else {
            TimeStampPoint preP0 = previousObject.getFirstEndPoint( timeStamp );
            TimeStampPoint preP1 = previousObject.getSecondEndPoint( timeStamp );
            TimeStampPoint p0 = getFirstEndPoint( timeStamp );
            TimeStampPoint p1 = getSecondEndPoint( timeStamp );
            // End points are stored in normalized form and are scaled to pixels for drawing. The
            // distance checks below still use the normalized values.
            double prex0 = width * preP0.x;
            double prey0 = height * preP0.y;
            double prex1 = width * preP1.x;
            double prey1 = height * preP1.y;
            double x0 = width * p0.x;
            double y0 = height * p0.y;
            double x1 = width * p1.x;
            double y1 = height * p1.y;

            double vertexLockingDistance = VERTEX_LOCKING_DISTANCE / mScale; 
            
            // Check for a coincident point - to form a vertex.
            if (Math.hypot(preP0.x - p0.x, preP0.y - p0.y) < vertexLockingDistance) {
                // Checks are tried in a fixed order, and the first pair within range wins. Here
                // preP0 becomes the vertex, preP1 is arm 1, and this line's second end is arm 2.
                drawAngle(canvas, LockedVertex.Lock_P0_P2, prex1, prey1, prex0, prey0, x1, y1, width, height);
                // Snaps this line's end exactly onto the vertex, so later draws measure from the
                // shared point.
                p0.x = preP0.x;
                p0.y = preP0.y;
            } else if (Math.hypot(preP0.x - p1.x, preP0.y - p1.y) < vertexLockingDistance) {
                drawAngle(canvas, LockedVertex.Lock_P0_P3, prex1, prey1, prex0, prey0, x0, y0, width, height);
                p1.x = preP0.x;
                p1.y = preP0.y;
            } else if (Math.hypot(preP1.x - p0.x, preP1.y - p0.y) < vertexLockingDistance) {
                drawAngle(canvas, LockedVertex.Lock_P1_P2, prex0, prey0, prex1, prey1, x1, y1, width, height);
                p0.x = preP1.x;
                p0.y = preP1.y;
            } else if (Math.hypot(preP1.x - p1.x, preP1.y - p1.y) < vertexLockingDistance) {
                drawAngle(canvas, LockedVertex.Lock_P1_P3, prex0, prey0, prex1, prey1, x0, y0, width, height);
                p1.x = preP1.x;
                p1.y = preP1.y;
            } else {
                // No pair is in range, so an unlocked state resets AngleData and the next lock
                // starts fresh.
                setLockedVertex( LockedVertex.Unlocked );
                // If the angle is still incomplete, show the nubs.
                if( !isComplete() ) {
                    drawNubs(canvas, prex0, prey0, prex1, prey1, width, height);
                }
                // The current line is always drawn.
                drawLine(canvas, x0, y0, x1, y1, width, height);
            }
        }
    }

    public void drawAngleText(Canvas canvas, int width, int height) {
        Paint textpaint = getPaintForScale( mTextPaint, width, height );
                
        textpaint.setTextSize( adjustValueForScale( mTextPaint.getTextSize(), width, height ));
        
        // Locale.US keeps the decimal format the same whatever the device language.
        String angleText = String.format(Locale.US, this.mContext.getString(R.string.angle_format), mData.getAngle() );
        float textWidth = textpaint.measureText(angleText);
        float textHeight = textpaint.getTextSize();
        
        float textX = mData.getVertex().x;
        float textY = mData.getVertex().y;

        double startAngle = mData.getStartAngle();
        float arcDistance = mData.getArcLength();

        // Under 120 degrees the label starts at the arc's start point. It is then moved by the
        // label's diagonal length along startAngle plus or minus 270 degrees, with the sign
        // flipped for a clockwise direction.
        if (mData.getAngle() < TRANSITION_ANGLE) {
            
            double arcX0 = mData.getVertex().x + (arcDistance * Math.cos( Math.toRadians(startAngle)));
            double arcY0 = mData.getVertex().y + (arcDistance * Math.sin( Math.toRadians(startAngle)));
            
            double arcX1 = Math.hypot( textWidth, textHeight);
            int offsetAngle = EXTERIOR_OFFSET_ANGLE;
            if( mData.getDirection() == 1 ) {
                offsetAngle = -EXTERIOR_OFFSET_ANGLE;
            }
            double arcX2 = arcX1 * Math.cos( Math.toRadians(offsetAngle + startAngle));
            double arcY2 = arcX1 * Math.sin( Math.toRadians(offsetAngle + startAngle));

            textX = (float)(arcX0 - arcX2);
            textY = (float)(arcY0 - arcY2);
        } else {
            int offsetAngle = INTERIOR_OFFSET_ANGLE;
            if( mData.getDirection() != 1 ) {
                offsetAngle = -INTERIOR_OFFSET_ANGLE;
            }
            // For wider angles the label sits at twice the arc radius from the vertex, rotated 40
            // degrees from arm 1 toward the sweep.
            textX = (float)(textX + ( 2.f * arcDistance * Math.cos( Math.toRadians(offsetAngle + startAngle))));
            textY = (float)(textY + ( 2.f * arcDistance * Math.sin( Math.toRadians(offsetAngle + startAngle))));
        }
        
        // keep it inside the screen.
        float textMargin = textpaint.getTextSize()/3;
        float halfWidth = textWidth/2, halfHeight = textHeight/2;
        // textX and textY are the label centre. With width 1000, a text width of 100 and a margin
        // of 10, any textX above 940 is clamped to 940.
        if (textX + textMargin + halfWidth > width ) {
            textX = width - halfWidth - textMargin;
        }
        // The left clamp runs after the right clamp, so a label wider than the canvas is pinned to
        // the left edge.
        if (textX - textMargin - halfWidth < 0) {
            textX = textMargin + halfWidth;
        }
        if (textY + textMargin + halfHeight > height ) {
            textY = height - halfHeight - textMargin;
        }
        if (textY - textMargin - halfHeight < 0) {
            textY = textMargin + halfHeight;
        }

        
        // The top edge has no margin, unlike the other three edges. mBackgroundPaint is used as
        // is, not through getPaintForScale.
        RectF rect = new RectF(textX - textMargin - halfWidth, textY - halfHeight, 
                               textX + textMargin + halfWidth, textY + textMargin + halfHeight);
        canvas.drawRoundRect(rect, textMargin, textMargin, mBackgroundPaint);
        
        // drawText takes the left end of the baseline, so the centre is shifted by half the width
        // and half the height.
        canvas.drawText(angleText, textX - halfWidth, textY + halfHeight, textpaint);
    }

    @Override
    public String getName() {
        return "angle";
    }

    @Override
    public int getMode() {
        return DrawingObjectFactory.DRAWING_MODE_ANGLE;
    }

    @Override
    public Angle clone() {
        // A new Angle is filled by initializeClone rather than by Object.clone.
        Angle newDP = new Angle();
        initializeClone( newDP );
        return newDP;
    }

}
