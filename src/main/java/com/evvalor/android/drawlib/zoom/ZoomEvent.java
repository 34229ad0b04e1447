package com.evvalor.android.drawlib.zoom;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * ZoomEvent represents a particular zoom value at a point 
 * on an Android View's surface. It allows for changes in scale to
 * be calculated from an initial view state, and manages the actual
 * corners of the image using the other values. 
 */
public class ZoomEvent implements Parcelable {
    /**
     * x and y are the top-left corner of the visible region as fractions of the drawing size. The
     * visible width and height are 1/scale of the drawing. NO_SCALE_EVENT shows the whole drawing.
     */
    public final float x;
    public final float y;
    public final float scale;
    
    public static final ZoomEvent NO_SCALE_EVENT = new ZoomEvent(0, 0, 1);
    
    public static final Parcelable.Creator<ZoomEvent> CREATOR = new Parcelable.Creator<ZoomEvent>() {
        
        @Override
        public ZoomEvent createFromParcel(Parcel source) {
            return new ZoomEvent(source);
        }

        @Override
        public ZoomEvent[] newArray(int size) {
            return new ZoomEvent[size];
        }
    };
    
    public ZoomEvent(float x, float y, float scale) {
        this.x = x;
        this.y = y;
        this.scale = scale;
    }
    
    /**
     * Returns a new event with the scale multiplied by the given factor, 
     * clamped between 1 and 4, and x,y moved so the zoomed area keeps 
     * the same center.
     * 
     * @param scaleMultiplier
     * 
     * @return A new scale event.
     */
    public ZoomEvent getScaledEvent(float scaleMultiplier) {
        // Clamp so the view never zooms out past the full drawing or in past 4x.
        float scale = Math.max(1, Math.min(4f,  this.scale * scaleMultiplier));
        
        // The region's center is x + 1/(2*scale). Holding it fixed gives the new x. For example, x
        // 0 going from scale 1 to 2 gives 0 + 0.5 - 0.25 = 0.25, so the region spans 0.25..0.75
        // and is still centered at 0.5.
        float centerX = this.x + (1f / (this.scale * 2f)) - (1f / (scale * 2f));
        float centerY = this.y + (1f / (this.scale * 2f)) - (1f / (scale * 2f));
        
        return new ZoomEvent(centerX, centerY, scale);
    }
    
    /**
     * Gets a new ZoomRect for the parent with the same width and 
     * height used for both the drawing and the actual size. 
     * 
     * @return The new ZoomRect instance.
     */
    public Rect getZoomRect(float parentWidth, float parentHeight) {
        return getZoomRect(parentWidth, parentHeight, parentWidth, parentHeight);
    }
    
    /**
     * Calculates a zoom rect for a drawing of the given width and height, 
     * offset by half the difference between the drawing size and the 
     * actual size.
     * 
     * @param w - the drawing width
     * @param h - the drawing height
     * @param surfaceWidth - the actual width
     * @param surfaceHeight - the actual height
     * @return a Rect with the left, top, right, bottom of the zoomed region
     */
    public Rect getZoomRect(float w, float h, float surfaceWidth, float surfaceHeight) {
        Rect zoomRect = new Rect();
        // Shifting by half the size difference centers the drawing on the surface. For example, w
        // 1000, surfaceWidth 800 and x 0 give left -100.
        zoomRect.left = (int) (x * w - ((w - surfaceWidth) / 2f));
        zoomRect.top = (int) (y * h - ((h - surfaceHeight) / 2f));
        // The width comes from the drawing size, not the surface. For example, w 1000 at scale 2
        // gives a width of 500.
        zoomRect.right = zoomRect.left + (int) (w / scale);
        zoomRect.bottom = zoomRect.top + (int) (h / scale);
        return zoomRect;
    }
    
    /**
     * Fields must be read in the same order writeToParcel writes them.
     */
    private ZoomEvent(Parcel in) {
        this.x = in.readFloat();
        this.y = in.readFloat();
        this.scale = in.readFloat();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(x);
        dest.writeFloat(y);
        dest.writeFloat(scale);
    }
    
    @Override
    public String toString() {
        return String.format("ZoomEvent( x: %.2f y: %.2f scale: %.2f", x, y, scale);
    }
}
