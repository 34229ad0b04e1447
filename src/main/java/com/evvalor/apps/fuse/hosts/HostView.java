/*
 * Renders one host as a single-line text row: a machine-type glyph sits left of the host's
 * friendly name, and the text is theme red when the host is selected and white otherwise. The
 * constructors fix padding, ellipsizing and text style once, and setItem refreshes glyph, color
 * and text for each host.
 */
package com.evvalor.apps.fuse.hosts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.evvalor.apps.fuse.MachineType;
import com.evvalor.apps.fuse.R;
import com.evvalor.utilities.AspectRatioResizer;
import com.evvalor.utilities.PixelCalculator;

public class HostView extends TextView
{
   public HostView(Context context)
   {
      this(context, null);
   }

   public HostView(Context context, AttributeSet attrs)
   {
      super(context, attrs);
      setBackgroundColor(Color.TRANSPARENT);
      // 10 dp in pixels serves as the padding on every side and as the gap between glyph and text.
      int padding = PixelCalculator.convertDipToPixels(getContext(), 10);
      setPadding(padding, padding, padding, padding);
      setCompoundDrawablePadding(padding);
      setSingleLine();
      setEllipsize(TextUtils.TruncateAt.MIDDLE);
      setTextAppearance(getContext(), android.R.style.TextAppearance_Large);
   }

   public void setItem(final Host item)
   {
      Drawable d = MachineType.getGlyphForMachineType(getContext(), item.Platform,
            item.MachineType, item.mIsSelected);

      int size = PixelCalculator.convertDipToPixels(getContext(), 32f);
      Rect bounds = AspectRatioResizer.sizeForAspectRatio(size, size, d.getIntrinsicWidth(),
            d.getIntrinsicHeight());
      // setCompoundDrawables relies on the drawable's own bounds, so they must be set first; the
      // glyph is fitted inside a 32 dp square that keeps its aspect ratio.
      d.setBounds(bounds);
      setCompoundDrawables(d, null, null, null);

      if (item.mIsSelected)
         setTextColor(getResources().getColor(R.color.theme_red));
      else
         setTextColor(0xFFFFFFFF);

      setText(item.FriendlyName);
   }
}
