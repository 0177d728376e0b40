/*
 * Holds the title, icon and container views of one result row and paints its selected or default
 * look. It forwards taps on the whole row or on its container to an ItemListener, passing the
 * holder itself so the receiver can read the row's current position.
 */
package com.ralsalix.app.views.search;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.device.ThrottledClickListener;

import com.ralsalix.app.R;

final class ResultViewHolder extends RecyclerView.ViewHolder {

    private final View containerView;
    private final ImageView iconView;
    private final TextView titleView;

    void setTitle(String text) {
        this.titleView.setText(text);
    }

    void bindState(boolean isLastBound, boolean isEditable) {
        // isLastBound alone picks between the checked icon with the selected colour and the
        // unchecked icon with the default colour.
        this.iconView.setImageResource(isLastBound ? R.drawable.icon_checked : R.drawable.icon_unchecked);
        this.titleView.setTextColor(ContextCompat.getColor(
                this.itemView.getContext(), (isLastBound ? R.color.colorSelected : R.color.colorDefault)));
    }

    void setOnItemClick(ItemListener listener) {
        // setOnClickListener replaces any earlier listener, so rebinding a recycled holder does
        // not stack handlers; with a null listener, taps do nothing.
        this.itemView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (listener != null) {
                    listener.onItemSelected(ResultViewHolder.this);
                }
            }
        });
    }

    void setOnContainerClick(ItemListener listener) {
        // Uses the same callback as the row tap; the caller tells the two apart only by which
        // listener it passes here.
        this.containerView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (listener != null) {
                    listener.onItemSelected(ResultViewHolder.this);
                }
            }
        });
    }

    ResultViewHolder(View view) {
        super(view);
        this.titleView = view.findViewById(R.id.resultTitle);
        this.iconView = view.findViewById(R.id.resultIcon);
        this.containerView = view.findViewById(R.id.resultContainer);
    }

    interface ItemListener {
        void onItemSelected(ResultViewHolder current);
    }
}
