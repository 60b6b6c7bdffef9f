/*
 * Handles the reply to a device-connection help request for DeviceConnectionFragment. From the
 * first record it loads HELPIMAGEURL into the resetBg image with Picasso. When BUYURL is set, it
 * turns the title bar's right text into a "购买" button that opens that URL. Errors are printed, and
 * replies for a missing or finishing activity are dropped.
 */
package com.fx.fish.fragment

import android.text.TextUtils
import android.widget.ImageView
import android.widget.TextView
import com.asiasofti.zhiyu.R
import com.example.shop.network.BaseResult
import com.fx.fish.utils.DataInfo
import com.squareup.picasso.Picasso
import io.reactivex.functions.BiConsumer

/**
 * 描述:设备连接帮助
 */
internal class DeviceConnectionHelpObserver(val fragment: DeviceConnectionFragment) : BiConsumer<BaseResult<DataInfo<Map<*, *>>>, Throwable> {
    override fun accept(rs: BaseResult<DataInfo<Map<*, *>>>?, throwable: Throwable?) {
        if (throwable != null) {
            throwable.printStackTrace()
            return
        }

        val activity = fragment.activity
        if (activity == null || activity.isFinishing) {
            return
        }

        val dataInfo = rs!!.data
        if (dataInfo != null && dataInfo.dataInfo != null) {
            // Only the first record is read.
            val data = dataInfo.dataInfo[0]
            if (data != null) {
                val url = data["HELPIMAGEURL"]
                val buyUrl = data["BUYURL"]
                // A null or empty value leaves the image as it is; for BUYURL, it leaves the title
                // bar as it is.
                if (url != null && !TextUtils.isEmpty(url.toString())) {
                    Picasso.with(fragment.context).load(url.toString()).into(fragment.view!!.findViewById<ImageView>(R.id.resetBg))
                }
                if (buyUrl != null && !TextUtils.isEmpty(buyUrl.toString())) {
                    val window = fragment.activity!!.window
                    val mDecorView = window.decorView
                    val tView = mDecorView.findViewById<TextView>(R.id.navRightText)
                    tView.setText("购买")
                    // The listener keeps this observer so it can reach the fragment when clicked.
                    mDecorView.findViewById<TextView>(R.id.navRightText).setOnClickListener(BuyUrlClickListener(this, buyUrl))
                }

            }
        }
    }
}
