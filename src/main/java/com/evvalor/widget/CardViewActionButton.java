/*
 * Builds a clickable frame holding an icon, a label and a progress bar inflated from a layout,
 * then styles the icon and label from XML attributes and theme colors. The three child views are
 * public final fields, so callers change them directly after construction. In the layout editor
 * preview nothing is inflated and all three stay null.
 */
package com.evvalor.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvalor.utilities.Resources;
import com.evvalor.utilities.Views;

public class CardViewActionButton extends FrameLayout {
	public final ImageView image;
	public final TextView text;
	public final ProgressBar progress;

	public CardViewActionButton(Context context) {
		this(context, null);
	}

	public CardViewActionButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Edit-mode preview skips inflation and theme lookups, but final fields must be assigned
		// on every path, hence the explicit nulls.
		if (isInEditMode()) {
			image = null;
			text = null;
			progress = null;
			return;
		}

		View.inflate(context, R.layout.card_view_action_button, this);

		image = (ImageView) Views.find(this, R.id.imageView);
		text = (TextView) Views.find(this, R.id.textView);
		progress = (ProgressBar) Views.find(this, R.id.progressBar);

		setClickable(true);

		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CardViewActionButton, 0, 0);
		try {
			image.setImageDrawable(a.getDrawable(R.styleable.CardViewActionButton_buttonIcon));
			// The icon always gets the theme's secondary text color as a tint, whatever drawable
			// the attribute supplies.
			image.setColorFilter(Resources.getThemeColor(context, android.R.attr.textColorSecondary));

			text.setText(a.getText(R.styleable.CardViewActionButton_buttonText));
			// Falls back to the theme's primary text color when buttonTextColor is absent.
			text.setTextColor(a.getColor(R.styleable.CardViewActionButton_buttonTextColor,
				Resources.getThemeColor(context, android.R.attr.textColorPrimary)));
		} finally {
			// Recycling in finally returns the TypedArray even if one of the lookups above throws.
			a.recycle();
		}
	}
}
