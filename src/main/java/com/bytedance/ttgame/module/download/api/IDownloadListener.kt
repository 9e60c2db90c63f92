/*
 * Receives a single download's lifecycle events, each handed the download's current status info:
 * status, sizes, file and error.
 */
package com.bytedance.ttgame.module.download.api

interface IDownloadListener {
    fun onStart(downloadStatusInfo: DownloadStatusInfo)
    fun onPause(downloadStatusInfo: DownloadStatusInfo)
    fun onDelete(downloadStatusInfo: DownloadStatusInfo)
    fun onProgress(downloadStatusInfo: DownloadStatusInfo)
    fun onSuccess(downloadStatusInfo: DownloadStatusInfo)
    fun onFailed(downloadStatusInfo: DownloadStatusInfo)
}
