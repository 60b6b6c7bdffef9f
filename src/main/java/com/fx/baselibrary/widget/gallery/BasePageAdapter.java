/*
 * Each instantiateItem call makes a new page view, binds it, adds it to the container and returns
 * the view itself as the page's key. That is why isViewFromObject compares by identity.
 * destroyItem only removes the view, so nothing is recycled. Items can only be appended.
 */
package com.fx.baselibrary.widget.gallery;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Pager adapter over a list of items: each page is made by {@link #newView} and filled by {@link #bindView}. */
public abstract class BasePageAdapter<T> extends PagerAdapter {
    private final Context context;
    private final List<T> items = new ArrayList<>();

    public BasePageAdapter(Context context) {
        this.context = context;
    }

    public abstract View newView(Context context, T data, ViewGroup parent);

    public abstract void bindView(View view, int position, T data);

    public void addAll(Collection<? extends T> data) {
        items.addAll(data);
        // PagerAdapter's default getItemPosition keeps existing pages, so only the page count
        // changes for the pager.
        notifyDataSetChanged();
    }

    public T getData(int position) {
        // Gives null instead of throwing for a position outside the list.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override public int getCount() { return items.size(); }

    @Override public boolean isViewFromObject(View view, Object object) { return view == object; }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        T data = getData(position);
        View view = newView(context, data, container);
        bindView(view, position, data);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
