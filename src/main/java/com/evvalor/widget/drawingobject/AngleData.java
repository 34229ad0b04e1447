package com.evvalor.widget.drawingobject;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;

import com.evvalor.utilities.PixelCalculator;

/**
 * Holds the geometry of an angle: the vertex, two arm end points, the angle between the arms in
 * degrees, the sweep direction and the arc radius.
 */
public class AngleData {
    /**
     * The direction is used as the sign of the sweep handed to the canvas arc.
     */
    private static final int DIRECTION_NOT_SET = 0;
    private static final int DIRECTION_CLOCKWISE = 1;
    private static final int DIRECTION_COUNTER_CLOCKWISE = -1;
    
    private PointF mArm1;
    private PointF mArm2;
    private PointF mVertex;

    private double mAngle;
    private int mDirection;
    private float mArcDistance;
    private Context mContext;

    public AngleData( Context context ) {
        mArm1 = 
        mArm2 = 
        mVertex = null;
        mAngle = 0;
        mArcDistance = 0;
        mDirection = DIRECTION_NOT_SET;
        mContext = context;
    }
    
    public int getDirection() {
        return mDirection;
    }
    
    public PointF getVertex() {
        return mVertex;
    }

    /**
     * Set the position of the Vertex
     * @param x Horizontal Value
     * @param y Vertical Value
     */
    public void setVertex( float x, float y) {
        if (mVertex == null) {
            mVertex = new PointF();
        }
        mVertex.set( x, y );
        // Each setter recomputes, but nothing is computed until all three points are set.
        computeAngles();
    }

    /**
     * Set the ending position of the first arm.
     * @param x Horizontal Value
     * @param y Vertical Value
     */
    public void setArm1( float x, float y ) {
        if( mArm1 == null ) {
            mArm1 = new PointF();
        }
        mArm1.set( x , y);
        computeAngles();
    }

    /**
     * Set the ending position of the second arm.
     * @param x Horizontal Value
     * @param y Vertical Value
     */
    public void setArm2( float x, float y ) {
        if( mArm2 == null ) {
            mArm2 = new PointF();
        }
        mArm2.set( x , y);
        computeAngles();
    }

    public void reset() {
        mArm1 = 
        mArm2 = 
        mVertex = null;
        // mAngle is kept, so the next jump check compares against the last angle shown.
        mDirection = DIRECTION_NOT_SET;
    }
    
    public void swapArms() {
        // Both arms must already be set. The direction flips, so the angle stays the same.
        PointF temp = new PointF();
        temp.set( mArm1 );
        mArm1.set( mArm2 );
        mArm2.set( temp );
        mDirection = -mDirection;
        computeAngles();
    }

    public double getArmLength1() {
        return Math.hypot( mVertex.x - mArm1.x, mVertex.y - mArm1.y );
    }

    public double getArmLength2() {
        return Math.hypot( mVertex.x - mArm2.x, mVertex.y - mArm2.y );
    }

    public double getAngle() {
        return mAngle;
    }

    /**
     * Compute the angle between the two arms once the vertex and both arms are set.
     */
    private void computeAngles() {
        if( mVertex != null && mArm1 != null && mArm2 != null ) {
            // The direction is sticky, so dragging an arm past 180 degrees keeps measuring the
            // same way. For example, 170 grows to 190 instead of turning into 170 measured the
            // other way.
            if( mDirection == DIRECTION_NOT_SET ) {
                redetermineDirection();
            }
            double newAngle;
            if( mDirection == DIRECTION_CLOCKWISE ) {
                newAngle = calculatePositiveAngleBetweenTwoLines(mVertex, mArm2, mVertex, mArm1);
            } else {
                newAngle = calculatePositiveAngleBetweenTwoLines(mVertex, mArm1, mVertex, mArm2);
            }
            // If the angle jumped by more than 270 degrees, redetermine the
            // direction of the angle.
            if( Math.abs( newAngle - mAngle ) > 270 ) {
                // For example, a change from 10 to 355 means an arm crossed the other one.
                // Redetermining the direction gives 5 instead.
                redetermineDirection();
                if( mDirection == DIRECTION_CLOCKWISE) {
                    newAngle = calculatePositiveAngleBetweenTwoLines(mVertex, mArm2, mVertex, mArm1);
                } else {
                    newAngle = calculatePositiveAngleBetweenTwoLines(mVertex, mArm1, mVertex, mArm2);
                }
            }
            mAngle = newAngle;
            computeArc();
        }
    }
    
    /**
     * Compute the radius of the arc between the two arms.  Under 60 degrees the arc
     * sits at 90% of the shorter arm; between 60 and 120 degrees it shrinks toward
     * a minimum radius, which is used for larger angles.
     */
    private void computeArc() {
        double lineLength1 = getArmLength1();
        double lineLength2 = getArmLength2();
        // For example, at 90 degrees with arcMax 200 and arcMin 64 pixels, the radius is 64 + 136
        // * 0.5 = 132. Arms shorter than arcMin make deltaArc negative, and the radius then grows
        // toward arcMin.
        float arcMin = PixelCalculator.convertDipToPixels( mContext, 32 );
        float arcMax = (float)Math.min(lineLength1, lineLength2) * .9f;
        
        mArcDistance = arcMin;
        if (mAngle < 60) {
            mArcDistance = arcMax;
        } else if (mAngle < 120) {
            float deltaArc = (arcMax-arcMin);
            double factor = (1.0 - (mAngle - 60)/60.0);
            mArcDistance = (float)(mArcDistance + deltaArc * factor);
        }
    }

    /**
     * Determine the direction of the angle.  Compares the angles in clockwise and
     * counter-clockwise directions, basically swapping arm1 and arm2, and picks the
     * direction with the smaller angle.
     */
    private void redetermineDirection() {
        double clockWiseAngle = calculatePositiveAngleBetweenTwoLines(mVertex, mArm2, mVertex, mArm1);
        double counterClockWiseAngle = calculatePositiveAngleBetweenTwoLines(mVertex, mArm1, mVertex, mArm2);

        // Ties choose clockwise. For example, with vertex (0,0), arm1 (10,0) and arm2 (0,10),
        // clockwise gives 90 and counter-clockwise gives 270, so clockwise is chosen.
        if( counterClockWiseAngle < clockWiseAngle) {
            mDirection = DIRECTION_COUNTER_CLOCKWISE;
        } else {
            mDirection = DIRECTION_CLOCKWISE;
        }
    }
    
    /**
     * Calculate the non-negative angle between two lines specified by points.  The points
     * are specified in the current coordinate system.
     * @return The angle in degrees.
     */
    private double calculatePositiveAngleBetweenTwoLines(PointF p1, PointF p2, PointF p3, PointF p4) {
        double angle = calculateAngleBetweenTwoLines( p1, p2, p3, p4 );
        // Differences of atan2 results lie in (-360, 360) degrees, so one addition brings the
        // result into [0, 360).
        if (angle < 0) {
            angle += 360;
        }
        return angle;
    }

    /**
     * Calculate the angle between two lines specified by points.  The points
     * are specified in the current coordinate system.
     * @return The angle in degrees.
     */
    private double calculateAngleBetweenTwoLines(PointF p1, PointF p2, PointF p3, PointF p4 ) {
        // Both lines are taken in the same sense (from p2 toward p1), so the difference is
        // unchanged.
        double angle1 = Math.atan2( p1.y - p2.y, p1.x - p2.x );
        double angle2 = Math.atan2( p3.y - p4.y, p3.x - p4.x );
        return Math.toDegrees(angle1 - angle2);
    }
    
    public double getStartAngle() {
        // This is the direction of arm 1 from the positive x axis, in [0, 360), as Canvas arcs
        // measure it. The 200 offset only supplies a horizontal reference line.
        return calculatePositiveAngleBetweenTwoLines( mVertex, mArm1, mVertex, new PointF( mVertex.x + 200, mVertex.y) );
    }
    
    public double getSweepAngle() {
        // The sweep is zero while the direction is unset.
        return mDirection*mAngle;
    }

    public float getArcLength() {
        return mArcDistance;
    }

    public RectF getOval() {
        // The box is square around the vertex, so the arc is a circle of radius mArcDistance.
        return new RectF(mVertex.x - mArcDistance, mVertex.y - mArcDistance, mVertex.x + mArcDistance, mVertex.y + mArcDistance);
    }
    
}
