/*
 * Helps a grid adapter pad its items: real items first, then blank spacer cells filling the last
 * row, then one footer cell of fixed height. getCount, getItemViewType and getView all use the
 * same row rounding, so they agree on which position is which. getView returns null for real
 * positions, leaving those to the caller's adapter.
 */
package com.evvalor.widget;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;

public class GridAdapterFooterHelper{
	private GridFooterProperties mProperties;

	public GridAdapterFooterHelper(GridFooterProperties properties){
		this.mProperties = properties;
	}

	public View getView(Context context, int position, View convertView, int numRealItems){
		if(position < numRealItems){
			// this position is handled by and fed to our delegate
			return null;
		}
		// E.g. 3 columns and 7 items: positions 7 and 8 are spacers and 9 is the footer.
		if(position < getCountFillingRows(numRealItems)){
			// this position is really for "empty space", fill it in with an aspect-ratio-keeping empty view.
			return getAspectSpacerView(context, convertView);
		}

		return getFooterView(context, convertView);
	}

	private View getAspectSpacerView(Context context, View convertView){
		if(convertView == null){
			convertView = new ScaledRelativeLayout(context, null);
			((ScaledRelativeLayout) convertView).setScale((int) (mProperties.itemRatio * 1000), 1000);
			convertView.setClickable(true);
		}
		return convertView;
	}

	private View getFooterView(Context context, View convertView){
		if(convertView == null){
			convertView = new View(context);
			convertView.setClickable(true);
			// Footer height is fixed from the properties; the width given here is WRAP_CONTENT.
			convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, mProperties.footerHeight));
		}
		return convertView;
	}

	public int getItemViewType(int position, int numRealItems){
		// Types run 1 to 3, all below the 4 returned by getViewTypeCount, as adapters require.
		final int realItemType = 1;
		final int spacerViewType = 2;
		final int footerItemType = 3;

		if(position < numRealItems){
			return realItemType;
		}
		if(position < getCountFillingRows(numRealItems)){
			return spacerViewType;
		}
		return footerItemType;
	}

	/**
	 * With no real items even the footer is omitted; 7 items in 3 columns give 9 + 1 = 10.
	 */
	public int getCount(int numRealItems){
		// fill out all spots in the last row, plus one footer item
		return numRealItems > 0 ? getCountFillingRows(numRealItems) + 1 : 0;
	}

	private int getCountFillingRows(int numRealItems){
		// Float division before ceil rounds a partial row up, e.g. 7 / 3 = 2.33 becomes 3 rows,
		// which is 9 cells.
		return (int) Math.ceil((float) numRealItems / mProperties.numColumns) * mProperties.numColumns;
	}

	public int getViewTypeCount(){
		return 4;
	}

	public static class GridFooterProperties{
		public final int numColumns;
		public final float itemRatio;
		public final int footerHeight;

		public GridFooterProperties(int numColumns, float itemRatio, int footerHeight){
			this.numColumns = numColumns;
			this.itemRatio = itemRatio;
			this.footerHeight = footerHeight;
		}
	}
}
