/*
 * The lamp's colour preview: paints its bounds in the colour last given by setColor.
 */
package com.fx.fish.widget

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

class PreviewDrawable : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * invalidateSelf asks the view holding this drawable to redraw, so the new colour shows at
     * once.
     */
    fun setColor(color: Int) {
        paint.color = color
        invalidateSelf()
    }

    override fun draw(canvas: Canvas) = canvas.drawRect(bounds, paint)

    /**
     * A later setColor replaces this alpha with the colour's own.
     */
    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    /**
     * For example, alpha 255 gives OPAQUE and 128 gives TRANSLUCENT.
     */
    override fun getOpacity() = if (paint.alpha == 255) PixelFormat.OPAQUE else PixelFormat.TRANSLUCENT
}
