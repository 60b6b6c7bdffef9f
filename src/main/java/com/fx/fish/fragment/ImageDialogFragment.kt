package com.fx.fish.fragment

import android.graphics.Bitmap
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

/**
 * A dialog showing one bitmap (the image the server returns for the lamp photo); a tap closes it.
 */
class ImageDialogFragment : DialogFragment() {

    private var bitmap: Bitmap? = null

    fun setBitmap(bitmap: Bitmap?) {
        this.bitmap = bitmap
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return ImageView(context).apply {
            adjustViewBounds = true
            setImageBitmap(bitmap)
            setOnClickListener { dismiss() }
        }
    }
}
