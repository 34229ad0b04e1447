/*
 * Declares a TextureView subclass whose only code passes the inflation context and attributes to
 * TextureView.
 */
package com.evvalor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * TextureView base of ScaledGLTextureView.
 */
public class GLTextureView extends TextureView {

    public GLTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
