/*
 * Keeps its items in a private list and serves them to a list view. Each method that changes the
 * list calls notifyDataSetChanged afterwards, so the attached view asks again for the count and
 * the rows. Item ids are simply the positions.
 */
package com.fx.baselibrary.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** List adapter over an array of items: a row is made by {@link #newView} once and filled by {@link #bindView}. */
public abstract class ArraysAdapter<T> extends BaseAdapter {
    protected final Context context;
    protected final LayoutInflater mInflater;
    private final List<T> items = new ArrayList<>();

    public ArraysAdapter(Context context) {
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
    }

    public abstract View newView(int position, T data, ViewGroup parent);

    public abstract void bindView(View view, int position, T data);

    @Override public int getCount() { return items.size(); }

    @Override public T getItem(int position) { return items.get(position); }

    @Override public long getItemId(int position) { return position; }

    /**
     * Matches by equals and returns -1 when no item matches.
     */
    public int getPosition(T item) { return items.indexOf(item); }

    public void add(T item) {
        items.add(item);
        notifyDataSetChanged();
    }

    public void addAll(Collection<? extends T> collection) {
        items.addAll(collection);
        notifyDataSetChanged();
    }

    public void remove(T item) {
        // Only the first equal item is removed. An absent item leaves the list unchanged, but the
        // view is still notified.
        items.remove(item);
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        T data = getItem(position);
        // A recycled row skips newView, yet bindView runs every time. So bindView must set
        // everything a row shows, or a reused row keeps values from an earlier item.
        View view = convertView != null ? convertView : newView(position, data, parent);
        bindView(view, position, data);
        return view;
    }
}
