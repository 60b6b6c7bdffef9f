/*
 * A small round badge: a TextView drawn on a filled circle, red unless the layout gives it a background colour.
 */
package com.fx.fish.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView

class CircleTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : TextView(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = (background as? ColorDrawable)?.color ?: Color.RED }

    init {
        if (background is ColorDrawable) background = null
        gravity = Gravity.CENTER
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, paint)
        super.onDraw(canvas)
    }
}
