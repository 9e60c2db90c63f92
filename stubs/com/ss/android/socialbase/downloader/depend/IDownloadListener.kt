// Stand-in for the download engine (com.ss.android.socialbase.downloader), which can't be had:
// a download's callbacks, called on the main thread.
package com.ss.android.socialbase.downloader.depend

import com.ss.android.socialbase.downloader.exception.BaseException
import com.ss.android.socialbase.downloader.model.DownloadInfo

interface IDownloadListener {
    fun onStart(entity: DownloadInfo)
    fun onProgress(entity: DownloadInfo)
    fun onPause(entity: DownloadInfo?)
    fun onCanceled(entity: DownloadInfo?)
    fun onSuccessed(entity: DownloadInfo)
    fun onFailed(entity: DownloadInfo, e: BaseException)
}

abstract class AbsDownloadListener : IDownloadListener {
    override fun onStart(entity: DownloadInfo) {}
    override fun onProgress(entity: DownloadInfo) {}
    override fun onPause(entity: DownloadInfo?) {}
    override fun onCanceled(entity: DownloadInfo?) {}
    override fun onSuccessed(entity: DownloadInfo) {}
    override fun onFailed(entity: DownloadInfo, e: BaseException) {}
}
