/*
 * Provides the host side for the tests: an HTTP server on a free local port serving generated
 * files and the settings answer, a start that registers recording host services and inits the
 * module, and a looper pump, plus a Recorder for callbacks. start sets the settings answer and
 * gsdk.server.url before init, so the module's settings load and its downloads reach this server.
 * Engine and server threads write the shared records while the test thread reads them, which is
 * why the collections are concurrent and the fields volatile. Callbacks posted to the main thread
 * run only inside waitFor, which idles the main looper.
 */
package com.bytedance.ttgame.module.download

import android.app.Application
import android.os.Looper
import app.base.HostServices
import app.base.ModuleContext
import app.wrapper.news_common.settings_manager_v2.SettingsManager
import app.wrapper.news_common.settings_manager_v2.SettingsResponse
import app.wrapper.news_common.settings_manager_v2.SettingsUpdateListener
import com.bytedance.ttgame.core.SdkConfig
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.module.download.api.DownloadMultiStatusInfo
import com.bytedance.ttgame.module.download.api.DownloadStatusInfo
import com.bytedance.ttgame.module.download.api.IDownloadListener
import com.bytedance.ttgame.module.download.api.IDownloadMultiListener
import com.bytedance.ttgame.module.download.api.IDownloadService
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlin.random.Random

/** The host's part for the tests: a server on 127.0.0.1 with the files and the settings answer, the host's start, the main looper. */
object TestHost {
    const val SDK_OPEN_ID = "open-1128"
    /**
     * Read relative to the working directory when the object is first used.
     */
    val servedSettings: String = File("stubs/server/service/settings/v3/index.html").readText()
    private val files = ConcurrentHashMap<String, ByteArray>()
    @Volatile
    private var settingsAnswer = servedSettings
    @Volatile
    var lastHeaders: Headers? = null
    /** The monitor events that the host's services got: name, category, extra. */
    val monitorEvents = CopyOnWriteArrayList<Triple<String, JSONObject?, JSONObject?>>()

    /**
     * Port 0 picks a free port; baseUrl reads the one bound.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            lastHeaders = exchange.requestHeaders
            val path = exchange.requestURI.path
            // Settings requests get the current answer; any other path gets the file registered
            // for it, or a 404 if there is none.
            val body = if (path.startsWith("/service/settings/v3")) settingsAnswer.toByteArray() else files[path]
            // Length -1 sends a 404 with no body; otherwise the response has a fixed
            // content-length.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            val out = exchange.responseBody
            // Only /stall paths are paced, and such a body needs at least 1200 bytes.
            if (body != null && path.startsWith("/stall")) {
                // 1200 bytes over 1.2 s, then nothing for 5 s, then the rest
                repeat(12) { out.write(body, it * 100, 100); out.flush(); Thread.sleep(100) }
                Thread.sleep(5000)
                out.write(body, 1200, body.size - 1200)
            } else {
                body?.let { out.write(it) }
            }
            exchange.close()
        }
        // A cached pool keeps a stalled response, which holds its thread for over 6 s, from
        // blocking other requests.
        executor = Executors.newCachedThreadPool()
        start()
    }
    val baseUrl = "http://127.0.0.1:${server.address.port}"

    val app: Application
        get() = RuntimeEnvironment.getApplication()
    val service: IDownloadService
        get() = ModuleManager.getService(IDownloadService::class.java)!!

    /** Serves [size] bytes as /[name]; answers its URL. */
    fun file(name: String, size: Int): String {
        // Seeded by the name's hash, so a name always gets the same bytes; registering a name
        // again replaces its file.
        files["/$name"] = Random(name.hashCode()).nextBytes(size)
        return "$baseUrl/$name"
    }

    /**
     * Null for a name never served.
     */
    fun bytes(name: String) = files["/$name"]

    /** Starts the module as the host does and waits for the remote settings; answers what the settings listeners got. */
    fun start(settings: String = servedSettings, serverUrl: String = baseUrl): SettingsResponse? {
        // Set before init so that the module's first settings load fetches this answer from
        // serverUrl.
        settingsAnswer = settings
        System.setProperty("gsdk.server.url", serverUrl)
        monitorEvents.clear()
        val sdkConfig = SdkConfig("1128", app.packageName)
        // These services record monitor events and report SDK_OPEN_ID as the open id.
        object : HostServices(app, sdkConfig) {
            override val uniqueId = SDK_OPEN_ID

            override fun monitorEvent(serviceName: String, category: JSONObject?, metric: JSONObject?, extra: JSONObject?) {
                monitorEvents += Triple(serviceName, category, extra)
            }
        }.register()
        var loaded = false
        var response: SettingsResponse? = null
        // Added before init so it is in place when the first load's result reaches the listeners;
        // the manager calls it once and drops it.
        SettingsManager.getIndividualManager(DownloadService.SETTINGS_ID).addListener(object : SettingsUpdateListener {
            override fun onSettingsUpdate(settingsResponse: SettingsResponse?) {
                response = settingsResponse
                loaded = true
            }
        }, true)
        Lifecycle().onInit(ModuleContext(app, sdkConfig))
        // Listeners are called on the main looper, so the wait has to pump it; response stays null
        // when the load failed.
        waitFor { loaded }
        return response
    }

    /** Runs the main looper until [condition] holds. */
    fun waitFor(timeoutMs: Long = 20_000, condition: () -> Boolean) {
        // Throws IllegalStateException "timed out" once timeoutMs has passed, checked before each
        // 20 ms step of idling and sleeping.
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }
}

/** Records the callbacks of single downloads, and of a batch. */
class Recorder : IDownloadListener, IDownloadMultiListener {
    /**
     * Thread-safe record of callback names in arrival order; ended and multiEnded scan it.
     */
    val events = CopyOnWriteArrayList<String>()
    @Volatile
    var last: DownloadStatusInfo? = null
    @Volatile
    var multi: DownloadMultiStatusInfo? = null
    /**
     * Counts tasks between onStart and onSuccess or onFailed, with the peak of that count; a pause
     * or delete doesn't lower it.
     */
    var running = 0
    var maxRunning = 0

    val ended: Boolean
        get() = events.any { it == "onSuccess" || it == "onFailed" }
    val multiEnded: Boolean
        get() = events.any { it == "onMultiSuccess" || it == "onMultiFailed" }

    /**
     * Each single callback records its name and keeps its info as last; the batch overload keeps
     * its info as multi.
     */
    private fun add(event: String, info: DownloadStatusInfo) {
        events += event
        last = info
    }

    private fun add(event: String, info: DownloadMultiStatusInfo) {
        events += event
        multi = info
    }

    override fun onStart(downloadStatusInfo: DownloadStatusInfo) {
        maxRunning = maxOf(maxRunning, ++running)
        add("onStart", downloadStatusInfo)
    }

    override fun onPause(downloadStatusInfo: DownloadStatusInfo) = add("onPause", downloadStatusInfo)
    override fun onDelete(downloadStatusInfo: DownloadStatusInfo) = add("onDelete", downloadStatusInfo)
    override fun onProgress(downloadStatusInfo: DownloadStatusInfo) = add("onProgress", downloadStatusInfo)
    override fun onSuccess(downloadStatusInfo: DownloadStatusInfo) {
        running--
        add("onSuccess", downloadStatusInfo)
    }

    override fun onFailed(downloadStatusInfo: DownloadStatusInfo) {
        running--
        add("onFailed", downloadStatusInfo)
    }

    override fun onMultiStart(info: DownloadMultiStatusInfo) = add("onMultiStart", info)
    override fun onMultiPause(info: DownloadMultiStatusInfo) = add("onMultiPause", info)
    override fun onMultiDelete(info: DownloadMultiStatusInfo) = add("onMultiDelete", info)
    override fun onMultiProgress(info: DownloadMultiStatusInfo) = add("onMultiProgress", info)
    override fun onMultiSuccess(info: DownloadMultiStatusInfo) = add("onMultiSuccess", info)
    override fun onMultiFailed(info: DownloadMultiStatusInfo) = add("onMultiFailed", info)
}
