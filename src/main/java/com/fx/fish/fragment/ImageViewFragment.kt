/*
 * Shows one image from the "url" argument in full screen, loaded with Picasso. A loading indicator
 * stays up until Picasso reports success or error. On error, a local drawable is shown centred
 * inside the view. When the host is an AppFragmentActivity, it is switched to full-screen mode on
 * attach.
 */
package com.fx.fish.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.asiasofti.zhiyu.R
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.fish.activity.AppFragmentActivity
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

class ImageViewFragment : BaseFragment() {

    /**
     * Read from the arguments on first use, which is the Picasso load in onViewCreated.
     */
    private val url by lazy {
        arguments.getString("url")
    }

    val picasso by lazy {
        Picasso.with(context)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.image_view_layout, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        showLoading()
        // The callback hides the loading indicator on both outcomes, so it never stays visible
        // once the load finishes.
        picasso.load(url).into(getView().findViewById<ImageView>(R.id.image), object : Callback {
            override fun onSuccess() {
                hideLoading()
            }

            override fun onError() {
                getView().findViewById<ImageView>(R.id.image).run {
                    // CENTER_INSIDE scales the fallback drawable down only if needed, keeping it
                    // whole.
                    scaleType = ImageView.ScaleType.CENTER_INSIDE
                    getView().findViewById<ImageView>(R.id.image).setImageResource(R.drawable.piture)
                }

                hideLoading()
            }
        })
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // Only an AppFragmentActivity host is put into full-screen mode; any other host is left
        // unchanged.
        if (context != null && context is AppFragmentActivity) {
            context.setFullScreenMode(true)
        }
    }
}
