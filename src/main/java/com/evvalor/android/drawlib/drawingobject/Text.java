package com.evvalor.android.drawlib.drawingobject;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

public class Text extends DrawingObject {
	/**
	 * Fade length, in the same units as tickTime.
	 */
	public static final long TEXT_FADE_IN_TIME = 300;
	private static final long serialVersionUID = 6122446350937694791L;

	public static final String DRAWING_OBJECT_INFO_FONT_FILE = "DrawingObjectInfoFontFile";
	public static final String DRAWING_OBJECT_INFO_TEXT = "DrawingObjectInfoText";
	public static final String DRAWING_OBJECT_INFO_CENTER_TEXT = "DrawingObjectInfoCenterText";
	public static final String DRAWING_OBJECT_INFO_TEXT_SIZE = "DrawingObjectInfoTextSize";

	@Override
	public void drawScaled(Canvas canvas, DrawingObject prevDO, int width, int height, long tickTime) {
		TimeStampPoint tsp1 = getFirstEndPoint(tickTime);
		TimeStampPoint tsp2 = getSecondEndPoint(tickTime);
		float startX = (float) (tsp1.x * width);
		float startY = (float) (tsp1.y * height);
		double endX = tsp2.x;
		double endY = tsp2.y;
		// The text size defaults to 20 when the property is absent.
		mPaint.setTextSize(mInfo.getFloatProperty(DRAWING_OBJECT_INFO_TEXT_SIZE, 20f));
		
		final String fontFileLocation = mInfo.getProperty(DRAWING_OBJECT_INFO_FONT_FILE, null);
		if (fontFileLocation != null) {
			Typeface tf = Typeface.createFromAsset(getContext().getAssets(), fontFileLocation);
			if (tf != null) {
				mPaint.setTypeface(tf);
			}
		}

		final String drawingObjectInfoText = mInfo.getProperty(DRAWING_OBJECT_INFO_TEXT);
		final boolean centerText = mInfo.getBooleanProperty(DRAWING_OBJECT_INFO_CENTER_TEXT, false);
		// if text is centered, the artboard's width is used so that we can visually see where the text center point is
		List<String> lines = getLines(drawingObjectInfoText, centerText ? 0 : startX, width);

		int i = 0;
		long elapsedTime = tickTime - getStartTime();
		// Alpha rises linearly over the fade. For example, at elapsed 150: 255 - (int)(0.5 × 255)
		// = 255 - 127 = 128.
		if (elapsedTime < TEXT_FADE_IN_TIME) {
			// for text fade in effect
			mPaint.setAlpha(255 - (int) (((TEXT_FADE_IN_TIME-elapsedTime) / (float) TEXT_FADE_IN_TIME) * 255));
		} else {
			mPaint.setAlpha(255);
		}
		for (String line : lines) {
			// Centred lines shift left by half their width. Each following line drops one text
			// size.
			canvas.drawText(line, (centerText ? -1 * mPaint.measureText(line) / 2f : 0) + startX, i * mPaint.getTextSize()
			    + startY, mPaint);
			i += 1;
		}
	}

	/**
	 * separates the text that needs to be drawn into lines
	 * @param drawingObjectInfoText all of the text to be drawn on the screen
	 * @param startX the x coordinate of the first character of the text
	 * @param width width of the artboard (in pixels)
	 * @return a list of strings where each element is a line of text to be drawn
	 */
	public List<String> getLines(String drawingObjectInfoText, float startX,
	                                          float width) {
		List<String> lines = new ArrayList<String>();
		// split() drops trailing empty strings, and an empty paragraph wraps to no lines, so blank
		// lines vanish. The text must not be null.
		String[] paragraphs = drawingObjectInfoText.split("\n");
		for (int i = 0; i < paragraphs.length; i++) {
			lines.addAll(wrapLine(paragraphs[i], startX, width));
		}
		return lines;
	}

	/**
	 * a helper function for getLines() because drawScaled() can have user created line breaks
	 * @param drawingObjectInfoBrokenText line of text that may or may not need to be broken up due to graphics of text hitting edge
	 * @param startX x coordinate of first character in the line
	 * @param width width of artboard (in pixels)
	 * @return a list of strings where each element is a line of text to be drawn at the end
	 */
	public List<String> wrapLine(String drawingObjectInfoBrokenText,
	                             float startX, float width) {
		List<String> subLines = new ArrayList<String>();
		// Consecutive spaces give empty words, which add extra spaces to the line.
		String[] textWords = drawingObjectInfoBrokenText.split(" ");
		String line = "";
		for (int j = 0; j < textWords.length; j++) {
			String newLine = "";
			if (!line.equals("")) { newLine = line + " "; }
			
			newLine += textWords[j];
			if (mPaint.measureText(newLine) + startX > width) {
				// A word wider than the space left is kept whole on its own line.
				if (line.equals("")) {
					// a single word hits edge
					subLines.add(newLine);
					line = "";
				} else {
					// this word hits the edge, but not the first of the line
					// so add current line then start new line with current word
					subLines.add(line);
					line = textWords[j];
				}
			} else {
				line = newLine;
			}
		}
		if (!line.equals("")) {
			subLines.add(line);
		}
		return subLines;
	}

	public void setText(String text) {
		// A null value leaves the stored text unchanged.
		if (text != null){
			mInfo.put(DRAWING_OBJECT_INFO_TEXT, text);
		}
	}

	public void setTextSize(float sizePixels) {
		// The size is stored as a string so drawScaled can read it back. It is also set on the
		// paint for immediate measuring.
		mInfo.put(DRAWING_OBJECT_INFO_TEXT_SIZE, Float.toString(sizePixels));
		mPaint.setTextSize(sizePixels);
	}

	public void setCentered(boolean isCentered) {
		mInfo.put(DRAWING_OBJECT_INFO_CENTER_TEXT, Boolean.toString(isCentered));
	}

	public void setFontFile(String fontFile) {
		if (fontFile != null) {
			mInfo.put(DRAWING_OBJECT_INFO_FONT_FILE, fontFile);
		}
	}

	@Override
	public Rect getBounds(Rect drawingZone) {
		String text = mInfo.getProperty(DRAWING_OBJECT_INFO_TEXT);
		boolean centerText = mInfo.getBooleanProperty(DRAWING_OBJECT_INFO_CENTER_TEXT, false);
		float startX = (float) (getOriginX() * drawingZone.width());
		// using text size as estimate for separation between multiple lines
		float startY = (float) (getOriginY() * drawingZone.height()) - mPaint.getTextSize();
		float maxLen = 0;
		float rows = 0;
		for (String line : getLines(text, centerText ? 0 : startX, drawingZone.width())) {
			final float measuredLen = mPaint.measureText(line);
			if (measuredLen > maxLen) {
				maxLen = measuredLen;
			}
			rows += mPaint.getTextSize();
		}
		if (centerText) {
			// Centred bounds start half the widest line to the left of the origin.
			startX -= maxLen / 2;
		}
		return new Rect((int) startX, (int) startY, (int) (maxLen + startX), (int) (rows + startY));
	}
}
