// Stand-in for the download engine (com.ss.android.socialbase.downloader), which can't be had:
// the pool that runs the downloads, and the global settings' setter.
package com.ss.android.socialbase.downloader.downloader

import com.ss.android.socialbase.downloader.depend.IDownloadSettings
import com.ss.android.socialbase.downloader.setting.DownloadSetting
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

object DownloadComponentManager {
    private val executor = ThreadPoolExecutor(5, 5, 60L, TimeUnit.SECONDS, LinkedBlockingQueue())

    @JvmStatic
    fun setDownloadSetting(setting: IDownloadSettings) {
        DownloadSetting.global = setting
    }

    @JvmStatic
    fun getMixDefaultThreadExecutor(): ExecutorService = executor
}
