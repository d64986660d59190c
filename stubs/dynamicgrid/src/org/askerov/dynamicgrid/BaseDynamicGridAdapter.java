// Stand-in for DynamicGrid (org.askerov.dynamicgrid), which no registry here serves.
// An adapter over a reorderable list of items, used by DynamicGridView.
package org.askerov.dynamicgrid;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Adapter whose items can be moved around; subclasses implement {@code getView}. */
public abstract class BaseDynamicGridAdapter extends BaseAdapter {
    private final int columnCount;
    private final List<Object> items = new ArrayList<Object>();

    public BaseDynamicGridAdapter(Context context, int columnCount) {
        this.columnCount = columnCount;
    }

    /** Replaces all items and notifies observers. */
    public void set(List<?> newItems) {
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        notifyDataSetChanged();
    }

    /** The items in their current order (read-only view). */
    public List<Object> getItems() {
        return Collections.unmodifiableList(items);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    /** Id derived from the item's identity, so it follows the item when it moves. */
    @Override
    public long getItemId(int position) {
        return System.identityHashCode(items.get(position));
    }

    public int getColumnCount() {
        return columnCount;
    }

    /** Moves the item at {@code from} to index {@code to}, shifting the others, and notifies. */
    public void reorderItems(int from, int to) {
        if (from == to || from < 0 || to < 0 || from >= items.size() || to >= items.size()) {
            return;
        }
        items.add(to, items.remove(from));
        notifyDataSetChanged();
    }
}
