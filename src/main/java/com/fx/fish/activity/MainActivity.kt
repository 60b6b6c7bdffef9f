/*
 * Hosts the main screen: a ViewPager of five fragment pages driven by a bottom tab bar, with page
 * selections forwarded to BaseFragment pages once scrolling has settled. On creation it also asks
 * the server for the latest version and offers an update dialog whose button opens the download
 * URL in an outside viewer. On every resume it registers the user's push alias.
 */
package com.fx.fish.activity

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import cn.jpush.android.api.JPushInterface
import com.asiasofti.zhiyu.R
import com.example.shop.network.BaseResult
import com.fx.baselibrary.activity.BaseActivity
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.baselibrary.widget.tabLayout.FragmentPagerItem
import com.fx.baselibrary.widget.tabLayout.FragmentPagerItemAdapter
import com.fx.baselibrary.widget.tabLayout.FragmentPagerItems
import com.fx.baselibrary.widget.tabLayout.PageConfig
import com.fx.fish.App
import com.fx.fish.entity.VersionUpdateBean
import com.fx.fish.fragment.BookHomeFragment
import com.fx.fish.fragment.DeviceHomeFragment
import com.fx.fish.fragment.HeiBaiHomeFragment
import com.fx.fish.fragment.PoolFragment
import com.fx.fish.fragment.UserCenterFragment
import com.fx.fish.utils.AppApi
import com.fx.fish.utils.DataInfo
import com.fx.fish.utils.Utils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiConsumer
import kotlinx.android.synthetic.main.main_layout.*

class MainActivity : BaseActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mSystemBarTintManager?.setStatusBarDarkMode(true, this)

        setContentView(R.layout.main_layout)

        val mPagerItems = FragmentPagerItems(this)

        //BottomTabLayout基础配置
        val mTitleConfig = resources.getStringArray(R.array.main_tab_title_config)
        // Titles and icons are paired by index in PageConfig, and the title array must hold at
        // least five entries because indices 0 to 4 are read below.
        val mIconConfig = resources.getStringArray(R.array.main_tab_icon_config)

        // Read here so versionUpdate can compare this versionName with the server's version
        // string.
        val mCurrentVersion = packageManager.getPackageInfo(packageName, 0)

        mPagerItems.add(FragmentPagerItem.of(mTitleConfig[0], DeviceHomeFragment::class.java))
        mPagerItems.add(FragmentPagerItem.of(mTitleConfig[1], BookHomeFragment::class.java))
        mPagerItems.add(FragmentPagerItem.of(mTitleConfig[2], HeiBaiHomeFragment::class.java))
        mPagerItems.add(FragmentPagerItem.of(mTitleConfig[3], PoolFragment::class.java))
        mPagerItems.add(FragmentPagerItem.of(mTitleConfig[4], UserCenterFragment::class.java))

        mViewPager.adapter = FragmentPagerItemAdapter(supportFragmentManager, mPagerItems)
        // A limit equal to the page count (5) keeps every created page alive instead of destroying
        // pages that drift out of range.
        mViewPager.offscreenPageLimit = mPagerItems.size

        mBottomTabLayout.setup(mViewPager, PageConfig(mTitleConfig.toList(), mIconConfig.toList()))
        mBottomTabLayout.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            // Last scroll state reported by the pager, used to hold back selection callbacks while
            // a swipe is still moving.
            var mState = 0

            // Last selected page; -1 until the first selection, and never reset afterwards.
            var mPosition = -1
            override fun onPageScrollStateChanged(state: Int) {
                mState = state
                // Delivers selections that were held back during a swipe. For example, a swipe
                // from 0 to 1 reports onPageSelected(1) while settling, which is skipped but
                // stored, and the later idle state calls selected(1). Because mPosition stays set,
                // every later return to idle notifies the current page again.
                if (state == ViewPager.SCROLL_STATE_IDLE && mPosition != -1) {
                    selected(mPosition)
                }
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                // A selection that arrives with no scroll in progress is delivered at once.
                if (mState == ViewPager.SCROLL_STATE_IDLE) {
                    selected(position)
                }
                mPosition = position
            }

            fun selected(position: Int) {
                val mAdapter = mViewPager.adapter as FragmentPagerItemAdapter
                val mFragment = mAdapter.getPage(position)
                // Only pages extending BaseFragment get the callback; other page types are
                // ignored.
                if (mFragment is BaseFragment) {
                    mFragment.onPageSelected(position)
                }
            }
        })
        versionUpdate(mCurrentVersion)
    }

    fun getCurrentSelected(): Int {
        return mViewPager.currentItem
    }

    /**
     * 获取当前fragment的位置
     */
    fun getPosition(fragment: Fragment): Int {
        // Matches by class, not by instance, and returns the first index whose item has the same
        // class. If no page matches, it falls back to the last index, for example 4 for five
        // pages.
        val mAdapter = mViewPager.adapter as FragmentPagerItemAdapter
        for (i in 0..(mAdapter.count - 1)) {
            if (mAdapter.getItem(i)::class.java == fragment::class.java) {
                return i
            }
        }
        return mAdapter.count - 1
    }

    private fun versionUpdate(packageInfo: PackageInfo) {
        // singleOrError reduces the stream to one result, and failures arrive as e, where they
        // are only printed.
        AppApi.versionUpdate()
            .singleOrError()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(BiConsumer { result: BaseResult<DataInfo<VersionUpdateBean>>?, e: Throwable? ->
                if (e != null) {
                    e.printStackTrace()
                    return@BiConsumer
                }
                if (result!!.success()) {
                    if (result.data != null) {
                        // Only the first entry of dataInfo is considered.
                        val info = result.data!!.dataInfo[0]
                        // status "2" makes the dialog non-cancelable
                        val cancelable = !info.status.equals("2")
                        // Any difference prompts an update, not only a lower local version. For
                        // example, a local "1.3" against a server "1.2" still shows the dialog,
                        // and only an exact match skips it.
                        if (packageInfo.versionName != info.version) {
                            Utils.showAlert(this, info.remark, {
                                download(info.url!!)
                            }, null, "立即更新", null, cancelable, cancelable)
                        }
                    }
                }
            })
    }

    override fun onResume() {
        super.onResume()
        val userInfo = App.loginManager.userInfo
        // Re-registered on every resume with sequence 1, using the user id with hyphens stripped,
        // so "ab-cd" becomes "abcd".
        JPushInterface.setAlias(this, 1, userInfo?.userId!!.replace("-", ""))
    }

    fun download(url: String) {
        // A plain VIEW intent lets the system pick whichever app handles the URL. NEW_TASK starts
        // it in its own task, and a failure to start, such as no handler, is only printed.
        val intent = Intent(Intent.ACTION_VIEW)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.data = Uri.parse(url)
        try {
            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun defaultBrowser(): ComponentName? {
        val pm = packageManager
        val filters = ArrayList<IntentFilter>()
        val activities = ArrayList<ComponentName>()
        pm.getPreferredActivities(filters, activities, null)
        for (i in 0..(filters.size - 1)) {
            val filter = filters[i]
            if (filter.hasAction(Intent.ACTION_VIEW) && filter.hasCategory(Intent.CATEGORY_BROWSABLE) && filter.hasCategory(Intent.CATEGORY_DEFAULT)
                    && filter.hasDataScheme("http") && filter.hasDataScheme("https")) {
                return activities[i]
            }
        }
        return null
    }
}
