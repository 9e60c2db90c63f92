// Stand-in for the GSDK host's app info helper, which can't be had: the app's version from the PackageManager.
package app.base

import android.content.Context

object AppInfoUtil {
    fun getVersionCode(context: Context): Long =
        context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode

    fun getAppVersionName(context: Context): String? =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
}
