/*
 * Keeps its own ArrayList of items behind the BaseAdapter count, item and id lookups. addAll and
 * clear change that list but don't call notifyDataSetChanged, so callers do so after changing the
 * data.
 */
package space.cymeria.clib.common.ctrl.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A BaseAdapter over an ArrayList; subclasses build the rows in getView.
 */
public abstract class CBaseArrayListAdapter<T> extends BaseAdapter {
    private final LayoutInflater mInflater;
    private final ArrayList<T> mList = new ArrayList<T>();

    public CBaseArrayListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    protected View inflate(int layout) {
        // With no parent given, the root layout parameters from the row's XML are not applied.
        return mInflater.inflate(layout, null);
    }

    @Override
    public T getItem(int position) {
        return mList.get(position);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, so an item's id changes when items before it are removed.
        return position;
    }

    /**
     * A null collection adds nothing.
     */
    public void addAll(Collection<? extends T> items) {
        if (items != null) {
            mList.addAll(items);
        }
    }

    public void clear() {
        mList.clear();
    }
}
