/*
 * Handle that controls a download by its id. It can be observed through both an IDownloadListener
 * and an IDownloadMultiListener, each subscribed and removed separately.
 */
package com.bytedance.ttgame.module.download.api

interface IDownloadMultiTask {
    val id: String
    fun start()
    fun pause()
    fun delete(deleteFile: Boolean)
    fun setThrottleNetSpeed(throttleNetSpeed: Long)
    fun setOnlyWifi(onlyWifi: Boolean)
    fun subscribe(downloadListener: IDownloadListener)
    fun unSubscribe()
    fun queryDownloadInfo(): DownloadMultiStatusInfo
    fun subscribeMulti(downloadMultiListener: IDownloadMultiListener)
    fun unSubscribeMulti()
}
