package com.lorrito.xiaoyadroid.helpers

import android.content.Context
import android.content.pm.PackageManager

object PackageDetectionHelper {
    /**
     * True when the package manager knows the package, e.g. an installed map app.
     */
    fun isPackageInstalled(context: Context, packageName: String): Boolean = try {
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
