/*
 * Makes each page's fragment from its class name with Fragment.instantiate and the items' context.
 * instantiateItem may return a fragment the FragmentManager already holds instead of calling
 * getItem, so pages is filled there rather than in getItem. destroyItem removes the entry, so
 * getPage returns null for positions the pager doesn't currently hold.
 */
package com.fx.baselibrary.widget.tabLayout

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.util.SparseArray
import android.view.ViewGroup

/** Pager adapter of fragment pages; [getPage] gives the fragment the pager shows at a position. */
class FragmentPagerItemAdapter(fm: FragmentManager, private val items: FragmentPagerItems) : FragmentPagerAdapter(fm) {
    private val pages = SparseArray<Fragment>()

    override fun getCount() = items.size

    override fun getItem(position: Int): Fragment = Fragment.instantiate(items.context, items[position].clazz.name)

    override fun getPageTitle(position: Int): CharSequence = items[position].title

    override fun instantiateItem(container: ViewGroup, position: Int): Any =
            super.instantiateItem(container, position).also { pages.put(position, it as Fragment) }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        pages.remove(position)
        super.destroyItem(container, position, `object`)
    }

    fun getPage(position: Int): Fragment? = pages.get(position)
}
