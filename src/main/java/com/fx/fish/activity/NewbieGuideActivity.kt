/*
 * Shows a swipeable first-run guide made of three fragment pages, supplied in order through a
 * small FragmentPagerAdapter that hands out prebuilt instances.
 */
package com.fx.fish.activity

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import com.asiasofti.zhiyu.R
import com.fx.baselibrary.activity.BaseActivity
import com.fx.fish.fragment.NewbieGuideFourFragment
import com.fx.fish.fragment.NewbieGuideOneFragment
import com.fx.fish.fragment.NewbieGuideTwoFragment
import kotlinx.android.synthetic.main.activity_newbie_guide.*

open class NewbieGuideActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mSystemBarTintManager?.setStatusBarDarkMode(true, this)
        setContentView(R.layout.activity_newbie_guide)
        // The order of this list is the page order.
        val mData = ArrayList<Fragment>()
        mData.add(NewbieGuideOneFragment())
        mData.add(NewbieGuideTwoFragment())
        mData.add(NewbieGuideFourFragment())
        mViewPager.adapter = NewbieGuideAdapter(supportFragmentManager, mData)
    }

    // FragmentPagerAdapter asks getItem only when the FragmentManager holds no fragment for a
    // position yet, so the prebuilt instances are returned by index, and the count follows the
    // list size.
    class NewbieGuideAdapter(fm: FragmentManager?, var mData: List<Fragment>) : FragmentPagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            return mData[position]
        }

        override fun getCount(): Int {
            return mData.size
        }

    }
}
