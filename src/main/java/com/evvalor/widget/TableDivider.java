package com.evvalor.widget;

import android.content.Context;
import android.widget.TableRow;

/**
 * 
 * Convenience wrapper for using a SolidColorView as a table divider.
 *
 */
public class TableDivider extends SolidColorView {
	
	/** Simplified constructor to create a table divider with the specified width and height. */
	public TableDivider(final Context context, final int color, final int width, final int height) {
		// Width and height are pixel sizes or LayoutParams constants such as MATCH_PARENT. The
		// params type assumes a TableRow parent.
		super(context, color);
		
		// Force standard android table row params onto this view.
		setLayoutParams(new TableRow.LayoutParams(width, height));
	}

}
