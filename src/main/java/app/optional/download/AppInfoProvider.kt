/*
 * Supplies app and device details; DownloadGlobal copies the id, channel, package and version
 * values into each monitor event.
 */
package app.optional.download

import android.content.Context

/**
 * 下载器监控上报所需的应用信息
 */
interface AppInfoProvider {
    fun getContext(): Context?
    fun getDeviceId(): String
    fun getChannel(): String
    fun getAppId(): String
    fun getPackageName(): String
    fun getVersionCode(): Long
    fun getVersionName(): String
    fun getDomains(): Array<String>?
}
