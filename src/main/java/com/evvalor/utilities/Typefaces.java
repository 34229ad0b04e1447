/*
 * Applies font files from the app's assets to text. Typefaces are loaded by asset path and kept in
 * a small shared LRU cache, so repeated requests for the same path reuse one Typeface. The wrap
 * method spans a whole CharSequence with a span that swaps the paint's typeface during both
 * measuring and drawing. Holder stores an AssetManager and a path, and resolves the font lazily
 * through the same cache.
 */
package com.evvalor.utilities;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.MetricAffectingSpan;
import android.util.LruCache;

public class Typefaces {

    /**
     * Each entry counts as size 1, so loading a sixth distinct path evicts the least recently used
     * font, which is recreated from the asset on its next request.
     */
    private static final LruCache<String, Typeface> CACHE = new LruCache<String, Typeface>(5); // Max 5 fonts at a time

    public static CharSequence wrap(Context context, CharSequence text, String typeFacePath) {
        // Null or empty text is returned as is, without loading any font.
        if (!TextUtils.isEmpty(text)) {
            CustomTypefaceSpan typeFaceSpan = new CustomTypefaceSpan(resolveTypeface(context, typeFacePath));

            return Strings.getSpanned(text, typeFaceSpan);
        }

        return text;
    }

    public static Typeface resolveTypeface(AssetManager assetManager, String typeFacePath) {
        Typeface typeFace = CACHE.get(typeFacePath);

        if (typeFace == null) {
            typeFace = Typeface.createFromAsset(assetManager, typeFacePath);
            CACHE.put(typeFacePath, typeFace);
        }

        return typeFace;
    }

    public static Typeface resolveTypeface(Context context, String typeFacePath) {
        return resolveTypeface(context.getAssets(), typeFacePath);
    }

    public static class CustomTypefaceSpan extends MetricAffectingSpan {

        private final Typeface mCustom;

        public CustomTypefaceSpan(Typeface type) {
            mCustom = type;
        }

        @Override
        public void updateMeasureState(TextPaint p) {
            p.setTypeface(mCustom);

            // OR-ing keeps the paint's existing flags and only adds subpixel positioning.
            p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        }

        @Override
        public void updateDrawState(TextPaint tp) {
            tp.setTypeface(mCustom);

            tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        }
    }

    public static class Holder {

        /**
         * Keeping the AssetManager rather than the Context lets get() resolve the font later
         * through the shared cache.
         */
        private final AssetManager mAssetManager;
        private final String mPath;

        public Holder(Context context, String assetPath) {
            mAssetManager = context.getAssets();
            mPath = assetPath;
        }

        public Typeface get() {
            return resolveTypeface(mAssetManager, mPath);
        }
    }
}
