/*
 * Gives games their entry to the module: it starts, pauses, resumes, deletes and queries downloads
 * by URL, sets the task limit and speed caps, and hands out single or batch task objects.
 */
package com.bytedance.ttgame.module.download.api

interface IDownloadService {
    fun startDownload(configInfo: DownloadConfig, callback: IDownloadListener?): Int
    fun pauseDownload(url: String): Int
    fun resumeDownload(url: String): Int
    fun deleteDownload(url: String): Int
    fun queryDownloadInfo(url: String): DownloadData?
    fun setDownlodingTaskCountMax(maxTaskCount: Int): Boolean
    fun getDownlodingTaskCountMax(): Int
    fun setThrottleNetSpeed(url: String, throttleNetSpeed: Long)
    fun obtainDownloadTask(downloadConfig: DownloadConfig): IDownloadTask
    fun obtainDownloadMultiTask(downloadMultiConfig: DownloadMultiConfig): IDownloadMultiTask
}
