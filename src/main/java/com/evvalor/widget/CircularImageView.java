/*
 * ImageView that masks bitmaps given to setImageBitmap into a circle: the image is drawn into an
 * offscreen ARGB bitmap and a mask drawable is multiplied over it. The mask is decoded once and
 * cached. The combined bitmap is replaced on each new image after the previous one is recycled.
 * Out-of-memory errors are logged and leave the view with no image.
 */
package com.evvalor.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.evvalor.utilities.Bitmaps;
import com.evvalor.utilities.Breadcrumbs;

/**
 * extend imageview class in order to mask the image to a circle
 */
public class CircularImageView extends ImageView{
	private Paint mPaint;
	private Rect mDestRect;

	private Bitmap mMaskBitmap;
	private Bitmap mCombinedBitmap;
	private Canvas mCombinedCanvas;

	public CircularImageView(Context context, AttributeSet attrs){
		super(context, attrs);
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.WHITE);
		mDestRect = new Rect();
	}

	@Override
	public void setImageBitmap(Bitmap bitmap){
		// Null clears the image without touching the cached buffers.
		if(bitmap == null){
			super.setImageBitmap(null);
		}else{
			// A null result from masking also clears the image.
			super.setImageBitmap(getMaskedBitmap(bitmap));
		}
	}

	private Bitmap getCircleMaskBitmap(){
		// Decoded lazily; after an out-of-memory failure it stays null, so the next call tries
		// again.
		if(mMaskBitmap == null){
			try{
				mMaskBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.circle_mask);
			}catch(OutOfMemoryError e){
				Breadcrumbs.dropHandledException(this, e, "Failed to getCircleMaskBitmap");
			}
		}

		return mMaskBitmap;
	}

	private Bitmap getMaskedBitmap(Bitmap bitmap){
		// The combined bitmap from the previous call is recycled before a new one is made for this
		// image.
		Bitmaps.safeRecycle(mCombinedBitmap);

		try{
			mCombinedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

			Bitmap maskBitmap = getCircleMaskBitmap();

			if(mCombinedBitmap != null && maskBitmap != null){
				mCombinedCanvas = new Canvas(mCombinedBitmap);
				// A fresh canvas clips to the whole bitmap, so the destination rect matches the
				// source size and the mask is scaled to fill it.
				mCombinedCanvas.getClipBounds(mDestRect);

				mPaint.setXfermode(null);
				mCombinedCanvas.drawBitmap(bitmap, null, mDestRect, mPaint);
				// MULTIPLY scales each image pixel by the matching mask pixel, so the mask's shape
				// decides what stays visible.
				mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
				mCombinedCanvas.drawBitmap(mMaskBitmap, null, mDestRect, mPaint);
			}else{
				return null;
			}
		}catch(OutOfMemoryError e){
			Breadcrumbs.dropHandledException(this, e, "Failed to copy bitmap");
			return null;
		}

		return mCombinedBitmap;
	}
}
