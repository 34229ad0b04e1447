/*
 * Sets the text of an arrow header found by id, looked up either under a given view or under an
 * activity's content root. It also formats a duration given in milliseconds.
 */
package com.evvalor.apps.fuse;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.evvalor.utilities.DateTimeUtilities;

public class UIHelpers {

	public static void setTextOnArrowHeader(int resId, int textResId, View v) {
		Context context = v.getContext();
		setTextOnHeaderView(resId, context.getString(textResId), v);
	}
	public static void setTextOnArrowHeader(int resId, int textResId, Activity a) {
		setTextOnHeaderView(resId, a.getString(textResId), a.findViewById(android.R.id.content));
	}

	private static void setTextOnHeaderView(int resId, String text, View headerView) {
		View header = headerView.findViewById(resId);

		// The header identified by resId must contain an arrow_header_text view, since neither
		// lookup is null-checked.
		TextView textView = (TextView) header.findViewById(R.id.arrow_header_text);
		textView.setText(text);
	}

	public static String formatDuration(long duration){
		// Durations under one hour go to DateTimeUtilities. Longer ones become h:mm:ss: 3,725,000
		// ms is 3725 s, which is 62 minutes, giving "1:02:05".
		if(duration < 1000*60*60){
			return DateTimeUtilities.formatElapsedTime(duration);
		}else{
			//3600 seconds (1 hour) -> 1:00:00
			int seconds = (int)(duration/1000);
			int minutes = seconds / 60;
			return String.format("%d:%02d:%02d", minutes / 60, minutes % 60, seconds%60);
		}
	}
}
