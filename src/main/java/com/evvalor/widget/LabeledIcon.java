/*
 * Stacks two full-size children in a FrameLayout: a single-line TextView that shows the label with
 * the icon as its top compound drawable, and an ImageView overlay that is visible only while the
 * view is disabled. The constructor sets a fixed square icon size and vertical padding, adds both
 * children, then reads the label, glyph and disabledDrawable XML attributes. A resource id of 0 is
 * turned into a null drawable, which clears the icon or overlay image.
 */
package com.evvalor.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvalor.utilities.PixelCalculator;

public class LabeledIcon extends FrameLayout {
    /**
     * One shared LayoutParams instance is used for both addView calls, so the label and the
     * overlay always fill the whole frame and the overlay covers the label completely.
     */
    private static final LayoutParams MATCH_PARENT_PARAMS = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

    private Rect mIconBounds;
    private TextView mLabledIcon;
    private ImageView mDisabledOverlay;

    public LabeledIcon( Context context ) {
        this( context, null );
    }

    public LabeledIcon( Context context, AttributeSet attrs ) {
        super( context, attrs );

        int iconHeight = PixelCalculator.convertDipToPixels( context, 44 );
        // setCompoundDrawables draws a drawable at its existing bounds, so every icon is forced
        // into this square, whatever its own size is.
        mIconBounds = new Rect( 0, 0, iconHeight, iconHeight );
        int labeledIconVerticalPadding = PixelCalculator.convertDipToPixels( context, 10 );
        setPadding( 0, labeledIconVerticalPadding, 0, labeledIconVerticalPadding );
        // The text view is added before the overlay so the overlay draws on top of it. Both
        // children must exist before the attribute reads below, because those reads write into
        // them.
        attachTextView();
        attachDisabledOverlay();

        TypedArray a = context.obtainStyledAttributes( attrs, R.styleable.LabeledIcon );
        mLabledIcon.setText( a.getString( R.styleable.LabeledIcon_label ) );
        // getResourceId returns the default 0 when the attribute is absent, which
        // getDrawableOrNull maps to null, leaving no icon.
        setIcon( a.getResourceId( R.styleable.LabeledIcon_glyph, 0 ) );
        setDisabledDrawable( a.getResourceId( R.styleable.LabeledIcon_disabledDrawable, 0 ) );
        a.recycle();
    }

    private void attachDisabledOverlay() {
        mDisabledOverlay = new ImageView( getContext() );
        mDisabledOverlay.setScaleType( ImageView.ScaleType.FIT_CENTER );
        // Starts hidden because a new view is enabled; setEnabled keeps it in step after that.
        mDisabledOverlay.setVisibility( INVISIBLE );
        addView( mDisabledOverlay, MATCH_PARENT_PARAMS );
    }

    @Override
    public void setEnabled( boolean enabled ) {
        super.setEnabled( enabled );
        if( enabled ) {
            mDisabledOverlay.setVisibility( View.INVISIBLE );
        } else {
            mDisabledOverlay.setVisibility( View.VISIBLE );
        }
    }

    private void attachTextView() {
        mLabledIcon = new TextView( getContext() );
        mLabledIcon.setGravity( Gravity.CENTER_HORIZONTAL );
        mLabledIcon.setSingleLine();
        mLabledIcon.setEllipsize( TextUtils.TruncateAt.MIDDLE );
        addView( mLabledIcon, MATCH_PARENT_PARAMS );
    }

    public void setIcon( int id ) {
        setIcon( getDrawableOrNull( id ) );
    }

    private Drawable getDrawableOrNull( int id ) {
        Drawable result = null;
        // 0 is used here as the no-resource value, matching the default passed to getResourceId in
        // the constructor.
        if( (0 != id) ) {
            result = getContext().getResources().getDrawable( id );
        }
        return result;
    }

    public void setIcon( Drawable drawable ) {
        if( drawable != null ) {
            // A null drawable clears the top drawable. Any other drawable is resized to
            // mIconBounds before it is placed above the text.
            drawable.setBounds( mIconBounds );
        }
        mLabledIcon.setCompoundDrawables( null, drawable, null, null );
    }

    public void setLabel( CharSequence label ) {
        mLabledIcon.setText( label );
    }

    public void setDisabledDrawable( int drawableId ) {
        setDisabledDrawable( getDrawableOrNull( drawableId ) );
    }

    public void setDisabledDrawable( Drawable drawable ) {
        mDisabledOverlay.setImageDrawable( drawable );
        // A redraw is requested only when the overlay is currently showing, which happens only
        // while disabled.
        if( !isEnabled() ) {
            mDisabledOverlay.invalidate();
        }
    }

}
