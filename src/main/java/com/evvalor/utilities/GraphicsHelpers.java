package com.evvalor.utilities;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Gravity;

public class GraphicsHelpers {

	/**
	 * Updates the given bounding rectangle to represent the right, left, top
	 * and bottom boundaries of a resized canvas wherein the original canvas
	 * should be drawn, ensuring that, when the updated rectangle is applied to
	 * the original canvas, the original canvas will not be distorted. The new
	 * dimensions are determined by the minimum of the aspect ratio of the
	 * original canvas and the aspect ratio of the container canvas. The
	 * destination rectangle can be drawn to the container canvas using
	 * Canvas.drawRect(). The drawing of the original canvas can be screwed up by
	 * the screen density, in which case it is recommended that after the
	 * containerCanvas is scaled to fit the original canvas, and before drawing
	 * occurs, Canvas.setDensity() should be called to undo the damage.
	 * Alternately, a Canvas of the same density as the containerCanvas can be
	 * created to draw the destination rectangle first, and that Canvas can be
	 * applied using Drawable.setBounds() and Drawable.draw(), using the
	 * container Canvas as input.
	 * 
	 * @param destination
	 *            The rectangle to update with boundaries for the resized
	 *            drawing canvas.
	 * @param canvasWidth
	 *            The width of the canvas the bitmap will be drawn to.
	 * @param canvasHeight
	 *            The height of the canvas the bitmap will be drawn to.
	 * @param targetWidth
	 *            The width of the canvas to be drawn in.
	 * @param targetHeight
	 *            The height of the canvas to be drawn in.
	 * @param gravity
	 *            The gravity with which to position and justify the resized
	 *            canvas. See Gravity for more information.
	 */
	public static void scaleToFit(Rect destination, int canvasWidth, int canvasHeight, int targetWidth,
			int targetHeight, int gravity) {
		// Example: a 400x300 canvas into a 1000x500 target has ratio 1.333. Since 1000 > 666.7,
		// the height is fixed at 500 and the width becomes 666. Centered, the offset is 167,
		// giving the rect (167,0,833,500).
		double canvasAspectRatio = ((double) canvasWidth) / canvasHeight;
		int newCanvasWidth;
		int newCanvasHeight;
		// The target is wider than the ratio allows, so height is the limiting side.
		if (targetWidth > targetHeight * canvasAspectRatio) {
			// Set the height and sense the width
			newCanvasHeight = targetHeight;
			// The int casts truncate, so the fitted size can fall up to a pixel short of the exact
			// ratio.
			newCanvasWidth = (int) (canvasAspectRatio * newCanvasHeight);
		} else {
			// Set the width and sense the height
			newCanvasWidth = targetWidth;
			newCanvasHeight = (int) (newCanvasWidth / canvasAspectRatio);
		}

		int horizontalOffset = 0;
		// A gravity with no horizontal bits matches no case and keeps offset 0, i.e. left aligned.
		// The vertical switch behaves the same way.
		switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
			case Gravity.LEFT:
				horizontalOffset = 0;
				break;
			case Gravity.RIGHT:
				horizontalOffset = targetWidth - newCanvasWidth;
				break;
			case Gravity.CENTER_HORIZONTAL:
				horizontalOffset = (targetWidth - newCanvasWidth) / 2;
				break;
		}
		int verticalOffset = 0;
		switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
			case Gravity.TOP:
				verticalOffset = 0;
				break;
			case Gravity.BOTTOM:
				verticalOffset = targetHeight - newCanvasHeight;
				break;
			case Gravity.CENTER_VERTICAL:
				verticalOffset = (targetHeight - newCanvasHeight) / 2;
				break;
		}
		destination.left = horizontalOffset;
		destination.right = destination.left + newCanvasWidth;
		destination.top = verticalOffset;
		destination.bottom = destination.top + newCanvasHeight;
	}

	/**
	 * Draw a bitmap into the supplied canvas, such that the bitmap is centered
	 * in the canvas with a uniform aspect ratio.
	 */
	public static void drawCentered(Canvas canvas, Bitmap bitmap) {
		// One Rect per thread avoids allocating on every draw. It is overwritten by each call, so
		// callers must not keep it.
		Rect boundary = SCRATCH_RECT.get();
		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();
		int canvasWidth = canvas.getWidth();
		int canvasHeight = canvas.getHeight();
		scaleToFit(boundary, bitmapWidth, bitmapHeight, canvasWidth, canvasHeight, Gravity.CENTER);
		// A null source rect means the whole bitmap, scaled into boundary.
		canvas.drawBitmap(bitmap, null, boundary, null);
	}

	/**
	 * Given a canvas and the dimensions of an object to draw which is assumed
	 * to be located at the origin, scale the canvas such that drawing the
	 * assumed object at the origin with its known dimensions will result in the
	 * object both appearing centered in the canvas and filling as much space in
	 * the canvas as possible without losing or distorting the aspect ratio. Use
	 * this method when drawing the assumed object at other locations is risky
	 * (e.g. a delayed draw), and drawing the assumed object offset downwards by
	 * the <code>canvas.getHeight() - drawHeight</code> and offset towards the
	 * right by <code>canvas.getWidth() - drawWidth</code> is undesirable.
	 */
	public static void scaleCanvasToFit(Canvas canvas, int drawWidth, int drawHeight) {
		Rect boundary = SCRATCH_RECT.get();
		int canvasWidth = canvas.getWidth();
		int canvasHeight = canvas.getHeight();
		GraphicsHelpers.scaleToFit(boundary, drawWidth, drawHeight, canvasWidth, canvasHeight, Gravity.CENTER);
		float xScale = ((float) boundary.width()) / drawWidth;
		float yScale = ((float) boundary.height()) / drawHeight;
		// Truncation makes the two ratios differ slightly; the smaller one keeps the drawing
		// inside boundary.
		float scale = Math.min(xScale, yScale);
		// Translating before scaling keeps the offset in canvas pixels rather than in scaled
		// units.
		canvas.translate(boundary.left, boundary.top);
		canvas.scale(scale, scale);
	}

	private static final ThreadLocal<Rect> SCRATCH_RECT = new ThreadLocal<Rect>() {

		@Override
		protected Rect initialValue() {
			return new Rect();
		}

	};

	public static double distance(float x1, float y1, float x2, float y2) {
		return Math.hypot(x2 - x1, y2 - y1);
	}

}
