/*
 * Walks the children the same way twice. onMeasure sums the sizes of visible children, margins
 * included, line by line to find the wanted size. onLayout repeats that walk to place each child.
 * Gone children take no room in either pass. Only its own LayoutParams type is accepted, so every
 * child's params can be cast to MarginLayoutParams.
 */
package com.fx.baselibrary.widget.flowlayout

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup

/** Lays its children out left to right, wrapping to a new line when a child does not fit. */
class FlowLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewGroup(context, attrs) {

    class LayoutParams : MarginLayoutParams {
        constructor(width: Int, height: Int) : super(width, height)
        constructor(c: Context, attrs: AttributeSet?) : super(c, attrs)
        constructor(source: ViewGroup.LayoutParams) : super(source)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // This is the width children may fill. Under UNSPECIFIED the spec gives no real limit, so
        // wrapping is switched off instead.
        val maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        val unbounded = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
        var x = 0; var y = 0; var lineHeight = 0; var width = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == GONE) continue
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)
            val lp = child.layoutParams as MarginLayoutParams
            val w = child.measuredWidth + lp.leftMargin + lp.rightMargin
            val h = child.measuredHeight + lp.topMargin + lp.bottomMargin
            // A child that doesn't fit starts a new line, unless it is first on its line. For
            // example, with maxWidth 100, children 60 and 50 wide put the second child on a new
            // line. A single 120-wide child stays on its own line and overflows.
            if (!unbounded && x > 0 && x + w > maxWidth) { y += lineHeight; x = 0; lineHeight = 0 }
            // width tracks the widest line so far, and lineHeight tracks the tallest child on the
            // current line.
            x += w; lineHeight = maxOf(lineHeight, h); width = maxOf(width, x)
        }
        // Height is the finished lines plus the last line. resolveSize caps each size at an
        // AT_MOST limit and takes an EXACTLY size as given.
        setMeasuredDimension(resolveSize(width + paddingLeft + paddingRight, widthMeasureSpec),
                resolveSize(y + lineHeight + paddingTop + paddingBottom, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // x starts at paddingLeft, so comparing against the right edge minus paddingRight gives
        // the same wrap rule as in onMeasure, as long as the final width matches the measured one.
        val maxWidth = r - l - paddingRight
        var x = paddingLeft; var y = paddingTop; var lineHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == GONE) continue
            val lp = child.layoutParams as MarginLayoutParams
            val w = child.measuredWidth + lp.leftMargin + lp.rightMargin
            if (x > paddingLeft && x + w > maxWidth) { y += lineHeight; x = paddingLeft; lineHeight = 0 }
            // The child's box starts after its left and top margins and uses its measured size.
            child.layout(x + lp.leftMargin, y + lp.topMargin, x + lp.leftMargin + child.measuredWidth, y + lp.topMargin + child.measuredHeight)
            x += w; lineHeight = maxOf(lineHeight, child.measuredHeight + lp.topMargin + lp.bottomMargin)
        }
    }

    override fun checkLayoutParams(p: ViewGroup.LayoutParams?) = p is LayoutParams
    override fun generateDefaultLayoutParams() = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    override fun generateLayoutParams(attrs: AttributeSet?) = LayoutParams(context, attrs)
    override fun generateLayoutParams(p: ViewGroup.LayoutParams) = LayoutParams(p)
}
