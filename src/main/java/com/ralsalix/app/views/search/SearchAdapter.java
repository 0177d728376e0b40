/*
 * Recycler adapter that keeps its own list of devices, sorted with last-bound devices first and
 * then by name and address. It binds each device to a ResultViewHolder and turns row taps into
 * device clicks and container taps into rename requests on a SearchListener. Positions are read
 * from the holder at tap time and used to index the same list.
 */
package com.ralsalix.app.views.search;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.devices.db.Device;

import search.SearchListener;

import com.ralsalix.app.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class SearchAdapter extends RecyclerView.Adapter {

    private final List items = new ArrayList();
    private SearchListener listener;

    void setItems(List items) {
        this.items.clear();
        this.items.addAll(items);
        // Last-bound devices go first, with ties broken by name and then address: bound "z",
        // unbound "b" and unbound "a" sort to z, a, b. addAll throws on a null list.
        this.items.sort(comparator.thenComparing(Device::getName).thenComparing(Device::getAddress));

        this.notifyDataSetChanged();
    }

    void clearItems() {
        this.items.clear();
        this.notifyDataSetChanged();
    }

    Comparator<Device> comparator = (o1, o2) -> compareItems(o1, o2);

    void setListener(SearchListener listener) {
        this.listener = listener;
    }

    private void onItemClick(ResultViewHolder item) {
        int position = item.getAdapterPosition();
        // A row whose data changed since its last layout has no position yet.
        if (position == RecyclerView.NO_POSITION) return;
        // Re-applies the stored device's state to the tapped row before telling the listener.
        Device itemRef = (Device) items.get(position);
        item.bindState(itemRef.isLastBound(), itemRef.isEditable());
        if (listener != null) {
            listener.onDeviceClick(position, itemRef);
        }
    }

    private void onContainerClick(ResultViewHolder item) {
        int position = item.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) return;
        Device itemRef = (Device) items.get(position);
        if (listener != null) {
            listener.onRenameRequest(position, itemRef);
        }
    }

    /**
     * Listeners are reattached on every bind because a recycled holder shows a different position
     * each time. Container taps reach onContainerClick.
     */
    void bindItem(ResultViewHolder item, int position) {
        Device device = (Device) items.get(position);
        item.setTitle(device.getName());
        item.bindState(device.isLastBound(), device.isEditable());
        item.setOnItemClick(current -> onItemClick(current));
        item.setOnContainerClick(current -> onContainerClick(current));
    }

    @Override
    public ResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ResultViewHolder(
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.result_item, parent, false)
        );
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindItem((ResultViewHolder) viewHolder, position);
    }

    boolean hasNoItems() {
        return items.isEmpty();
    }

    private static int compareItems(Device item1, Device item2) {
        // Returns -1 when only item1 is last-bound and 1 when only item2 is, so last-bound items
        // sort ahead; equal flags give 0 and leave the later comparisons to decide.
        if (item2.isLastBound() == item1.isLastBound()) return 0;
        if (item2.isLastBound()) {
            return 1;
        } else {
            return -1;
        }
    }
}
