/*
 * Pager adapter for the boot pages. Each Int item picks a drawable by name at runtime, using the
 * pattern splash_boot_page_<n>. Only the last page responds to taps: it opens LoginActivity or
 * MainActivity, depending on login state, and then finishes the host. The Context must be an
 * Activity. The nested transformer fades pages, and the companion offers drawable name and URI
 * helpers.
 */
package com.fx.fish.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.asiasofti.zhiyu.R
import com.fx.baselibrary.BaseApplication
import com.fx.baselibrary.widget.gallery.BasePageAdapter
import com.fx.fish.App
import com.fx.fish.activity.LoginActivity
import com.fx.fish.activity.MainActivity

class SplashBootViewPagerAdapter(private val mContext: Context) : BasePageAdapter<Int>(mContext) {

    override fun newView(context: Context, data: Int?, parent: ViewGroup): View {
        return View.inflate(context, R.layout.splash_boot_cell_layout, null)
    }

    override fun bindView(view: View, position: Int, data: Int?) {
        val imageView = view.findViewById<ImageView>(R.id.bootPage)
        // For example, data 2 resolves "splash_boot_page_2". A name with no matching drawable
        // gives id 0.
        imageView.setImageResource(getDrawableId(mContext, "splash_boot_page_" + data!!))
        // Only the final position gets a click action. All other pages have their listener
        // cleared.
        if (position == count - 1) {
            imageView.setOnClickListener(View.OnClickListener {
                // The cast fails if the adapter was built with a non-Activity Context.
                val activity = mContext as Activity
                val gotoLogin = !App.loginManager.hasLogin()
                if (gotoLogin) {
                    activity.startActivity(Intent(activity, LoginActivity::class.java))
                }
                if (!gotoLogin) {
                    activity.startActivity(Intent(activity, MainActivity::class.java))
                }
                // Finishing removes the boot screen, so Back from the next screen does not return
                // to it.
                activity.finish()
            })
        } else {
            imageView.setOnClickListener(null)
        }
    }

    override fun getPageTitle(position: Int): CharSequence {
        // The title is the page's Int data as text.
        return getData(position)!!.toString()
    }

    class BootPageTransformer : ViewPager.PageTransformer {
        /**
         * Pages moving in from the right fade with their offset. For example, position 0.25 gives
         * alpha 0.75.
         */
        override fun transformPage(view: View, position: Float) {
            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.alpha = 0f
            } else if (position <= 0) { // [-1,0]
                // Use the default slide transition when moving to the left page
                view.alpha = 1f
            } else if (position <= 1) { // (0,1]
                // Fade the page out.
                view.alpha = 1 - position
            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.alpha = 1f
            }
        }
    }

    companion object {
        /**
         * 获取资源文件下的drawable资源id
         *
         * @param context  上下文
         * @param resName  资源名字
         */
        fun getDrawableId(context: Context, resName: String): Int {
            return context.resources.getIdentifier(resName, "drawable", context.packageName)
        }

        fun getDrawableUri(resId: Int): Uri {
            return Uri.parse(String.format("res://%s/%d", BaseApplication.instance.packageName, resId))
        }
    }
}
