// Stand-in for the download engine (com.ss.android.socialbase.downloader), which can't be had:
// the HTTP layer that the engine fetches through.
package com.ss.android.socialbase.downloader.network

import com.ss.android.socialbase.downloader.model.HttpHeader
import java.io.InputStream

interface IDownloadHttpService {
    fun downloadWithConnection(maxBytes: Int, url: String?, extraHeaders: MutableList<HttpHeader>?): IDownloadHttpConnection?
}

interface IDownloadHttpConnection {
    fun getInputStream(): InputStream
    fun getResponseHeaderField(name: String): String?
    fun getResponseCode(): Int
    fun cancel()
    fun end()
    fun setThrottleNetSpeedWhenRunning(throttleNetSpeed: Long)
}

abstract class AbsDownloadHttpConnection : IDownloadHttpConnection
