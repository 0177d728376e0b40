/*
 * Item decoration that leaves a gap below every list row and paints a drawable divider into it,
 * inset by the same pixel amount on both sides, plus one extra divider along the list's top edge.
 */
package com.ralsalix.app.views.search;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

final class DividerDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;
    private final int leftInset;

    @Override
    public void getItemOffsets(Rect outRect, int itemPos, RecyclerView parent) {
        // Only the bottom offset is set, equal to the drawable's intrinsic height; for example, a
        // 2 px divider gives each row a 2 px gap below it.
        outRect.set(0, 0, 0, this.divider.getIntrinsicHeight());
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int top;
        int leftPadding = this.leftInset;
        // The right edge mirrors the left inset: a width of 1080 with an inset of 72 draws from x
        // 72 to x 1008.
        int rightPadding = parent.getWidth() - this.leftInset;
        int dividerHeight = this.divider.getIntrinsicHeight();
        int itemCount = parent.getChildCount();

        for (int i = 0; i < itemCount; ++i) {
            View view = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();

            top = view.getBottom() + params.bottomMargin;
            this.divider.setBounds(leftPadding, top, rightPadding, top + dividerHeight);
            this.divider.draw(canvas);

            // Child 0 is the first attached child, not adapter position 0, so this line is drawn
            // at y 0 of the list on every pass, even when scrolled.
            if (i == 0) {
                this.divider.setBounds(leftPadding, 0, rightPadding, dividerHeight);
                this.divider.draw(canvas);
            }
        }
    }

    DividerDecoration(Context context, int resId, int insetPx) {
        this.divider = ContextCompat.getDrawable(context, resId);
        this.leftInset = insetPx;
    }
}
