/*
 * Controls one configured download: starting, pausing, deleting, querying, speed limit, Wi-Fi only
 * and listener subscription.
 */
package com.bytedance.ttgame.module.download.api

interface IDownloadTask {
    fun start()
    fun pause()
    fun delete(deleteFile: Boolean)
    fun queryDownloadInfo(): DownloadStatusInfo?
    fun setThrottleNetSpeed(throttleNetSpeed: Long)
    fun subscribe(downloadListener: IDownloadListener)
    fun setOnlyWifi(onlyWifi: Boolean)
}
