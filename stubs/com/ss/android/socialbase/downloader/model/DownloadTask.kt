// Stand-in for the download engine (com.ss.android.socialbase.downloader), which can't be had:
// the builder of one download; download() hands it to the Downloader and returns its id.
package com.ss.android.socialbase.downloader.model

import android.content.Context
import com.ss.android.socialbase.downloader.depend.IDownloadListener
import com.ss.android.socialbase.downloader.downloader.Downloader
import org.json.JSONObject

class DownloadTask(internal val context: Context?) {
    internal var url: String? = null
    internal var taskKey: String? = null
    internal var backUpUrls: List<String>? = null
    internal var name: String? = null
    internal var savePath: String? = null
    internal var md5: String? = null
    internal var minProgressTimeMsInterval = 0
    internal var retryCount = 0
    internal var listener: IDownloadListener? = null
    internal var monitorScene: String? = null
    internal var needSDKMonitor = false
    internal var expectFileLength = 0L
    internal var onlyWifi = false
    @Volatile
    internal var throttleNetSpeed = 0L
    internal var setting: JSONObject? = null

    fun url(url: String?) = apply { this.url = url }
    fun taskKey(taskKey: String?) = apply { this.taskKey = taskKey }
    fun backUpUrls(backUpUrls: List<String>?) = apply { this.backUpUrls = backUpUrls }
    fun name(name: String?) = apply { this.name = name }
    fun savePath(savePath: String?) = apply { this.savePath = savePath }
    fun md5(md5: String?) = apply { this.md5 = md5 }
    fun minProgressTimeMsInterval(interval: Int) = apply { minProgressTimeMsInterval = interval }
    fun retryCount(retryCount: Int) = apply { this.retryCount = retryCount }
    fun mainThreadListener(listener: IDownloadListener?) = apply { this.listener = listener }
    fun monitorScene(monitorScene: String?) = apply { this.monitorScene = monitorScene }
    fun needSDKMonitor(needSDKMonitor: Boolean) = apply { this.needSDKMonitor = needSDKMonitor }
    fun expectFileLength(expectFileLength: Long) = apply { this.expectFileLength = expectFileLength }
    fun onlyWifi(onlyWifi: Boolean) = apply { this.onlyWifi = onlyWifi }
    fun throttleNetSpeed(throttleNetSpeed: Long) = apply { this.throttleNetSpeed = throttleNetSpeed }
    fun downloadSetting(setting: JSONObject?) = apply { this.setting = setting }

    fun download(): Int = Downloader.getInstance(context).download(this)
}
