/*
 * Checks the rules under the downloads against the TestHost server. It covers how engine errors
 * and statuses map to the SDK's codes, how remote settings are filled in or kept, and which
 * headers the HTTP service sends. It also covers how MD5, length, 404 and path checks fail, how
 * backup URLs take over, and how batches handle duplicates, failures and stalls. Most tests first
 * call TestHost.start, which points the module at the local server and waits for the settings
 * load. The download helper then blocks until the single download reports success or failure.
 */
package com.bytedance.ttgame.module.download

import app.optional.download.DownloadHelper
import app.optional.download.DownloadHttpServiceImpl
import app.optional.download.SettingsFetcher
import com.bytedance.ttgame.module.download.TestHost.app
import com.bytedance.ttgame.module.download.TestHost.file
import com.bytedance.ttgame.module.download.TestHost.service
import com.bytedance.ttgame.module.download.TestHost.waitFor
import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadMultiConfig
import com.ss.android.socialbase.downloader.exception.BaseException
import com.ss.android.socialbase.downloader.exception.DownloadHttpException
import com.ss.android.socialbase.downloader.model.HttpHeader
import com.ss.android.socialbase.downloader.setting.DownloadSetting
import g.wrapper.baselib.ttnet.ag
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import timber.log.Timber
import java.security.MessageDigest

/** The rules that the downloads rest on: error and status mapping, settings, headers, checks, backup URLs, batches. */
@RunWith(RobolectricTestRunner::class)
class DownloadRulesTest {

    /**
     * Starts the download with a fresh Recorder and pumps the main looper until onSuccess or
     * onFailed arrives; it fails after waitFor's default 20 s.
     */
    private fun download(config: DownloadConfig) = Recorder().also {
        service.startDownload(config, it)
        waitFor { it.ended }
    }

    /**
     * Renders the last callback's error as "code message", e.g. "4404 error_http_404"; it throws a
     * NullPointerException if no callback came.
     */
    private fun error(recorder: Recorder) = recorder.last!!.let { "${it.errorCode} ${it.errorMsg}" }

    @Test
    fun mapError_localCodesHttpStatusesAndNetworkAgainstUnknown() {
        // BaseException carries an engine code and DownloadHttpException an HTTP status. 404 and
        // 500 get their own SDK codes and other statuses such as 418 fall to 4999; engine code
        // 1047 gives 4403 and 1060 gives 3999; unmapped codes and null give 9999.
        fun map(e: BaseException?) = DownloadHelper.mapError(e).let { "${it.errorCode} ${it.errorMsg}" }
        assertEquals("2001 error_md5_invalid", map(BaseException(1034, "")))
        assertEquals("3002 error_only_wifi", map(BaseException(1013, "")))
        assertEquals("4403 error_http_403", map(BaseException(1047, "")))
        assertEquals("4404 error_http_404", map(DownloadHttpException(404, "")))
        assertEquals("4500 error_http_500", map(DownloadHttpException(500, "")))
        assertEquals("4999 error_unknown_http", map(DownloadHttpException(418, "")))
        assertEquals("3999 error_unknown_network", map(BaseException(1060, "")))
        assertEquals("9999 error_unknown", map(BaseException(1000, "")))
        assertEquals("9999 error_unknown", map(null))
    }

    @Test
    fun mapStatus_givesTheSdksStatus() {
        // Keys are engine statuses and values the SDK's; e.g. the engine's -3 becomes 2, success
        // in DownloadMultiStatusInfo's list, and -4 becomes 5, delete.
        mapOf(1 to 0, 4 to 1, -3 to 2, -1 to 3, -2 to 4, -4 to 5).forEach { (engine, sdk) ->
            assertEquals(sdk, DownloadHelper.mapStatus(engine))
        }
    }

    @Test
    fun settingsListener_fillsTheDefaultsAndKeepsServedValues() {
        // The served settings set only sync_strategy; the served 0 is kept, flush_buffer_size_byte
        // is filled with 65536, and the service reports a task limit of 5.
        TestHost.start("""{"message":"success","data":{"settings":{"gsdk_download_config":{"sync_strategy":0}}}}""")
        val global = DownloadSetting.getGlobalSettings()
        assertEquals(0, global.getInt("sync_strategy"))
        assertEquals(64 * 1024, global.getInt("flush_buffer_size_byte"))
        assertEquals(5, service.getDownlodingTaskCountMax())
    }

    @Test
    fun settingsFetcher_givesNullForAnotherMessageOrNoServer() {
        TestHost.start()
        // Sets a known limit so that the failed loads below can be seen to leave it untouched.
        service.setDownlodingTaskCountMax(5)
        // A settings answer whose message is "error" instead of "success" makes the listeners get
        // null.
        assertNull(TestHost.start(TestHost.servedSettings.replace("\"success\"", "\"error\"")))
        // A server URL on port 1, where the fetch is expected to fail, also gives null.
        assertNull(TestHost.start(serverUrl = "http://127.0.0.1:1"))
        // A success message without data gives null too, and fetchSettings2 called directly
        // reports no success.
        assertNull(TestHost.start("""{"message": "success"}"""))
        assertFalse(SettingsFetcher().fetchSettings2().success)
        assertEquals(5, service.getDownlodingTaskCountMax())
    }

    @Test
    fun httpService_sendsItsHeadersAndGivesNullForAnEmptyUrl() {
        // Fetches a 10-byte file with one extra header; the server keeps the request headers in
        // TestHost.lastHeaders.
        val connection = DownloadHttpServiceImpl().downloadWithConnection(0, file("headers.bin", 10), mutableListOf(HttpHeader("X-Game", "1")))!!
        assertEquals(200, connection.getResponseCode())
        assertEquals("10", connection.getResponseHeaderField("content-length"))
        connection.end()
        val headers = TestHost.lastHeaders!!
        assertEquals(ag.e().ifEmpty { "User-Agent" }, headers.getFirst("User-Agent"))
        // The service asks for an uncompressed body and passes the caller's own headers through.
        assertEquals("identity", headers.getFirst("Accept-Encoding"))
        assertEquals("1", headers.getFirst("X-Game"))
        // An empty URL gives null instead of a connection.
        assertNull(DownloadHttpServiceImpl().downloadWithConnection(0, "", null))
    }

    @Test
    fun singleDownload_checksFailWithMappedErrors() {
        TestHost.start()
        val url = file("checked.bin", 5000)
        // The MD5 of the served bytes as 32 lowercase hex digits, two per byte, e.g. byte 0x0a
        // gives "0a".
        val md5 = MessageDigest.getInstance("MD5").digest(TestHost.bytes("checked.bin")).joinToString("") { "%02x".format(it) }
        assertEquals("onSuccess", download(DownloadConfig.Builder(app, url).md5Value(md5).build()).events.last())
        // Thirty-two zeros don't match the file's digest, so the check fails with 2001.
        val wrongMd5 = download(DownloadConfig.Builder(app, file("md5.bin", 5000)).md5Value("0".repeat(32)).build())
        assertEquals("2001 error_md5_invalid", error(wrongMd5))
        // The server sends 5000 bytes while 4000 are expected, so the pre-check fails with 2000.
        val length = download(DownloadConfig.Builder(app, file("length.bin", 5000)).expectFileLength(4000).preCheckFileLength(true).build())
        assertEquals("2000 error_pre_check_file_length_failed", error(length))
        // Nothing is served as /gone.bin, so the server answers 404, which maps to 4404.
        assertEquals("4404 error_http_404", error(download(DownloadConfig.Builder(app, "${TestHost.baseUrl}/gone.bin").build())))
        // A null context with an empty file path gives 1100 error_no_file_path.
        assertEquals("1100 error_no_file_path", error(download(DownloadConfig.Builder(null, url).filePath("").build())))
    }

    @Test
    fun singleDownload_goesOnThroughTheBackupUrlsOnANetworkFailure() {
        TestHost.start()
        val backup = file("backup.bin", 5000)
        // The main URL is on port 1, expected to fail; the download goes on with the urlList
        // entry, which currentUrl then reports.
        val recorder = download(DownloadConfig.Builder(app, "http://127.0.0.1:1/backup.bin").urlList(listOf(backup)).build())
        assertEquals("onSuccess", recorder.events.last())
        assertEquals(backup, recorder.last!!.currentUrl)
    }

    @Test
    fun batch_givesADuplicateIdItsOwnTaskKey() {
        TestHost.start()
        val url = file("twice.bin", 5000)
        val recorder = Recorder()
        // Two configs for the same URL must both finish on their own, so the count of downloaded
        // files is 2.
        service.obtainDownloadMultiTask(DownloadMultiConfig(List(2) { DownloadConfig.Builder(app, url).build() }))
            .apply { subscribeMulti(recorder) }.start()
        waitFor { recorder.multiEnded }
        assertEquals("onMultiSuccess", recorder.events.last())
        assertEquals(2, recorder.multi!!.downloadedFilesCount)
    }

    @Test
    fun batch_pausesTheOthersOnTheFirstFailure() {
        TestHost.start()
        // One file big enough to still be running when the other URL, which is not served, fails
        // with 404.
        val urls = listOf(file("other.bin", 100_000), "${TestHost.baseUrl}/lost.bin")
        val task = service.obtainDownloadMultiTask(DownloadMultiConfig(urls.map { DownloadConfig.Builder(app, it).build() }))
        val recorder = Recorder()
        task.subscribe(recorder)
        task.subscribeMulti(recorder)
        // At 40000 bytes/s the 100000-byte file takes about 2.5 s, so it is still in progress when
        // the 404 arrives.
        task.setThrottleNetSpeed(40_000)
        task.start()
        // The first failure pauses the other task; onMultiFailed carries the failing task's info
        // with 4404.
        waitFor { "onPause" in recorder.events }
        assertTrue("onMultiFailed" in recorder.events)
        assertEquals(4404, recorder.multi!!.failedStatusInfo!!.errorCode)
    }

    @Test
    fun batch_restartsItsTasksOnEachSecondTickOfAStall() {
        TestHost.start()
        var restarts = 0
        // Counts Timber messages containing "restart tasks" while the stalled batch runs.
        val tree = object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
                if ("restart tasks" in message) restarts++
            }
        }
        Timber.plant(tree)
        val recorder = Recorder()
        // stall.bin goes silent for 5 s after its first 1200 bytes; the test expects at least two
        // restarts in that time and still a success.
        service.obtainDownloadMultiTask(DownloadMultiConfig(listOf(DownloadConfig.Builder(app, file("stall.bin", 5000)).build())))
            .apply { subscribeMulti(recorder) }.start()
        waitFor { recorder.multiEnded }
        // Uprooted so that the counting tree doesn't outlive this test.
        Timber.uproot(tree)
        assertEquals("onMultiSuccess", recorder.events.last())
        assertTrue("restarts: $restarts", restarts >= 2)
    }
}
