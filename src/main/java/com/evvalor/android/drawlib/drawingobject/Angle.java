package com.evvalor.android.drawlib.drawingobject;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.evvalor.android.drawlib.R;

import java.util.Locale;

/**
 * This class is responsible for drawing an Angle drawing object. It supports dynamic angle tool interactions.
 */

public class Angle extends Line {
   private static final long serialVersionUID = -2737146653409401656L;
   /**
    * These three are fractions of the average image dimension, (width + height) / 2.
    */
   private static final float MINIMUM_ARM_LENGTH = 0.15f;
   /**
    * Degrees between the first arm and the label direction, used while the angle is below
    * TRANSITION_ANGLE.
    */
   private static final int EXTERIOR_OFFSET_ANGLE = 270;
   private static final float VERTEX_LOCKING_DISTANCE = 0.1f;
   private static final float NUB_SIZE = 0.005f;

   /**
    * For angles of TRANSITION_ANGLE degrees or more, the label sits this many degrees off the
    * first arm at twice the arc radius.
    */
   private static final int INTERIOR_OFFSET_ANGLE = 40;
   private static final int TRANSITION_ANGLE = 120;

   /**
    * Transient, so after deserialization these stay null until initialize runs; mLockedVertex is
    * serialized and survives.
    */
   private transient AngleData mData;
   private transient Paint mTextPaint;
   private transient Paint mBackgroundPaint;

   /**
    * Which end pair formed the current lock; a change clears mData so the arc direction is picked
    * afresh.
    */
   private LockedVertex mLockedVertex;

   public Angle() {
      super();
      mLockedVertex = LockedVertex.Unlocked;
   }

   @Override
   public void initialize(
         final Context context,
         final int drawingMode,
         final int fillColor,
         final float fillWidth,
         final int borderColor,
         final float borderWidth,
         final float scale) {
      super.initialize(context, drawingMode, fillColor, fillWidth, borderColor, borderWidth, scale);

      mData = new AngleData(context);

      mTextPaint = new Paint();
      // Divided by scale here and scaled back by adjustValueForScale when drawn.
      mTextPaint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.toolTextSize) / scale);
      mTextPaint.setColor(Color.WHITE);
      mTextPaint.setAntiAlias(true);

      mBackgroundPaint = new Paint();
      mBackgroundPaint.setColor(Color.BLACK);
      mBackgroundPaint.setStyle(Paint.Style.FILL);
      // Alpha 90 of 255 keeps the label background translucent.
      mBackgroundPaint.setAlpha(90);
   }

   /**
    * This method takes two given points that represent the two rays of the angle, and a vertex which the rays originate
    * from, in order to draw the arc of the angle. If the arm length is too short, no arc is drawn.
    *
    * @param canvas      The canvas to draw to.
    * @param lock        an indication of the vertex lock state of the angle.
    * @param m           the x-coordinate of the end of the first arm of the angle.
    * @param n           the y-coordinate of the end of the first arm of the angle.
    * @param o           the x-coordinate of the vertex of the angle.
    * @param p           the y-coordinate of the vertex of the angle.
    * @param q           the x-coordinate of the end of the second arm of the angle.
    * @param r           the y-coordinate of the end of the second arm of the angle.
    * @param imageWidth  the width of the image to draw to.
    * @param imageHeight the height of the image to draw to.
    */
   private void drawAngle(
         final Canvas canvas,
         final LockedVertex lock,
         final double m,
         final double n,
         final double o,
         final double p,
         final double q,
         final double r,
         final int imageWidth,
         final int imageHeight) {

      boolean drawLegend = false;

      final Paint scaledBorderPaint = getPaintForScale(mPaintBorder, imageWidth, imageHeight);
      final Paint scaledPaint = getPaintForScale(mPaint, imageWidth, imageHeight);
      final Path path = new Path();
      path.moveTo((float) m, (float) n);
      path.lineTo((float) o, (float) p);
      path.lineTo((float) q, (float) r);

      // The halving is integer division before the multiply: 1080 x 1921 gives 3001 / 2 = 1500,
      // times 0.15 = 225, then divided by mScale. Only the arm from the vertex to (q, r) is
      // tested.
      final float minArmLength = (imageWidth + imageHeight) / 2 * MINIMUM_ARM_LENGTH / mScale;
      if (Math.hypot(q - o, r - p) >= minArmLength) {
         // The lock must be updated before the points are set, because a changed lock resets mData
         // and the setters then choose a new direction.
         setLockedVertex(lock);

         drawLegend = true;
         // Each setter recomputes, but nothing is computed until all three points exist.
         mData.setArm1((float) m, (float) n);
         mData.setArm2((float) q, (float) r);
         mData.setVertex((float) o, (float) p);
         final double startAngle = mData.getStartAngle();
         final double sweepAngle = mData.getSweepAngle();
         path.addArc(mData.getOval(), (float) startAngle, (float) sweepAngle);
      }

      // Border first so the main stroke lies on top of it.
      canvas.drawPath(path, scaledBorderPaint);
      canvas.drawPath(path, scaledPaint);

      if (drawLegend) {
         drawAngleText(canvas, imageWidth, imageHeight);
      }
   }

   /**
    * This method takes two pairs of coordinates and draws the "nubs", or large circular pen ends of the line at the
    * given pairs of coordinates.
    *
    * @param canvas                The canvas to draw the line on.
    * @param x0                    the x-coordinate of the first end of the line.
    * @param y0                    the y-coordinate of the first end of the line.
    * @param x1                    the x-coordinate of the second end of the line.
    * @param y1                    the y-coordinate of the second end of the line.
    * @param imageWidth            the dimension of the image to draw to.
    * @param imageHeight            the dimension of the image to draw to.
    */
   private void drawNubs(final Canvas canvas, final double x0, final double y0, final double x1, final double y1, final int imageWidth, final int imageHeight) {

      // Same integer halving: (1000 + 2000) / 2 = 1500, times 0.005 gives a 7.5 pixel radius.
      final float radius = ((imageWidth + imageHeight) / 2) * NUB_SIZE;
      final Paint scaledBorderPaint = getPaintForScale(mPaintBorder, imageWidth, imageHeight);
      final Paint scaledPaint = getPaintForScale(mPaint, imageWidth, imageHeight);
      // FILL_AND_STROKE makes the end circles solid.
      scaledBorderPaint.setStyle(Paint.Style.FILL_AND_STROKE);
      scaledPaint.setStyle(Paint.Style.FILL_AND_STROKE);
      final Path path = new Path();
      path.addCircle((float) x0, (float) y0, radius, Path.Direction.CW);
      path.moveTo((float) x0, (float) y0);
      path.lineTo((float) x1, (float) y1);
      path.addCircle((float) x1, (float) y1, radius, Path.Direction.CW);
      canvas.drawPath(path, scaledBorderPaint);
      canvas.drawPath(path, scaledPaint);
   }

   private void setLockedVertex(final LockedVertex lock) {
      // Resetting only on a change keeps the chosen direction stable across frames with the same
      // lock.
      if (mLockedVertex != lock) {
         mData.reset();
         mLockedVertex = lock;
      }
   }

   @Override
   public void drawScaled(final Canvas canvas, final DrawingObject prevObj, final int imageWidth, final int imageHeight, final long timestamp) {
      // only a visible previous Angle can share a vertex with this one
      if (prevObj == null || !prevObj.isVisible(timestamp) || !(prevObj instanceof Angle)) {
         super.drawScaled(canvas, prevObj, imageWidth, imageHeight, timestamp);
         return;
      }

      // m and n are the previous angle's ends and p and q are this one's, in normalized
      // coordinates; the x and y values below are the same points in pixels.
      final TimeStampPoint m = prevObj.getFirstEndPoint(timestamp);
      final TimeStampPoint n = prevObj.getSecondEndPoint(timestamp);

      // Determine which points are closest

      final TimeStampPoint p = getFirstEndPoint(timestamp);
      final TimeStampPoint q = getSecondEndPoint(timestamp);

      final double xM = (double) imageWidth * m.x;
      final double yM = (double) imageHeight * m.y;
      final double xN = (double) imageWidth * n.x;
      final double yN = (double) imageHeight * n.y;
      final double xP = (double) imageWidth * p.x;
      final double yP = (double) imageHeight * p.y;
      final double xQ = (double) imageWidth * q.x;
      final double yQ = (double) imageHeight * q.y;
      // Compared against normalized distances, not pixels, so 0.1 is a tenth of the unit span,
      // shrunk by mScale.
      final float closeness = VERTEX_LOCKING_DISTANCE / mScale;

      // Pairs are tested in this fixed order and the first one within reach wins.
      if (Math.hypot(m.x - p.x, m.y - p.y) < closeness) {
         // draw angle n m q with vertex m, and snap p onto m
         drawAngle(canvas, LockedVertex.Lock_P0_P2, xN, yN, xM, yM, xQ, yQ, imageWidth, imageHeight);
         p.x = m.x;
         p.y = m.y;
         return;
      }

      if (Math.hypot(m.x - q.x, m.y - q.y) < closeness) {
         // draw angle n m p with vertex m, and snap q onto m
         drawAngle(canvas, LockedVertex.Lock_P0_P3, xN, yN, xM, yM, xP, yP, imageWidth, imageHeight);
         q.x = m.x;
         q.y = m.y;
         return;
      }

      if (Math.hypot(n.x - p.x, n.y - p.y) < closeness) {
         // draw angle m n q with vertex n, and snap p onto n
         drawAngle(canvas, LockedVertex.Lock_P1_P2, xM, yM, xN, yN, xQ, yQ, imageWidth, imageHeight);
         p.x = n.x;
         p.y = n.y;
         return;
      }

      if (Math.hypot(n.x - q.x, n.y - q.y) < closeness) {
         // draw angle m n p with vertex n, and snap q onto n
         drawAngle(canvas, LockedVertex.Lock_P1_P3, xM, yM, xN, yN, xP, yP, imageWidth, imageHeight);
         q.x = n.x;
         q.y = n.y;
         return;
      }

      // No end is close enough, so the lock is cleared and the previous angle's line gets nubs
      // only while this one is incomplete.
      setLockedVertex(LockedVertex.Unlocked);

      // if is complete, don't draw the nubs.
      if (!isComplete()) {
         drawNubs(canvas, xM, yM, xN, yN, imageWidth, imageHeight);
      }

      drawLine(canvas, xP, yP, xQ, yQ, imageWidth, imageHeight);
   }

   public void drawAngleText(final Canvas canvas, final int width, final int height) {
      final Paint scaledPaint = getPaintForScale(mTextPaint, width, height);

      float textSize = mTextPaint.getTextSize();
      textSize = adjustValueForScale(textSize, width, height);
      scaledPaint.setTextSize(textSize);

      final double angleInDegrees = mData.getAngle();
      final String labelText = String.format(Locale.US, mContext.getString(R.string.angle_format), angleInDegrees);

      final float textWidth = scaledPaint.measureText(labelText);
      final float textHeight = scaledPaint.getTextSize();

      final float vertexX = mData.getVertex().x;
      final float vertexY = mData.getVertex().y;

      final double startAngle = mData.getStartAngle();

      float xStart;
      float yStart;
      // Below TRANSITION_ANGLE the label is pushed out from where the arc starts; otherwise it is
      // placed inside the angle.
      if (mData.getAngle() < TRANSITION_ANGLE) {

         final float arcLength = mData.getArcLength();

         final double xVertex = mData.getVertex().x + Math.cos(Math.toRadians(startAngle)) * arcLength;
         final double yVertex = mData.getVertex().y + Math.sin(Math.toRadians(startAngle)) * arcLength;

         // The label's diagonal, so the label is moved at least its own size from the arc start.
         final double w = Math.hypot(textWidth, textHeight);
         // The offset sign follows the arc direction, so the label turns the same way relative to
         // the first arm whichever way the arc sweeps.
         final double offset = startAngle + (mData.getDirection() == 1 ? -EXTERIOR_OFFSET_ANGLE : EXTERIOR_OFFSET_ANGLE);

         final double adjustedXPosition = Math.cos(Math.toRadians(offset)) * w;
         final double adjustedYPosition = Math.sin(Math.toRadians(offset)) * w;

         xStart = (float) (xVertex - adjustedXPosition);
         yStart = (float) (yVertex - adjustedYPosition);
      } else {

         final float arcLength = mData.getArcLength();

         final float offset = mData.getDirection() == 1 ? INTERIOR_OFFSET_ANGLE : -INTERIOR_OFFSET_ANGLE;
         final double offsetArcLength = arcLength * 2;
         final double textAngle = startAngle + offset;
         xStart = (float) (vertexX + offsetArcLength * Math.cos(Math.toRadians(textAngle)));
         yStart = (float) (vertexY + offsetArcLength * Math.sin(Math.toRadians(textAngle)));
      }

      // For example, 36 px text gives 12 px padding and corner radius.
      final float padding = scaledPaint.getTextSize() / 3f;
      final float halfTextWidth = textWidth / 2f;
      final float halfTextHeight = textHeight / 2f;

      // Checking to make certain that the text is still in frame (have to do this after
      // converting to tap coordinates)
      if ((xStart + padding + halfTextWidth) > width) {
         xStart = width - halfTextWidth - padding;
      }
      if ((xStart - padding - halfTextWidth) < 0) {
         xStart = halfTextWidth + padding;
      }
      if ((yStart + padding + halfTextHeight) > height) {
         yStart = height - halfTextHeight - padding;
      }
      if ((yStart - padding - halfTextHeight) < 0) {
         yStart = halfTextHeight + padding;
      }

      // Padding is added left, right and below; the text baseline is at yStart + halfTextHeight.
      final RectF r = new RectF(
            xStart - padding - halfTextWidth,
            yStart - halfTextHeight,
            xStart + padding + halfTextWidth,
            yStart + halfTextHeight + padding);

      canvas.drawRoundRect(r, padding, padding, mBackgroundPaint);
      canvas.drawText(labelText, xStart - halfTextWidth, yStart + halfTextHeight, scaledPaint);
   }

   enum LockedVertex {
      Unlocked, Lock_P0_P2, Lock_P0_P3, Lock_P1_P2, Lock_P1_P3
   }

   @Override
   public boolean isMirrorable() {
      return false;
   }
}
