// Stand-in for the download engine (com.ss.android.socialbase.downloader), which can't be had:
// the state of one download. Status: 1 waiting, 4 downloading, -1 failed, -2 paused, -3 done, -4 canceled.
package com.ss.android.socialbase.downloader.model

import com.ss.android.socialbase.downloader.exception.BaseException
import java.io.File

class DownloadInfo(val id: Int, val url: String, val name: String, val savePath: String) {
    @Volatile
    var status = 0
    @Volatile
    var curBytes = 0L
    @Volatile
    var totalBytes = 0L
    @Volatile
    var connectionUrl = url
    @Volatile
    var failedException: BaseException? = null
    @Volatile
    private var onlyWifi = false
    @Volatile
    internal var deleteFile = false

    val realStatus: Int
        get() = status

    val isDownloadingStatus: Boolean
        get() = status > 0

    internal val file: File
        get() = File(savePath, name)

    fun setOnlyWifi(onlyWifi: Boolean) {
        this.onlyWifi = onlyWifi
    }

    fun isOnlyWifi() = onlyWifi
}
