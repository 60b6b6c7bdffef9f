/*
 * A Picasso transformation that cuts the middle square of a bitmap and clips it to a circle (the pool map's user markers,
 * the comment avatars). The part outside the circle is transparent.
 */
package com.fx.fish.utils.picasso

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import com.squareup.picasso.Transformation

class CircleImageTransformation : Transformation {
    override fun key() = "circle"

    override fun transform(source: Bitmap): Bitmap {
        val size = Math.min(source.width, source.height)
        val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).apply {
            setLocalMatrix(Matrix().apply { setTranslate(-(source.width - size) / 2f, -(source.height - size) / 2f) })
        }
        Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.shader = shader })
        // Picasso expects the input to be recycled when a new bitmap is returned
        source.recycle()
        return output
    }
}
