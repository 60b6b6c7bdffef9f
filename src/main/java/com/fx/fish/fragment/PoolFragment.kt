/*
 * Shows a map page with markers for nearby pools, each drawn as a round avatar at the pool's
 * coordinates. The map only wakes up when this page is visible: onResume does it when this page is
 * the pager's current one, and onPageSelected does it when the page is swiped in. Each wake-up
 * resumes the map, centres the camera on the device's position the first time, and then requests
 * nearby users from the server. Each result redraws all markers, and each marker stores its pool
 * so a tap can show it.
 */
package com.fx.fish.fragment

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MarkerOptions
import com.asiasofti.zhiyu.R
import com.example.shop.network.BaseResult
import com.fx.baselibrary.BaseConstant
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.baselibrary.util.DensityUtil
import com.fx.baselibrary.util.ToastUtil
import com.fx.fish.App
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.activity.MainActivity
import com.fx.fish.entity.OtherePool
import com.fx.fish.utils.AppApi
import com.fx.fish.utils.DataInfo
import com.fx.fish.utils.MapUtil
import com.fx.fish.utils.picasso.CircleImageTransformation
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class PoolFragment:BaseFragment() {

    /**
     * Stays true until the camera has been centred once, so later wake-ups leave the user's
     * panning alone.
     */
    private var needMove = true


    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.pool_layout,container,false)
    }



    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        // MapView needs its own lifecycle calls, so this fragment forwards create, resume, pause,
        // save and destroy to it.
        getView().findViewById<MapView>(R.id.map)?.onCreate(savedInstanceState)
        getView().findViewById<TextView>(R.id.navTitle).text = "水坑"
        getView().findViewById<ImageView>(R.id.navLeftIcon).visibility = View.GONE
        getView().findViewById<ImageView>(R.id.navRightIcon).setImageResource(R.drawable.warning)
        getView().findViewById<ImageView>(R.id.navRightIcon).setOnClickListener {
            onWarningClick()
        }

        //mark 点击事件
        getView().findViewById<MapView>(R.id.map)?.map?.setOnMarkerClickListener({
            if (it != null && it.`object` is OtherePool) {
                ToastUtil.show(it.`object`.toString())
            }
            // Returning true consumes the tap, so the map's default marker handling does not run.
            true
        })
    }

    override fun onPageSelected(position: Int) {
        super.onPageSelected(position)
        innerResume()
    }


    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        getView().findViewById<MapView>(R.id.map)?.onSaveInstanceState(outState)
    }

    override fun onResume() {
        super.onResume()
        val activity = getActivity() as MainActivity
        // A pager can resume pages that are off screen; only the visible page starts the map and
        // the request, and other pages wait for onPageSelected.
        if (activity.getCurrentSelected() == activity.getPosition(this)){
            innerResume()
        }
    }

    private fun innerResume() {
        getView().findViewById<MapView>(R.id.map)?.onResume()

        var latitude: Double = App.locationManager.latitude
        var longitude: Double = App.locationManager.longitude

        // A coordinate of exactly 0.0 counts as having no fix. For example, (31.2, 121.4) moves
        // the camera, but (0.0, 121.4) only shows the failure toast. The request below runs in
        // both cases.
        if (latitude != 0.0 && longitude != 0.0) {
            if (getView().findViewById<MapView>(R.id.map) != null && needMove == true) {
                needMove = false
                MapUtil.moveAndZoomTo(getView().findViewById<MapView>(R.id.map)!!, LatLng(latitude, longitude), 14.5f)
            }
        } else {
            ToastUtil.show("定位失败")
        }

        //请求数据
        AppApi.GetNearByUser().singleOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { result: BaseResult<DataInfo<OtherePool>>?, error: Throwable? ->
                    if (error != null) {
                        error.printStackTrace()
                    } else if (result!!.success()) {
                        // Only a successful result with a non-null list triggers a redraw; errors
                        // are only printed.
                        result.data?.let { it -> if (it!=null && it.dataInfo != null ){drawMark(it.dataInfo!!)} }
                    }
                }
    }

    internal val picasso: Picasso by lazy { Picasso.with(context) }
    /**
     * Avatar side length of 30dp, converted to pixels once for every marker.
     */
    internal val imgSize = DensityUtil.dip2px(30F)

    private fun drawMark(poolList: List<OtherePool>) {
        // Removes the previous markers so that repeated requests do not stack duplicates.
        getView().findViewById<MapView>(R.id.map)?.getMap()?.clear(true)
        for (pool in poolList){

            // fetch first downloads each photo into Picasso's cache. Only after that succeeds is
            // the resized, circle-cropped bitmap built.
            picasso.load(pool.photoUrl).fetch(object : Callback.EmptyCallback(){
                override fun onSuccess() {
                    // Skips drawing when the activity is gone or finishing, since the download may
                    // finish after the user has left.
                    if (getActivity() != null && !getActivity()!!.isFinishing()) {
                        // Picasso's get() blocks and must not run on the main thread, so the
                        // bitmap is built on a new thread. The marker is then added back on the
                        // main thread.
                        Single.just(pool.photoUrl)
                                .subscribeOn(Schedulers.newThread())
                                .map { url -> picasso.load(url).resize(imgSize, imgSize).transform(CircleImageTransformation()).get() }
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe { it: Bitmap ->
                                    val markerOption = MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(it))
                                            .position(LatLng(pool.latitude!!, pool.longitude!!))
                                    val marker = getView().findViewById<MapView>(R.id.map).getMap().addMarker(markerOption)
                                    // The pool is stored on the marker so that the marker click
                                    // listener can read it.
                                    marker.`object` = pool
                                }
                    }
                }
            })
        }
    }

    override fun onPause() {
        super.onPause()
        getView().findViewById<MapView>(R.id.map)?.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        getView().findViewById<MapView>(R.id.map)?.onDestroy()
    }


    private fun onWarningClick() {
        val intent = Intent(context, AppFragmentActivity::class.java)
        intent.putExtra(BaseConstant.FRAGMENT_NAME, HelpFragment::class.java.name)
        // Passes an explicit null bundle, so HelpFragment is opened without arguments.
        intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, null as Bundle?)
        startActivity(intent)
    }
}
