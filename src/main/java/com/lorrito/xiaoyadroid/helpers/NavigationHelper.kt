/*
 * Starts walking directions to a GeoLocation in an installed map app by building that app's URI
 * scheme into an Intent. Each navBy method checks for its app's package through
 * PackageDetectionHelper and returns false without doing anything if the app is missing. nav
 * chains them with short-circuiting ||, so at most one app is started.
 */
package com.lorrito.xiaoyadroid.helpers

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.lorrito.xiaoyadroid.models.GeoLocation

object NavigationHelper {
    fun navByBaidu(context: Context, location: GeoLocation, title: String, content: String): Boolean {
        if (PackageDetectionHelper.isPackageInstalled(context, "com.baidu.BaiduMap")) {
            val intent = Intent()
            // Baidu's URI sends title, coordinates and content as the destination, gcj02 as
            // coord_type and walking as the mode, with src set to this app's package name.
            intent.data = Uri.parse("baidumap://map/direction?destination=name:$title|latlng:${location.latitude},${location.longitude}|addr:$content&coord_type=gcj02&mode=walking&sy=0&index=0&src=${context.packageName}")
            // startActivity is not wrapped, so if the URI cannot be resolved the exception reaches
            // the caller instead of the method returning false.
            context.startActivity(intent)

            return true
        }

        return false
    }

    fun navByTencent(context: Context, location: GeoLocation, title: String): Boolean {
        if (PackageDetectionHelper.isPackageInstalled(context, "com.tencent.map")) {
            val intent = Intent()
            // Tencent's route plan starts from the device's current location in walk mode, with
            // title as the destination name and latitude,longitude as tocoord.
            intent.data = Uri.parse("qqmap://map/routeplan?type=walk&fromcoord=CurrentLocation&to=$title&tocoord=${location.latitude},${location.longitude}&referer=YOUR_TENCENT_MAP_KEY")
            context.startActivity(intent)

            return true
        }

        return false
    }

    fun navByAMap(context: Context, location: GeoLocation, title: String): Boolean {
        if (PackageDetectionHelper.isPackageInstalled(context,"com.autonavi.minimap")) {
            // Unlike the other two, this Intent sets the VIEW action, the DEFAULT category and the
            // AMap package explicitly, so only that app can handle it.
            val intent = Intent("android.intent.action.VIEW")
            intent.addCategory("android.intent.category.DEFAULT")
            intent.setPackage("com.autonavi.minimap")
            // dname, dlat and dlon carry the destination, and sourceApplication is this app's
            // package name.
            intent.data =
                Uri.parse("amapuri://route/plan?sourceApplication=${context.packageName}&dname=$title&dlat=${location.latitude}&dlon=${location.longitude}&dev=0&t=2")
            context.startActivity(intent)

            return true
        }

        return false
    }

    // Tries Baidu, then AMap, then Tencent; false if none of them is installed
    fun nav(context: Context, location: GeoLocation, title: String, content: String): Boolean {
        // If starting an earlier app throws, the later apps are not tried.
        return navByBaidu(context, location, title, content)
                || navByAMap(context, location, title)
                || navByTencent(context, location, title)
    }
}
