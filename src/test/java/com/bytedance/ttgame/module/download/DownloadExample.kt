/*
 * Runs real downloads by hand under Robolectric. It registers the host services and inits the
 * module, then starts one download per URL from the system properties, with a listener that prints
 * every callback. It then pumps the main looper until every download has succeeded or failed. The
 * ended counter goes up only in onSuccess and onFailed, and the final loop waits on it, so a
 * paused or deleted download keeps the loop waiting.
 */
package com.bytedance.ttgame.module.download

import android.os.Looper
import app.base.HostServices
import app.base.ModuleContext
import com.bytedance.ttgame.core.SdkConfig
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadStatusInfo
import com.bytedance.ttgame.module.download.api.IDownloadListener
import com.bytedance.ttgame.module.download.api.IDownloadService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import timber.log.Timber
import java.time.Duration

/**
 * The start: does the SDK host's part, then downloads each URL of the system property download.urls
 * (comma separated) into download.dir (else the app's download dir) as a game does, printing every callback.
 * Not part of the default test run: `mvn test -Dtest=DownloadExample -Ddownload.urls=...`.
 */
@RunWith(RobolectricTestRunner::class)
class DownloadExample {

    @Test
    fun run() {
        // Sends Robolectric's android.util.Log output to stdout, next to the printed callbacks.
        ShadowLog.stream = System.out
        Timber.plant(Timber.DebugTree())
        val app = RuntimeEnvironment.getApplication()
        // The app id comes from gsdk.app.id, else the default; the package name is the test app's.
        val sdkConfig = SdkConfig(System.getProperty("gsdk.app.id", "1128"), app.packageName)
        // The host services are registered before the module's init, the same order TestHost.start
        // keeps.
        HostServices(app, sdkConfig).register()
        Lifecycle().onInit(ModuleContext(app, sdkConfig))

        val service = ModuleManager.getService(IDownloadService::class.java)!!
        // A missing or empty property gives "".split(',') = [""], which the blank filter drops, so
        // no download starts and the wait loop ends at once; "a,,b" gives two URLs.
        val urls = System.getProperty("download.urls").orEmpty().split(',').filter { it.isNotBlank() }
        var ended = 0
        for (url in urls) {
            // One config per URL; an unset download.dir passes null to filePath.
            val config = DownloadConfig.Builder(app, url).filePath(System.getProperty("download.dir")).build()
            service.startDownload(config, object : IDownloadListener {
                override fun onStart(downloadStatusInfo: DownloadStatusInfo) = print("onStart", downloadStatusInfo)
                override fun onPause(downloadStatusInfo: DownloadStatusInfo) = print("onPause", downloadStatusInfo)
                override fun onDelete(downloadStatusInfo: DownloadStatusInfo) = print("onDelete", downloadStatusInfo)
                override fun onProgress(downloadStatusInfo: DownloadStatusInfo) = print("onProgress", downloadStatusInfo)
                override fun onSuccess(downloadStatusInfo: DownloadStatusInfo) {
                    print("onSuccess", downloadStatusInfo)
                    ended++
                }

                override fun onFailed(downloadStatusInfo: DownloadStatusInfo) {
                    print("onFailed", downloadStatusInfo)
                    ended++
                }
            })
        }
        // Callbacks posted to the main looper run only as this loop idles it in 20 ms steps; the
        // sleep lets the engine's threads progress, and there is no time limit.
        while (ended < urls.size) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    /**
     * Prints one line per callback with status, progress, sizes, file location and error code and
     * message.
     */
    private fun print(event: String, info: DownloadStatusInfo) {
        println("$event ${info.url}: status=${info.status} progress=${info.progress} size=${info.downloadedSize}/${info.totalSize}" +
            " file=${info.filePath}/${info.fileName} error=${info.errorCode} ${info.errorMsg}")
    }
}
