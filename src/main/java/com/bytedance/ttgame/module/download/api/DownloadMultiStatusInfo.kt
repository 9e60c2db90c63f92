package com.bytedance.ttgame.module.download.api

/**
 * 批量下载的状态，status 与单个任务相同：1 下载中，2 成功，3 失败，4 暂停，5 删除
 */
data class DownloadMultiStatusInfo(
    var status: Int = 0,
    var failedStatusInfo: DownloadStatusInfo? = null,
    var totalFilesCount: Int = 0,
    var downloadedFilesCount: Int = 0,
    var totalSize: Long = 0L,
    var downloadedSize: Long = 0L,
    var progress: Float = 0F,
    var downloadSpeed: Long = 0L
)
