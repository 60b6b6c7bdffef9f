/*
 * Provides a Picasso transformation that clips a bitmap to a rounded rectangle with 8dp corners. A
 * rounded rectangle drawn onto a blank bitmap acts as a mask, and the source is then drawn over it
 * with SRC_ATOP. key lets Picasso keep results from different instances apart in its cache.
 */
package com.fx.fish

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.text.TextUtils
import com.asiasofti.zhiyu.R
import com.fx.baselibrary.util.DensityUtil
import com.squareup.picasso.Transformation

class RoundTransform(val mContext: Context, val url: String?) : Transformation {
    override fun key(): String {
        // A null or empty url gives the fixed key "roundcorner"; otherwise the key is the url's
        // hash code as text.
        return if (TextUtils.isEmpty(url)) "roundcorner" else url.hashCode().toString()
    }

    override fun transform(source: Bitmap?): Bitmap {

        // For a null source, a bundled drawable is decoded and returned without rounded corners.
        if (source == null) {
            //设置默认的图片
            return BitmapFactory.decodeResource(mContext.resources, R.drawable.piture)
        }
        val corner = DensityUtil.dip2px(8f)
        val output = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)   //创建一个和原始图片一样大小位图
        val canvas = Canvas(output)//创建位图画布
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)//创建画笔
        val src = RectF(Rect(0, 0, source.width, source.height))//创建一个和原始图一样大的矩形
        canvas.drawRoundRect(src, corner.toFloat(), corner.toFloat(), paint)//在画布上画出该圆角矩形
        val paintSRC_ATOP = Paint(Paint.ANTI_ALIAS_FLAG)//又创建一个画笔
        // SRC_ATOP draws source pixels only where the mask is opaque, so the area outside the
        // rounded corners stays transparent.
        paintSRC_ATOP.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP)//设置圆角的效果
        canvas.drawBitmap(source, 0f, 0f, paintSRC_ATOP) //将原始图片用该画笔画出来
        // Picasso requires a transformation that returns a new bitmap to recycle the input, and it
        // throws otherwise.
        source.recycle()//回收原始图 内存管理
        return output
    }
}
