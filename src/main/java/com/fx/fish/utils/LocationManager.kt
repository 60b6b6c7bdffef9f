/*
 * Wraps an AMap location client to take one fix per request. startLocation starts the client, and
 * onLocationChanged keeps a successful fix with its time and then stops the client. latitude and
 * longitude read the kept fix. A request within five seconds of the last good fix is skipped.
 */
package com.fx.fish.utils

import android.content.Context
import android.util.Log

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener

class LocationManager(context : Context) : AMapLocationListener {
    /**
     * Milliseconds a successful fix stays fresh. lastLocationTime starts at 0, so the first
     * startLocation call always reaches the client.
     */
    private val MIN_TIME = 5000

    private var lastLocation : AMapLocation? = null
    private var lastLocationTime = 0L
    private val mlocationClient by lazy { AMapLocationClient(context) }
    private val mLocationOption by lazy { AMapLocationClientOption() }

    init{
        //初始化定位
        mlocationClient.setLocationListener(this)
        //设置定位模式为高精度模式
        mLocationOption.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
        //设置定位间隔,单位毫秒
        mLocationOption.interval = 2000
        mlocationClient.setLocationOption(mLocationOption)
    }

    val latitude : Double get() {
        // Gives 0.0 until the first successful fix arrives; longitude does the same.
        return lastLocation?.latitude ?: 0.0
    }

    val longitude : Double get() {
        return lastLocation?.longitude ?: 0.0
    }

    fun startLocation(){
        if (System.currentTimeMillis() - lastLocationTime > MIN_TIME) {
            mlocationClient.startLocation()
        }
    }

    fun stopLocation(){
        mlocationClient.stopLocation()
    }

    override fun onLocationChanged(amapLocation: AMapLocation?) {
        amapLocation?.apply {
            if (amapLocation.errorCode == 0) {
                //定位成功回调信息，设置相关消息
                lastLocation = amapLocation
                lastLocationTime = System.currentTimeMillis()
            } else {
                //显示错误信息ErrCode是错误码，errInfo是错误信息
                Log.e("AmapError","location Error, ErrCode:"
                        + amapLocation.errorCode + ", errInfo:"
                        + amapLocation.errorInfo)
            }
            // Runs after every non-null callback, whether it succeeded or failed. So the 2000 ms
            // interval set in init yields one callback per startLocation, not a stream.
            stopLocation()
        }
    }
}
