package com.fx.baselibrary.widget.gallery;

import android.content.Context;

/** Pages of a pager shown with a {@link CirclePageIndicator} (one dot a page). */
public abstract class BasePageIndicatorAdapter<T> extends BasePageAdapter<T> {
    public BasePageIndicatorAdapter(Context context) {
        super(context);
    }
}
