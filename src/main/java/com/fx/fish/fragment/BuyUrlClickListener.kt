/*
 * Opens the buy link: a click starts AppFragmentActivity showing BaseWebViewFragment, with the URL
 * under "url" in its bundle, started from the observer's fragment.
 */
package com.fx.fish.fragment

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.View

import com.fx.baselibrary.BaseConstant
import com.fx.baselibrary.fragment.BaseWebViewFragment
import com.fx.fish.activity.AppFragmentActivity

internal class BuyUrlClickListener(private val owner: DeviceConnectionHelpObserver, private val buyUrl: Any) : View.OnClickListener {
    override fun onClick(v: View?) {
        val bundle = Bundle().apply {
            // buyUrl is a raw map value, so toString turns it into the URL text.
            putString("url", buyUrl.toString())
        }
        val fragment: Fragment = owner.fragment
        val intent = Intent(fragment.context, AppFragmentActivity::class.java)
        intent.putExtra(BaseConstant.FRAGMENT_NAME, BaseWebViewFragment::class.java.name)
        intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
        fragment.startActivity(intent)
    }
}
