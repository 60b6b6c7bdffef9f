/*
 * Shows each AdInfo as an image page in an indicator gallery and opens its link when tapped.
 * bindView loads IMGURL through Picasso into the page's ImageView. For items whose LINKTYPE is
 * "1", a click sends LINKURL to openUrl, which starts AppFragmentActivity hosting
 * BaseWebViewFragment with the url in a bundle. The stored context must be an Activity, since
 * openUrl casts it to one.
 */
package com.fx.fish.adapter

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.fx.baselibrary.BaseConstant
import com.fx.baselibrary.fragment.BaseWebViewFragment
import com.fx.baselibrary.widget.gallery.BasePageIndicatorAdapter
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.entity.AdInfo
import com.squareup.picasso.Picasso

class AdPageAdapter(context: Context) : BasePageIndicatorAdapter<AdInfo>(context) {


    var context: Context
    init {
        this.context = context
    }

    /**
     * Every page is a bare ImageView, which is what lets bindView cast the view without checking.
     */
    override fun newView(context: Context?, data: AdInfo?, parent: ViewGroup?): View {
        return ImageView(context)
    }

    override fun bindView(view: View?, position: Int, data: AdInfo?) {
        // data is asserted non-null, so a null item throws here before any listener is set.
        Picasso.with(context).load(data!!.IMGURL).fit().into(view as ImageView)
        view.setOnClickListener {
            if (TextUtils.equals("1", data.LINKTYPE)) {//表示URL
                if (!TextUtils.isEmpty(data.LINKURL)) {
                    var url = data.LINKURL
                    if(!url!!.contains("http")){
                        url = "http://$url"
                    }
                    openUrl(url)
                }
            }
        }
    }

    private fun openUrl(url: String) {
        val bundle = Bundle()
        bundle.putString("url", url)
        // Requires the adapter's context to be an Activity; any other context makes this cast
        // throw.
        var intent = Intent(context as Activity, AppFragmentActivity::class.java)
        intent.putExtra(BaseConstant.FRAGMENT_NAME, BaseWebViewFragment::class.java.name)
        intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
        context.startActivity(intent)
    }

    /**
     * 查找默认浏览器
     */
    private fun defaultBrowser(): ComponentName? {
        val pm = context.packageManager
        val filters = ArrayList<IntentFilter>()
        val activities = ArrayList<ComponentName>()
        // getPreferredActivities fills both lists in step, so index i of filters pairs with index
        // i of activities. The first filter with VIEW, BROWSABLE and DEFAULT that handles both
        // http and https gives the result; otherwise null.
        pm.getPreferredActivities(filters, activities, null)
        for (i in filters.indices) {
            val filter = filters[i]
            if (filter.hasAction(Intent.ACTION_VIEW) && filter.hasCategory(Intent.CATEGORY_BROWSABLE)
                    && filter.hasCategory(Intent.CATEGORY_DEFAULT)) {
                if (filter.hasDataScheme("http") && filter.hasDataScheme("https")) {
                    return activities[i]
                }
            }
        }
        return null
    }
}
