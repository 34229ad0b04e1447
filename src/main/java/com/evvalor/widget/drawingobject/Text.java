/*
 * Draws multi-line text anchored at the first end point. The text, size, font and centring are
 * read from mInfo properties, which the setters store. The text is split on newlines and then
 * word-wrapped so that each line fits between its start x and the surface width. Each line is
 * drawn one text size below the one before. The alpha fades in over the first 300 ms after the
 * start time. getBounds repeats the same layout to measure the box the lines cover.
 */
package com.evvalor.widget.drawingobject;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

public class Text extends DrawingObject {

	private static final long serialVersionUID = 6122446350937694791L;

	public static final String DRAWING_OBJECT_INFO_TEXT = "DrawingObjectInfoText";

	public static final String DRAWING_OBJECT_INFO_TEXT_SIZE = "DrawingObjectInfoTextSize";

	public static final String DRAWING_OBJECT_INFO_FONT_FILE = "DrawingObjectInfoFontFile";

	public static final String DRAWING_OBJECT_INFO_CENTER_TEXT = "DrawingObjectInfoCenterText";

	public static final long TEXT_FADE_IN_TIME = 300;

	@Override
	public void drawScaled(Canvas canvas, DrawingObject previousObject, int width, int height, long timeStamp) {
		TimeStampPoint p0 = getFirstEndPoint(timeStamp);
		TimeStampPoint p1 = getSecondEndPoint(timeStamp);
		float originX = (float) (p0.x * width);
		float originY = (float) (p0.y * height);
		float endX = (float) (p1.x * width);
		float endY = (float) (p1.y * height);

		// Falls back to 20 when no size has been stored.
		mPaint.setTextSize(mInfo.getFloatProperty(Text.DRAWING_OBJECT_INFO_TEXT_SIZE, 20f));
		String fontFile = mInfo.getProperty(Text.DRAWING_OBJECT_INFO_FONT_FILE, null);
		if (fontFile != null) {
			Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), fontFile);
			if (typeface != null) {
				mPaint.setTypeface(typeface);
			}
		}

		String text = mInfo.getProperty(Text.DRAWING_OBJECT_INFO_TEXT);
		boolean centered = mInfo.getBooleanProperty(Text.DRAWING_OBJECT_INFO_CENTER_TEXT, false);

		// Centred text wraps from x = 0, so a line may use the full width. Each line is then
		// shifted left by half its own width around originX.
		float x = (centered) ? 0 : originX;
		List<String> lines = getLines(text, x, width);

		long timeFromStart = timeStamp - getStartTime();
		if (timeFromStart < TEXT_FADE_IN_TIME) {
			// For example, 100 ms after the start the progress is 200/300, so alpha is 255 - 170 =
			// 85.
			float progress = (float) (TEXT_FADE_IN_TIME - timeFromStart) / TEXT_FADE_IN_TIME;
			mPaint.setAlpha(255 - (int) (255 * progress));
		} else {
			mPaint.setAlpha(255);
		}

		int lineNum = 0;
		for (String line : lines) {
			float offset = (centered) ? -mPaint.measureText(line) / 2 : 0;
			float lineX = originX + offset;

			// originY is the baseline of the first line, and each later line is one text size
			// lower.
			canvas.drawText(line, lineX, originY + lineNum * mPaint.getTextSize(), mPaint);
			lineNum++;
		}
	}

	public List<String> getLines(String text, float x, float width) {
		List<String> lines = new ArrayList<String>();

		// String.split drops trailing empty strings, so trailing newlines add no lines.
		String[] userDefinedLines = text.split("\n");
		for (int i = 0; i < userDefinedLines.length; i++) {
			lines.addAll(wrapLine(userDefinedLines[i], x, width));
		}
		return lines;
	}

	public List<String> wrapLine(String line, float position, float width) {
		List<String> strings = new ArrayList<String>();
		// Consecutive spaces give empty pieces, and these are kept as extra spaces in the joined
		// line.
		String[] pieces = line.split(" ");
		String current = "";
		for (int i = 0; i < pieces.length; i++) {
			String proposed = current;
			if (!proposed.equals("")) {
				proposed += " ";
			}
			proposed += pieces[i];
			// The starting position counts against the width. With position 100 and width 400, a
			// proposed line measuring 320 gives 420 > 400, so the current line is emitted.
			if (mPaint.measureText(proposed) + position > width) {
				if (current.equals("")) {
					// always allow at least one word per line
					current = proposed;
					strings.add(current);
					current = "";
				} else {
					strings.add(current);
					current = pieces[i];
				}
			} else {
				current = proposed;
			}
		}
		// An empty input line never fills current, so blank lines between paragraphs produce no
		// output lines.
		if (!current.equals("")) {
			strings.add(current);
		}
		return strings;
	}

	public void setText(String text) {
		if (text != null) {
			mInfo.put(Text.DRAWING_OBJECT_INFO_TEXT, text);
		}
	}

	public void setTextSize(float size) {
		// The size is stored as a string so that getFloatProperty can read it back in drawScaled.
		// It is also applied to the paint straight away so that measurements use it.
		mInfo.put(Text.DRAWING_OBJECT_INFO_TEXT_SIZE, Float.toString(size));
		mPaint.setTextSize(size);
	}

	public void setCentered(boolean center) {
		mInfo.put(Text.DRAWING_OBJECT_INFO_CENTER_TEXT, Boolean.toString(center));
	}

	public void setFontFile(String fontFile) {
		if (fontFile != null) {
			mInfo.put(Text.DRAWING_OBJECT_INFO_FONT_FILE, fontFile);
		}
	}

	@Override
	public String getName() {
		return "text";
	}

	@Override
	public int getMode() {
		return DrawingObjectFactory.DRAWING_MODE_TEXT;
	}

	@Override
	public Text clone() {
		Text newText = new Text();
		initializeClone(newText);
		return newText;
	}

	@Override
	public Rect getBounds(Rect drawingZone) {
		String text = mInfo.getProperty(Text.DRAWING_OBJECT_INFO_TEXT);
		boolean centered = mInfo.getBooleanProperty(Text.DRAWING_OBJECT_INFO_CENTER_TEXT, false);

		float scaled_x0 = (float) (getOriginX() * drawingZone.width());
		// The top is raised by one text size, because the origin y is the baseline of the first
		// line.
		float scaled_y0 = (float) (getOriginY() * drawingZone.height()) - mPaint.getTextSize();

		// Uses the same wrap start as drawScaled, so the measured lines match the drawn ones.
		List<String> lines = getLines(text, (centered) ? 0 : scaled_x0, drawingZone.width());
		float height = 0;
		float maxWidth = 0;
		for (String line : lines) {
			float lineWidth = mPaint.measureText(line);
			if (lineWidth > maxWidth) {
				maxWidth = lineWidth;
			}
			height += mPaint.getTextSize();
		}

		// For centred text the box is centred on the origin x, matching the per-line offset used
		// when drawing.
		float left = (centered) ? scaled_x0 - maxWidth / 2 : scaled_x0;
		float right = left + maxWidth;
		float top = scaled_y0;
		float bottom = top + height;

		return new Rect((int) left, (int) top, (int) right, (int) bottom);
	}
}
