/*
 * setup rebuilds the tabs as equal-width TextViews, one per title, each with the icon at the same
 * index looked up by drawable name. Clicking a tab moves the pager to that index. The bar listens
 * to the pager through pageListener: it marks the selected page's tab and forwards every event to
 * the single listener set by setOnPageChangeListener.
 */
package com.fx.baselibrary.widget.tabLayout

import android.content.Context
import android.content.res.ColorStateList
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.fx.baselibrary.R

/** Bottom tab bar of a ViewPager: one tab per title with its icon; a tab press selects its page. */
class BottomTabLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    /**
     * Only one outside listener is kept, and a new one replaces it. It can be set before or after
     * setup.
     */
    private var listener: ViewPager.OnPageChangeListener? = null
    private val pageListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            listener?.onPageScrolled(position, positionOffset, positionOffsetPixels)
        }

        override fun onPageSelected(position: Int) {
            select(position)
            listener?.onPageSelected(position)
        }

        override fun onPageScrollStateChanged(state: Int) {
            listener?.onPageScrollStateChanged(state)
        }
    }

    init {
        orientation = HORIZONTAL
    }

    fun setup(viewPager: ViewPager, config: PageConfig) {
        removeAllViews()
        // The selected state gets appColor. The empty state set matches every other state and
        // gives gray 0xFF888888.
        val colors = ColorStateList(arrayOf(intArrayOf(android.R.attr.state_selected), intArrayOf()),
                intArrayOf(resources.getColor(R.color.appColor), 0xFF888888.toInt()))
        config.titles.forEachIndexed { i, title ->
            val icon = config.icons.getOrNull(i)?.let { resources.getIdentifier(it, "drawable", context.packageName) } ?: 0
            addView(TextView(context).apply {
                text = title
                gravity = Gravity.CENTER
                setTextColor(colors)
                setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0)
                setOnClickListener { viewPager.currentItem = i }
            }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
        // Removing the listener first means a second setup call doesn't register it twice, which
        // would forward every event twice.
        viewPager.removeOnPageChangeListener(pageListener)
        viewPager.addOnPageChangeListener(pageListener)
        // No page-selected event arrives for the page already showing, so its tab is marked here.
        select(viewPager.currentItem)
    }

    fun setOnPageChangeListener(listener: ViewPager.OnPageChangeListener) {
        this.listener = listener
    }

    private fun select(position: Int) {
        // Exactly one tab is selected when position is in range; otherwise none is.
        for (i in 0 until childCount) getChildAt(i).isSelected = i == position
    }
}
