package com.evvalor.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 *  A simple ImageView that doesn't rescale its MeasureSpecs,
 *  and clips down when necessary.
 *  <p>
 *  Centers the contained drawable on the axis opposite the edge specified in the attribute <i>dockAt</i>.
 *  <br>
 *  Permissible values are:<ul>
 *  <li>none</li>
 *  <li>left</li>
 *  <li>top</li>
 *  <li>right</li>
 *  <li>bottom</li>
 *  </ul>
 */
public class CenterDockedImageView extends ImageView{

	public enum ImageDock{
		DOCK_NONE(0),
		DOCK_LEFT(1),
		DOCK_TOP(2),
		DOCK_RIGHT(3),
		DOCK_BOTTOM(4);
		int mNativeInt;
		ImageDock(int nativeInt){
			mNativeInt = nativeInt;
		}
	};
	private static ImageDock[] ALIGNMENT_ARRAY = new ImageDock[] {
		ImageDock.DOCK_NONE,
		ImageDock.DOCK_LEFT,
		ImageDock.DOCK_TOP,
		ImageDock.DOCK_RIGHT,
		ImageDock.DOCK_BOTTOM
	};
	private ImageDock mAlignment;

	public CenterDockedImageView(Context context, AttributeSet attrs){
		super(context, attrs);

		TypedArray typed = context.obtainStyledAttributes(attrs, R.styleable.CenterDockedImageView);

		Integer alignmentEnum = typed.getInt(R.styleable.CenterDockedImageView_dockAt, 0);

		// The dockAt value indexes ALIGNMENT_ARRAY directly, so the array order must match the
		// attribute values 0 to 4. An unset attribute gives DOCK_NONE.
		mAlignment = ALIGNMENT_ARRAY[alignmentEnum];

		typed.recycle();
	}

	@Override
	public void onDraw(Canvas canvas){
		if(getDrawable() == null){
			return;
		}
		// Offsets that centre the drawable on each axis. A 100px view with a 60px drawable gives
		// 20. The offset is negative when the drawable is larger, so the overflow is clipped
		// evenly on both sides.
		int horizontalMidpoint = (getMeasuredWidth() / 2) - (getDrawable().getIntrinsicWidth() / 2);
		int verticalMidpoint = (getMeasuredHeight() / 2) - (getDrawable().getIntrinsicHeight() / 2);

		switch(mAlignment){
			case DOCK_TOP:
				canvas.translate(horizontalMidpoint, 0);
				break;
			case DOCK_LEFT:
				canvas.translate(0, verticalMidpoint);
				break;
			case DOCK_RIGHT:
				// Puts the drawable's right edge on the view's right edge. A 100px view with a
				// 140px drawable shifts it by -40.
				canvas.translate(-(getDrawable().getIntrinsicWidth() - getMeasuredWidth()), verticalMidpoint);
				break;
			case DOCK_BOTTOM:
				canvas.translate(horizontalMidpoint, -(getDrawable().getIntrinsicHeight() - getMeasuredHeight()));
				break;
			case DOCK_NONE:
			//Don't do anything
		}

		// The drawable is drawn directly rather than through super, so the ImageView's scale type
		// and matrix have no effect here.
		getDrawable().draw(canvas);
	}
}
