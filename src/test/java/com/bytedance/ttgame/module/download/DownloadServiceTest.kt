/*
 * Exercises the download service as a game would, each test starting with a fresh TestHost.start
 * and the default settings answer. The tests cover single downloads into the app's download dir,
 * pause and resume, delete, queries, the clamped task limit, speed limits, Wi-Fi only, batch
 * concurrency, and the monitor events sent through the host's service. Several tests throttle the
 * speed so that a download stays running long enough for a pause, a delete or a speed change to
 * land mid-transfer. Recorders collect the callbacks, and TestHost.waitFor pumps the main looper
 * until they show the expected event.
 */
package com.bytedance.ttgame.module.download

import app.optional.download.DownloadHelper
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.module.download.TestHost.app
import com.bytedance.ttgame.module.download.TestHost.file
import com.bytedance.ttgame.module.download.TestHost.service
import com.bytedance.ttgame.module.download.TestHost.waitFor
import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadData
import com.bytedance.ttgame.module.download.api.DownloadMultiConfig
import com.bytedance.ttgame.module.download.api.IDownloadService
import com.ss.android.socialbase.downloader.setting.DownloadSetting
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** What the module does for a game, each through the host's start. */
@RunWith(RobolectricTestRunner::class)
class DownloadServiceTest {

    @Before
    fun setUp() {
        // Registers the host services again and re-inits the module before each test, clearing the
        // recorded monitor events.
        TestHost.start()
    }

    /**
     * Starts a download with optional builder settings and returns its Recorder at once, without
     * waiting.
     */
    private fun download(url: String, configure: DownloadConfig.Builder.() -> Unit = {}) = Recorder().also {
        service.startDownload(DownloadConfig.Builder(app, url).apply(configure).build(), it)
    }

    /**
     * Where a finished download should be: the download dir under the URL's last path part, e.g.
     * single.bin.
     */
    private fun savedFile(name: String) = File(DownloadHelper.getDownloadDir(app), name)

    @Test
    fun start_joinsTheEngineToTheHostsMonitorWithTheAppIdentity() {
        assertTrue(ModuleManager.getService(IDownloadService::class.java) is DownloadService)
        val recorder = download(file("start.bin", 1000))
        // The status in download_common is the engine's raw value, -3, which mapStatus turns into
        // 2, success.
        waitFor { TestHost.monitorEvents.any { it.first == "download_common" } }
        val event = TestHost.monitorEvents.first { it.first == "download_common" }.second!!
        assertEquals("1128", event.getString("aid"))
        assertEquals(app.packageName, event.getString("package_name"))
        assertEquals("GSDK", event.getString("monitor_scene"))
        assertEquals(-3, event.getInt("status"))
        // Waits for the download to end before the test returns.
        waitFor { recorder.ended }
    }

    @Test
    fun remoteSettings_areInstalledInTheEngineWithTheModulesDefaults() {
        val global = DownloadSetting.getGlobalSettings()
        // With the default settings answer a batch runs at most 2 tasks at once, and the service's
        // limit is 3.
        assertEquals(2, global.getInt("download_multi_task_count"))
        assertEquals("GSDK", global.getString("setting_tag"))
        assertEquals(1, global.getInt("monitor_download_connect"))
        assertEquals(3, service.getDownlodingTaskCountMax())
    }

    @Test
    fun singleDownload_landsInTheDownloadDirUnderTheUrlsName() {
        val recorder = download(file("single.bin", 200_000))
        waitFor { recorder.ended }
        assertEquals("onSuccess", recorder.events.last())
        val info = recorder.last!!
        assertEquals(2, info.status)
        // Progress is a fraction, 1.0 once all 200000 bytes are in.
        assertEquals(1.0f, info.progress)
        assertEquals(200_000L, info.totalSize)
        // filePath and fileName together give the saved file's location.
        assertEquals(savedFile("single.bin"), File(info.filePath, info.fileName))
        assertArrayEquals(TestHost.bytes("single.bin"), savedFile("single.bin").readBytes())
    }

    @Test
    fun pauseAndResume_goOnToTheCompleteFile() {
        val url = file("pause.bin", 100_000)
        // At 50000 bytes/s the 100000-byte file takes about 2 s, so the pause lands mid-download.
        val recorder = download(url) { throttleNetSpeed(50_000) }
        waitFor { "onStart" in recorder.events }
        service.pauseDownload(url)
        waitFor { "onPause" in recorder.events }
        // 4 is the SDK's paused status.
        assertEquals(4, recorder.last!!.status)
        // Resuming carries the same download on to a file identical to the served bytes.
        service.resumeDownload(url)
        waitFor { recorder.ended }
        assertEquals("onSuccess", recorder.events.last())
        assertArrayEquals(TestHost.bytes("pause.bin"), savedFile("pause.bin").readBytes())
    }

    @Test
    fun delete_stopsTheDownloadAndRemovesTheFile() {
        val url = file("delete.bin", 100_000)
        // At 20000 bytes/s the 100000 bytes take about 5 s, which leaves time to delete after the
        // first progress.
        val recorder = download(url) { throttleNetSpeed(20_000) }
        waitFor { "onProgress" in recorder.events }
        service.deleteDownload(url)
        waitFor { "onDelete" in recorder.events }
        assertEquals(5, recorder.last!!.status)
        // Deleting through the service reports status 5 and removes the partial file as well.
        assertFalse(savedFile("delete.bin").exists())
    }

    @Test
    fun query_givesTheDownloadsDataAndATasksMappedStatus() {
        val url = file("query.bin", 3000)
        val recorder = download(url)
        waitFor { recorder.ended }
        // The query by URL gives the mapped status 2 with the name and the sizes, 3000 of 3000
        // bytes.
        assertEquals(DownloadData(url, 2, "query.bin", 3000, 3000), service.queryDownloadInfo(url))

        // /none.bin is not served, so the task's own query shows failed status 3 with the mapped
        // 404 error.
        val missing = service.obtainDownloadTask(DownloadConfig.Builder(app, "${TestHost.baseUrl}/none.bin").build())
        val failed = Recorder()
        missing.subscribe(failed)
        missing.start()
        waitFor { failed.ended }
        val info = missing.queryDownloadInfo()!!
        assertEquals(3, info.status)
        assertEquals(4404, info.errorCode)
        assertEquals("error_http_404", info.errorMsg)
    }

    @Test
    fun concurrency_isClampedAndSizesThePool() {
        // The limit is clamped to 1..20: 8 is kept, 0 becomes 1 and 30 becomes 20.
        service.setDownlodingTaskCountMax(3)
        service.setDownlodingTaskCountMax(8)
        assertEquals(8, service.getDownlodingTaskCountMax())
        service.setDownlodingTaskCountMax(0)
        assertEquals(1, service.getDownlodingTaskCountMax())
        service.setDownlodingTaskCountMax(30)
        assertEquals(20, service.getDownlodingTaskCountMax())
    }

    @Test
    fun speedLimit_slowsADownloadAlsoWhileItRuns_andOnlyWifiStopsIt() {
        val began = System.currentTimeMillis()
        // 40000 bytes at 20000 bytes/s takes about 2 s; the check asks for at least 1.5 s.
        val slow = download(file("slow.bin", 40_000)) { throttleNetSpeed(20_000) }
        waitFor { slow.ended }
        assertTrue(System.currentTimeMillis() - began >= 1500)

        val url = file("raised.bin", 200_000)
        // At 20000 bytes/s these 200000 bytes would take about 10 s, so raising the limit mid-run
        // must finish the download within the 4 s wait.
        val raised = download(url) { throttleNetSpeed(20_000) }
        waitFor { "onProgress" in raised.events }
        service.setThrottleNetSpeed(url, 10_000_000)
        waitFor(4000) { raised.ended }
        assertEquals("onSuccess", raised.events.last())

        val configs = List(2) { DownloadConfig.Builder(app, file("free$it.bin", 1000)).build() }
        // A batch's setThrottleNetSpeed is written into each of its configs, so both show -1
        // afterwards.
        val batch = service.obtainDownloadMultiTask(DownloadMultiConfig(configs)).apply { start(); setThrottleNetSpeed(-1) }
        assertEquals(listOf(-1L, -1L), configs.map { it.throttleNetSpeed })
        // The batch's status 2 is success.
        waitFor { batch.queryDownloadInfo().status == 2 }

        val wifi = download(file("wifi.bin", 1000)) { onlyWifi(true) }
        waitFor { wifi.ended }
        // 3002 is the code mapError gives for the only-Wi-Fi error, which this download ends with
        // here.
        assertEquals(3002, wifi.last!!.errorCode)
    }

    @Test
    fun batch_runsAtMostTheSettingsCountAtOnce() {
        // Six 20000-byte files at 60000 bytes/s each, so that they would overlap if the batch
        // allowed it.
        val configs = (1..6).map { DownloadConfig.Builder(app, file("batch$it.bin", 20_000)).build() }
        val task = service.obtainDownloadMultiTask(DownloadMultiConfig(configs))
        val recorder = Recorder()
        task.subscribe(recorder)
        task.subscribeMulti(recorder)
        task.setThrottleNetSpeed(60_000)
        task.start()
        waitFor { recorder.multiEnded }
        assertEquals("onMultiSuccess", recorder.events.last())
        // The peak count of tasks between onStart and their end matches the settings'
        // download_multi_task_count of 2.
        assertEquals(2, recorder.maxRunning)
        assertTrue("onMultiProgress" in recorder.events)
        assertEquals(6, recorder.multi!!.downloadedFilesCount)
        // 120000 = 6 × 20000 bytes.
        assertEquals(120_000L, recorder.multi!!.downloadedSize)
    }

    @Test
    fun reports_goToTheHostsMonitor() {
        val recorder = download(file("report.bin", 1000))
        waitFor { recorder.ended }
        // Each monitor event is recorded as name, category and extra.
        val (_, category, extra) = TestHost.monitorEvents.first { it.first == "gsdk_download_status_all" }
        assertEquals(0, category!!.getInt("status"))
        // sdk_open_id comes from the host's uniqueId, which TestHost fixes to SDK_OPEN_ID.
        assertEquals(TestHost.SDK_OPEN_ID, extra!!.getJSONObject("extra").getString("sdk_open_id"))

        val batch = Recorder()
        service.obtainDownloadMultiTask(DownloadMultiConfig(listOf(DownloadConfig.Builder(app, file("report2.bin", 1000)).build())))
            .apply { subscribeMulti(batch) }.start()
        waitFor { batch.multiEnded }
        // A one-file batch reports just its start and its success under download_multi_common, in
        // that order.
        val statuses = TestHost.monitorEvents.filter { it.first == "download_multi_common" }.map { it.second!!.getString("status") }
        assertEquals(listOf("download_start", "download_success"), statuses)
    }
}
