/*
 * Text view that loads a typeface from the asset file named by its fontAsset styleable attribute
 * and applies it, keeping the inherited typeface if loading fails.
 */
package com.ralsalix.app.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.ralsalix.app.R;

public final class StylizedTextView extends AppCompatTextView {

    private void applyTypefaceAttr(final AttributeSet attrSet) {
        if (attrSet == null) return;
        TypedArray typedArray = this.getContext().obtainStyledAttributes(attrSet, R.styleable.StylizedTextView);
        try {
            // getString returns null when the attribute is unset; any exception from loading the
            // asset is caught and ignored, which leaves the typeface set by super.
            final String assetFileName = typedArray.getString(R.styleable.StylizedTextView_fontAsset);
            final Typeface typeface = Typeface.createFromAsset(this.getContext().getAssets(), assetFileName);
            this.setTypeface(typeface);
        } catch (Exception ignored) {
        } finally {
            // Runs on success and on failure alike, so the TypedArray is always recycled.
            typedArray.recycle();
        }
    }

    public StylizedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.applyTypefaceAttr(attrs);
    }
}
