/*
 * Shows the splash screen, requests a config value in the background, and after a one-second delay
 * opens AdvertisingActivity and finishes itself. On first start, where the "is_first_start" flag
 * in "fish_cache" defaults to true, navigation depends on the permission request. When
 * requestPermission returns true, navigation is scheduled at once. Otherwise,
 * onRequestPermissionsResult for request code 1 schedules it. The config request and the
 * navigation run independently, so leaving the splash screen does not wait for the config.
 */
package com.fx.fish

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import com.asiasofti.zhiyu.R
import com.example.shop.network.BaseResult
import com.fx.baselibrary.activity.BaseActivity
import com.fx.baselibrary.ext.Preference
import com.fx.baselibrary.util.ScreenInfo
import com.fx.fish.activity.AdvertisingActivity
import com.fx.fish.utils.AppApi
import com.fx.fish.utils.DataInfo
import com.fx.fish.utils.PermissionUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.splash_layout.*

/**
 * 闪屏
 */
class SplashActivity : BaseActivity() {

    // Backed by the Preference delegate under key "serviceNumber", with an empty string as its
    // default.
    private var serviceNumber by Preference("serviceNumber", "")
    private var bootVersion by Preference("bootVersion", "")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.splash_layout)
        // singleOrError turns the stream into a Single that fails unless exactly one item arrives.
        // The callback then gets either a result or an error, and it runs on the main thread.
        AppApi.getConfigInfo(1)
                .singleOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { t: BaseResult<DataInfo<Map<*, *>>>?, e: Throwable? ->
                    if (e == null) {
                        // A null anywhere in the chain skips the update. Only the first entry's
                        // "ConfigValue" is used, and only a non-empty String replaces the stored
                        // number, so a blank value keeps the earlier one.
                        t?.data?.dataInfo?.firstOrNull()?.apply {
                            val configValue = this["ConfigValue"]
                            if (configValue is String && !TextUtils.isEmpty(configValue)) {
                                serviceNumber = configValue
                            }
                        }
                    } else e.printStackTrace()
                }
        if (getSharedPreferences("fish_cache", Context.MODE_PRIVATE).getBoolean("is_first_start", true)) {
            if (PermissionUtils.requestPermission(this@SplashActivity, 1))
                // just emits one item and then completes, and delay shifts both by 1000 ms. The
                // item starts AdvertisingActivity and the completion that follows finishes the
                // splash, so pressing back does not return to it.
                PublishSubject.just("")
                        .delay(1000, TimeUnit.MILLISECONDS)
                        .doOnNext { startActivity(Intent(this@SplashActivity, AdvertisingActivity::class.java)) }
                        .doOnComplete { finish() }
                        .subscribe()
        } else
            PublishSubject.just("")
                    .delay(1000, TimeUnit.MILLISECONDS)
                    .doOnNext { startActivity(Intent(this@SplashActivity, AdvertisingActivity::class.java)) }
                    .doOnComplete { finish() }
                    .subscribe()
    }

    // Sets up the indicator dots for bootPager using the adapter's page count. The current dot is
    // filled and stroked in appColor and the others are opaque white. The radius is 4 dp scaled by
    // screen density, for example 4 × 3 = 12 px at density 3.
    private fun updateIndicator() {
        val count = bootPager.adapter.count
        val color = resources.getColor(com.fx.baselibrary.R.color.appColor)
        galleryIndicator.visibility = View.VISIBLE
        galleryIndicator.setViewPager(bootPager)
        galleryIndicator.setRealCount(count)
        galleryIndicator.setSnap(true)
        galleryIndicator.setCentered(true)//指示点是否居中
        galleryIndicator.setRighted(false)
        galleryIndicator.radius = 4f * ScreenInfo.instance.screenDensity
        galleryIndicator.setPageColor(Color.WHITE)//非当前页的圆点颜色
        galleryIndicator.setFillColor(color)//当前页的圆点颜色
        galleryIndicator.setStrokeColor(color)//描边颜色
        galleryIndicator.setStrokeWidth(0f)
    }

    @Throws(PackageManager.NameNotFoundException::class)
    fun getVersion(): String {
        val manager = packageManager
        // Reads this app's own package info; getPackageInfo can throw NameNotFoundException, which
        // is declared above.
        val info = manager.getPackageInfo(packageName, 0)
        return info.versionName
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only request code 1, the code used in onCreate, schedules navigation. It does so
        // whatever grantResults holds, so a denied permission still leads on to
        // AdvertisingActivity.
        if (requestCode == 1)
            PublishSubject.just("")
                    .delay(1000, TimeUnit.MILLISECONDS)
                    .doOnNext { startActivity(Intent(this@SplashActivity, AdvertisingActivity::class.java)) }
                    .doOnComplete { finish() }
                    .subscribe()
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
