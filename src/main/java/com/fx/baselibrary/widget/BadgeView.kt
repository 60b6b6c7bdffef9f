/*
 * A centered white-text TextView. Each setCount call replaces its background with a new rounded
 * GradientDrawable in the given color.
 */
package com.fx.baselibrary.widget

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView

/** A count shown in white on a round badge (99+ above 99). */
class BadgeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : TextView(context, attrs) {
    init {
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
    }

    fun setCount(count: Int, color: Int) {
        // For example, 7 shows "7" and 100 shows "99+". Zero and negative counts are shown as they
        // are.
        text = if (count > 99) "99+" else count.toString()
        background = GradientDrawable().apply {
            cornerRadius = 100f
            setColor(color)
        }
    }
}
