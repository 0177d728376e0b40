/*
 * Compound view that inflates hint_view into itself and exposes setters for its titleTextBold text
 * and titleIconBold icon children.
 */
package com.ralsalix.app.views.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.ralsalix.app.R;

public final class HintView extends ConstraintLayout {

    private TextView titleText;
    private ImageView titleIcon;

    public HintView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HintView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        // Inflating with this as root attaches the layout's children here, which is why the
        // lookups below must come after it.
        View.inflate(context, R.layout.hint_view, this);

        View findViewById = findViewById(R.id.titleTextBold);
        titleText = (TextView) findViewById;

        View findViewById2 = findViewById(R.id.titleIconBold);
        titleIcon = (ImageView) findViewById2;
    }

    public final void setIcon(int icon) {
        ImageView imageView = titleIcon;
        // icon is a drawable resource id, resolved through ContextCompat against this view's
        // context.
        imageView.setImageDrawable(ContextCompat.getDrawable(getContext(), icon));
    }

    public final void setText(String text) {
        TextView textView = titleText;
        textView.setText(text);
    }
}
