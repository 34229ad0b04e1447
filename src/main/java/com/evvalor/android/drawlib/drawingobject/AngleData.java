/*
 * Holds a vertex and two arm end points and works out the angle between the arms, its sign and
 * direction, the arc radius, and the oval the arc is drawn in. Each setter recomputes these, but
 * only once all three points are set. On the first full compute the direction is chosen as the
 * side with the smaller angle, and it is kept afterwards. The angle can therefore pass 180 as an
 * arm sweeps, until a jump of over 270 degrees re-picks the direction or reset clears it.
 * getStartAngle, getSweepAngle and getOval give the start, the signed sweep and the bounds that an
 * Android arc call takes.
 */
package com.evvalor.android.drawlib.drawingobject;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;

import com.evvalor.utilities.PixelCalculator;

public class AngleData {

   private static final int DIRECTION_COUNTER_CLOCKWISE = -1;
   private static final int DIRECTION_NOT_SET = 0;
   private static final int DIRECTION_CLOCKWISE = 1;

   /**
    * Stays DIRECTION_NOT_SET until three points exist; after that it is +1 or -1 and serves as the
    * sign of the sweep.
    */
   private int mDirection = DIRECTION_NOT_SET;
   private double mAngle = 0; // between 0 and 360

   private PointF mVertex;
   private PointF mArm1;
   private PointF mArm2;

   /**
    * Radius of the drawn arc, in the same pixel units as the points.
    */
   private float mArcDistance = 0;

   private Context mContext;

   public AngleData(Context context) {
      mContext = context;
   }

   public int getDirection() {
      return mDirection;
   }

   public PointF getVertex() {
      return mVertex;
   }

   public void setVertex(float x, float y) {
      if (mVertex == null) {
         mVertex = new PointF();
      }
      mVertex.set(x, y);
      computeAngles();
   }

   public void setArm1(float x, float y) {
      if (mArm1 == null) {
         mArm1 = new PointF();
      }
      mArm1.set(x, y);
      computeAngles();
   }

   public void setArm2(float x, float y) {
      if (mArm2 == null) {
         mArm2 = new PointF();
      }
      mArm2.set(x, y);
      computeAngles();
   }

   /**
    * mAngle and mArcDistance are kept, so the next full compute still compares its angle against
    * the last one.
    */
   public void reset() {
      mVertex = null;
      mArm1 = null;
      mArm2 = null;
      mDirection = DIRECTION_NOT_SET;
   }

   /**
    * Negating the direction along with the swap keeps the measured angle the same, because the two
    * direction formulas take the arms in opposite order; only the arm the arc starts from changes.
    * All three points must already be set.
    */
   public void swapArms() {
      PointF temp = new PointF();
      temp.set(mArm1);
      mArm1.set(mArm2);
      mArm2.set(temp);
      mDirection = -mDirection;
      computeAngles();
   }

   public double getArmLength1() {
      return Math.hypot(mVertex.x - mArm1.x, mVertex.y - mArm1.y);
   }

   public double getArmLength2() {
      return Math.hypot(mVertex.x - mArm2.x, mVertex.y - mArm2.y);
   }

   public double getAngle() {
      return mAngle;
   }

   private void computeAngles() {
      // The first setter calls return here until the last of the three points arrives.
      if (mVertex == null || mArm1 == null || mArm2 == null) {
         return;
      }

      if (mDirection == DIRECTION_NOT_SET) {
         redetermineDirection();
      }

      double angle;
      if (mDirection == DIRECTION_CLOCKWISE) {
         angle = calculatePositiveAngleBetweenTwoLines(mVertex, mArm2, mVertex, mArm1);
      } else {
         angle = calculatePositiveAngleBetweenTwoLines(mVertex, mArm1, mVertex, mArm2);
      }

      // Was there a huge change in angle?
      if (Math.abs(angle - mAngle) > 270) {
         // For example, if one arm crosses the other and the measured angle jumps from 2 to 358,
         // the difference of 356 forces a re-pick, which brings the angle back to 2.
         redetermineDirection();
         if (mDirection == DIRECTION_CLOCKWISE) {
            angle = calculatePositiveAngleBetweenTwoLines(mVertex, mArm2, mVertex, mArm1);
         } else {
            angle = calculatePositiveAngleBetweenTwoLines(mVertex, mArm1, mVertex, mArm2);
         }
      }

      mAngle = angle;

      computeArc();

   }

   private void computeArc() {
      final double lenArm1 = getArmLength1();
      final double lenArm2 = getArmLength2();

      // At 120 degrees or more the radius is a fixed 32 dp, and below 60 it is 90% of the shorter
      // arm. Between them it blends linearly: at 90 degrees, with 64 px for 32 dp and a shorter
      // arm of 100, it gives 64 + (90 - 64) * 0.5 = 77.
      final float arcMax1 = PixelCalculator.convertDipToPixels(mContext, 32);
      final float arcMax2 = (float) Math.min(lenArm1, lenArm2) * 0.9f;

      mArcDistance = arcMax1;
      if (mAngle < 60) {
         mArcDistance = arcMax2;
      } else if (mAngle < 120) {
         mArcDistance = (float) (arcMax1 + (arcMax2 - arcMax1) * (1 - (mAngle - 60) / 60));
      }

   }

   private void redetermineDirection() {
      double angleClockwise = calculatePositiveAngleBetweenTwoLines(mVertex, mArm2, mVertex, mArm1);
      double angleCounterclockwise = calculatePositiveAngleBetweenTwoLines(mVertex, mArm1, mVertex, mArm2);
      // On a tie, such as 180 degrees both ways, clockwise is chosen.
      if (angleCounterclockwise < angleClockwise) {
         mDirection = DIRECTION_COUNTER_CLOCKWISE;
      } else {
         mDirection = DIRECTION_CLOCKWISE;
      }
   }

   private double calculatePositiveAngleBetweenTwoLines(PointF m, PointF n, PointF o, PointF p) {
      double angle = calculateAngleBetweenTwoLines(m, n, o, p);
      // The raw difference lies between -360 and 360, and one added 360 maps a negative result
      // into that positive range; for example, -90 becomes 270.
      if (angle < 0) {
         angle += 360;
      }
      return angle;
   }

   private double calculateAngleBetweenTwoLines(PointF m, PointF n, PointF o, PointF p) {
      // The angle between two lines is the difference of the angles each line makes with the x axis.

      final double rotationOfLineABaseVector = Math.atan2(m.y - n.y, m.x - n.x);
      // Both vectors point from the arm end toward the vertex; reversing both adds 180 to each, so
      // the difference matches that of the outward arms.
      final double rotationOfLineBBaseVector = Math.atan2(o.y - p.y, o.x - p.x);

      return Math.toDegrees(rotationOfLineABaseVector - rotationOfLineBBaseVector);

   }

   /*
    * @return Angle in Degrees that describes where the first arm of the angle is from a horizontal vector with origin point at vertex
    */
   public double getStartAngle() {
      // The reference point lies on the positive x axis; only its direction matters. Because
      // screen y grows downward, an arm straight below the vertex gives -90 - 180 = -270, which
      // becomes 90.
      return calculatePositiveAngleBetweenTwoLines(mVertex, mArm1, mVertex, new PointF(mVertex.x + 200, mVertex.y));
   }

   /*
    *@return Angle in degrees describing how much arc to sweep
    */
   public double getSweepAngle() {
      // Counterclockwise makes the sweep negative; for example, a direction of -1 and an angle of
      // 45 sweep -45 degrees from the start angle.
      return mDirection * mAngle;
   }

   public float getArcLength() {
      return mArcDistance;
   }

   /**
    * A square that bounds a circle of radius mArcDistance centered on the vertex; mVertex must be
    * set.
    */
   public RectF getOval() {
      return new RectF(
            mVertex.x - mArcDistance,
            mVertex.y - mArcDistance,
            mVertex.x + mArcDistance,
            mVertex.y + mArcDistance
      );
   }

}
