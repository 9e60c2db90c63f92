// Stand-in for the download engine (com.ss.android.socialbase.downloader), which can't be had.
package com.ss.android.socialbase.downloader.downloader

import android.content.Context
import com.ss.android.socialbase.downloader.depend.IDownloadMonitorListener
import com.ss.android.socialbase.downloader.network.IDownloadHttpService

class DownloaderBuilder(context: Context?) {
    var monitorListener: IDownloadMonitorListener? = null
        private set
    var httpService: IDownloadHttpService? = null
        private set

    fun downloadMonitorListener(listener: IDownloadMonitorListener) = apply { monitorListener = listener }
    fun httpService(service: IDownloadHttpService) = apply { httpService = service }
}
