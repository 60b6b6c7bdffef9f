/*
 * Draws realCount dots and fills the dot of the current page. It registers itself as the pager's
 * page-change listener. Without snap, the fill follows the scroll through page and offset. With
 * snap, it jumps only when a page is selected. realCount is set separately from the pager.
 */
package com.fx.baselibrary.widget.gallery

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.View

/** One dot a page under a ViewPager; the current page's dot is filled. */
class CirclePageIndicator @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs), ViewPager.OnPageChangeListener {
    /**
     * The default is 3dp. Setting it triggers a new layout, because the measured size depends on
     * it.
     */
    var radius = 3 * resources.displayMetrics.density
        set(value) { field = value; requestLayout() }
    private val pagePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private var pager: ViewPager? = null
    private var realCount = 0
    private var snap = false
    private var centered = true
    private var righted = false
    private var page = 0
    private var offset = 0f

    fun setViewPager(viewPager: ViewPager) {
        // Unregisters from any previous pager, so an old pager no longer moves the dots.
        pager?.removeOnPageChangeListener(this)
        pager = viewPager
        viewPager.addOnPageChangeListener(this)
        page = viewPager.currentItem
        invalidate()
    }

    fun setRealCount(count: Int) { realCount = count; requestLayout() }
    fun setSnap(snap: Boolean) { this.snap = snap; invalidate() }
    fun setCentered(centered: Boolean) { this.centered = centered; invalidate() }
    fun setRighted(righted: Boolean) { this.righted = righted; invalidate() }
    fun setPageColor(color: Int) { pagePaint.color = color; invalidate() }
    fun setFillColor(color: Int) { fillPaint.color = color; invalidate() }
    fun setStrokeColor(color: Int) { strokePaint.color = color; invalidate() }
    fun setStrokeWidth(width: Float) { strokePaint.strokeWidth = width; invalidate() }

    /** The dot of the current page (the pager may repeat its pages: positions wrap by the real count). */
    private val currentDot: Int get() = if (realCount > 0) page % realCount else 0

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The width is n dots plus n-1 gaps of one radius. For example, 4 dots of radius 6 give 48
        // + 18 = 66, plus padding. The extra 1 pixel covers what toInt cuts off.
        val w = paddingLeft + paddingRight + (realCount * 2 * radius + (realCount - 1).coerceAtLeast(0) * radius).toInt() + 1
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize((paddingTop + paddingBottom + 2 * radius).toInt() + 1, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        if (realCount == 0) return
        val step = 3 * radius
        val total = (realCount - 1) * step
        // centered takes priority over righted, and left is the center x of the first dot.
        // Centering uses the full width and ignores padding. For example, width 100 with 4 dots of
        // radius 6 gives step 18, total 54 and left 23.
        val left = when {
            centered -> (width - total) / 2f
            righted -> width - paddingRight - radius - total
            else -> paddingLeft + radius
        }
        val cy = paddingTop + radius + (height - paddingTop - paddingBottom - 2 * radius) / 2f
        for (i in 0 until realCount) {
            canvas.drawCircle(left + i * step, cy, radius, pagePaint)
            if (strokePaint.strokeWidth > 0) canvas.drawCircle(left + i * step, cy, radius, strokePaint)
        }
        // Between pages the fill slides toward the next dot by the offset. On dot 1 with offset
        // 0.4 it is drawn 1.4 steps from the left. On the last dot it doesn't slide.
        val dot = currentDot + if (snap || currentDot == realCount - 1) 0f else offset
        canvas.drawCircle(left + dot * step, cy, radius, fillPaint)
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // With snap on, scrolling only updates offset, and onDraw ignores the offset in that case.
        if (!snap) page = position
        offset = positionOffset; invalidate()
    }

    override fun onPageSelected(position: Int) {
        if (snap) { page = position; invalidate() }
    }

    override fun onPageScrollStateChanged(state: Int) {}
}
