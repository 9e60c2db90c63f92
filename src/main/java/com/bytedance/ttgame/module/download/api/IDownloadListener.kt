package com.bytedance.ttgame.module.download.api

interface IDownloadListener {
    fun onStart(config: DownloadStatusInfo)
    fun onPause(config: DownloadStatusInfo)
    fun onDelete(config: DownloadStatusInfo)
    fun onProgress(config: DownloadStatusInfo)
    fun onSuccess(config: DownloadStatusInfo)
    fun onFailed(config: DownloadStatusInfo)
}
