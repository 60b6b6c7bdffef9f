/*
 * Moves and zooms an AMap MapView camera, and opens navigation in an installed external map app.
 * goToNaviActivity checks the packages in paks in array order with isInstallByRead, so the first
 * entry wins when both are installed. It then builds that app's URI scheme and sends an
 * ACTION_VIEW intent bound to that package.
 */
package com.fx.fish.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;


/**
 * 地图工具类
 */
public class MapUtil {
    private static String TAG = "MapUtil";
    private MapUtil() {
    }
    //百度地图的包名 第二位是高德的包名
    public static String[] paks = {"com.baidu.BaiduMap","com.autonavi.minimap"};
    /**
     * moveCamera jumps without animation and keeps the current zoom level.
     */
    public static void moveTo(MapView mapView, LatLng latLng) {
        if (mapView == null || latLng == null) {
            Log.w(TAG, "mapView or latLng is null");
            return;
        }
        mapView.getMap().moveCamera(CameraUpdateFactory.changeLatLng(latLng));
    }

    public static void zoomTo(MapView mapView, int zoom) {
        if (mapView == null) {
            Log.w(TAG, "mapView or latLng is null");
            return;
        }
        // Unlike moveTo, this animates the change, and the int zoom is widened to float.
        mapView.getMap().animateCamera(CameraUpdateFactory.zoomTo(zoom));
    }
    public static void moveAndZoomTo(MapView mapView, LatLng latLng, float zoom) {
        if (mapView == null) {
            return;
        }
        // Only mapView is checked here; latLng is passed on as given.
        mapView.getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));
    }

    /**
     * 调起已安装的地图应用导航
     * @param context
     * @param poiName 目的地名称（仅高德使用）
     * @param lat 目的地纬度
     * @param lon 目的地经度
     * @param dev dev参数（仅高德使用）
     * @param style style参数（仅高德使用）
     * @return 是否成功调起
     */
    public static boolean goToNaviActivity(Context context, String poiName,
                                           String lat,
                                           String lon,
                                           String dev,
                                           String style) {
        String pak = null;
        // The order of paks sets the preference, and the loop stops at the first installed
        // package.
        for (String p : paks) {
            if (isInstallByRead(context, p)) {
                pak = p;
                break;
            }
        }
        if(null == pak){
            return false;
        }
        StringBuffer uri = null;

        // Only a match with paks[1] takes this branch; the other package gets the else branch.
        if(pak.equals(paks[1])){
            //高德
            uri = new StringBuffer("androidamap://navi?sourceApplication=").append(pak); // 包名
            // Only poiName is URI-encoded. lat, lon, dev and style are appended as given, so they
            // must already be URI-safe text.
            if (!TextUtils.isEmpty(poiName)) {
                uri.append("&poiname=")
                    .append(Uri.encode(poiName));
            }
            uri.append("&lat=")
                .append(lat)
                .append("&lon=")
                .append(lon);
            uri.append("&dev=").append(dev)
                .append("&style=").append(style);
        }else {
            //百度地图  intent的 url和 高德不一样
            uri = new StringBuffer("baidumap://map/navi?");
            uri.append("location=")
                .append(lat)
                .append(",").append(lon);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString())); // 启动导航方案
        // Binding the intent to the chosen package stops other apps that share the scheme from
        // handling it.
        intent.setPackage(pak);
        try {
            // Any exception from starting the activity is caught and reported as false.
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isInstallByRead(Context context, String packageName) {
        try {
            // Flags 0 ask only whether the package is present; NameNotFoundException means it is
            // not installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
