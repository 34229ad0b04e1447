/*
 * Image view for one page of the annotation pager, showing a gallery item's thumbnail and, for
 * videos, a play glyph over its centre. init must run before the view draws. It stores the page
 * index, item and adapter, wires the close button to the adapter's removeClicked, and creates the
 * paint and glyph bitmap. Each draw also sets the adapter's progress bar according to the item's
 * type.
 */
package com.evvalor.apps.fuse;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.evvalor.apps.fuse.Annotation.AnnotationActivity;
import com.evvalor.utilities.XLog;

public class PagedImageView extends ImageView {

    public GalleryItem item;
    private AnnotationActivity.ImagePagerAdapter mPagerAdapter;

    private int index;
    static final int TEXT_SIZE = 40;
    private Paint mPaint;

    private Bitmap mBmpPlayGlyph;
    private Rect mSrcRect;
    private Rect mDstRect;

    public PagedImageView(Context context) {
        super(context);
    }

    public PagedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PagedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void init(final int curIndex, GalleryItem newItem, AnnotationActivity.ImagePagerAdapter adapter, View closeButton) {
        index = curIndex;
        item = newItem;
        mPagerAdapter = adapter;
        // The listener captures curIndex as it was at this call, so the close button removes that
        // page index.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPagerAdapter.removeClicked(curIndex);
                invalidate();
            }
        });
        mPaint = new Paint();
        mPaint.setColor(Color.RED);
        mPaint.setTextSize(TEXT_SIZE);
        mBmpPlayGlyph = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.preview_play_button);
        mSrcRect = new Rect();
        mDstRect = new Rect();
    }

    public void updateGalleryItem(GalleryItem newSource) {
        XLog.e(this, "Got a cursor in there, should have updated the image");
        item = newSource;
        setImageBitmap(newSource.loadThumbnail(getContext()));
        invalidate();
        mPagerAdapter.notifyDataSetChanged();
    }

    public int getIndex() {
        return index;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Matrix matrix = getImageMatrix();
        float[] main = new float[9];
        matrix.getValues(main);
        float scaleX = main[Matrix.MSCALE_X];
        float scaleY = main[Matrix.MSCALE_Y];
        float transX = main[Matrix.MTRANS_X];
        float transY = main[Matrix.MTRANS_Y];
        // A drawable must already be set when the view draws, since its bounds are read here.
        Rect drawableBounds = getDrawable().getBounds();
        // The progress bar is a field of the adapter, so each page's draw sets it for every page
        // using that adapter; it is visible only while the item is a SplittingProgressGalleryItem.
        if (item instanceof VideoGalleryItem) {
            onDrawVideoAncillary(canvas, drawableBounds, transX, transY, scaleX, scaleY);
            mPagerAdapter.mProgressBar.setVisibility(View.GONE);
        }
        else if (item instanceof SplittingProgressGalleryItem){
            mPagerAdapter.mProgressBar.setVisibility(View.VISIBLE);
        }
        else {
            mPagerAdapter.mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * The glyph is scaled into the middle 30% of each canvas dimension: a 1000 by 800 canvas gives
     * the destination rectangle (350, 280, 650, 520).
     */
    private void onDrawVideoAncillary(Canvas canvas, Rect drawableBounds, float transX, float transY, float scaleX, float scaleY) {
        // Scale the play glyph into the central part of the canvas.
        mSrcRect.set(0, 0, mBmpPlayGlyph.getWidth(), mBmpPlayGlyph.getHeight());
        mDstRect.set((int)(canvas.getWidth()* 0.35), (int)(canvas.getHeight() * 0.35),
                (int)(canvas.getWidth()* 0.65), (int)(canvas.getHeight() * 0.65));

        canvas.drawBitmap(mBmpPlayGlyph, mSrcRect, mDstRect, null);
    }
}
