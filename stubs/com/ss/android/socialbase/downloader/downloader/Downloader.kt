// Stand-in for the download engine (com.ss.android.socialbase.downloader), which can't be had: a
// small working downloader. Each download runs on DownloadComponentManager's pool, fetches through
// the IDownloadHttpService given to init (Range to go on, extra_throttle_net_speed for a speed
// limit), writes savePath/name, and calls its listener on the main looper.
package com.ss.android.socialbase.downloader.downloader

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import com.ss.android.socialbase.downloader.depend.IDownloadListener
import com.ss.android.socialbase.downloader.exception.BaseException
import com.ss.android.socialbase.downloader.exception.DownloadHttpException
import com.ss.android.socialbase.downloader.model.DownloadInfo
import com.ss.android.socialbase.downloader.model.DownloadTask
import com.ss.android.socialbase.downloader.model.HttpHeader
import com.ss.android.socialbase.downloader.network.IDownloadHttpConnection
import com.ss.android.socialbase.downloader.setting.DownloadSetting
import com.ss.android.socialbase.downloader.utils.DownloadUtils
import org.json.JSONObject
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap

class Downloader private constructor() {
    private val tasks = ConcurrentHashMap<Int, DownloadTask>()
    private val infos = ConcurrentHashMap<Int, DownloadInfo>()
    private val connections = ConcurrentHashMap<Int, IDownloadHttpConnection>()
    private val running = ConcurrentHashMap.newKeySet<Int>()

    fun getDownloadId(key: String?, savePath: String?): Int = "$key#$savePath".hashCode()

    fun getDownloadInfo(id: Int): DownloadInfo? = infos[id]

    fun isDownloadSuccessAndFileNotExist(info: DownloadInfo) = info.status == -3 && !info.file.exists()

    fun canResume(id: Int) = infos[id]?.status in STOPPED

    /** Waiting in the pool or running. */
    fun isDownloading(id: Int) = infos[id]?.isDownloadingStatus == true

    fun restart(id: Int) {
        infos[id]?.curBytes = 0
        submit(id)
    }

    fun resume(id: Int) = submit(id)

    fun pause(id: Int) = stop(id, -2, false)

    fun cancel(id: Int, deleteFile: Boolean) = stop(id, -4, deleteFile)

    fun setThrottleNetSpeed(id: Int, throttleNetSpeed: Long) {
        tasks[id]?.throttleNetSpeed = throttleNetSpeed
        connections[id]?.setThrottleNetSpeedWhenRunning(throttleNetSpeed)
    }

    fun setMainThreadListener(id: Int, listener: IDownloadListener, notify: Boolean) {
        tasks[id]?.listener = listener
    }

    internal fun download(task: DownloadTask): Int {
        val id = getDownloadId(task.taskKey.takeUnless { it.isNullOrEmpty() } ?: task.url, task.savePath)
        task.setting?.let { DownloadSetting.addTaskDownloadSetting(id, it) }
        tasks[id] = task
        infos[id] = DownloadInfo(id, task.url.orEmpty(), task.name.orEmpty(), task.savePath.orEmpty())
            .apply { setOnlyWifi(task.onlyWifi) }
        submit(id)
        return id
    }

    private fun submit(id: Int) {
        val info = infos[id] ?: return
        info.status = 1
        info.failedException = null
        DownloadComponentManager.getMixDefaultThreadExecutor().execute { run(info) }
    }

    private fun stop(id: Int, status: Int, deleteFile: Boolean) {
        val info = infos[id] ?: return
        synchronized(info) {
            if (status == -2 && !info.isDownloadingStatus) return
            info.status = status
            info.deleteFile = deleteFile
            // a running download ends itself, then reports the stop
            if (id in running) {
                connections[id]?.cancel()
            } else {
                stopped(info)
            }
        }
    }

    private fun stopped(info: DownloadInfo) {
        val status = info.status
        if (status == -4 && info.deleteFile) info.file.delete()
        post(info.id) { if (status == -2) it.onPause(info) else it.onCanceled(info) }
    }

    private fun run(info: DownloadInfo) {
        val task = tasks[info.id] ?: return
        synchronized(info) {
            if (info.status != 1 || !running.add(info.id)) return
            info.status = 4
        }
        post(info.id) { it.onStart(info) }
        val error = try {
            fetch(task, info)
            null
        } catch (e: BaseException) {
            e
        } catch (e: Exception) {
            BaseException(if (e is IOException) 1001 else 1000, e.toString())
        }
        synchronized(info) {
            running.remove(info.id)
            if (info.status != 4) return stopped(info)
            info.status = if (error == null) -3 else -1
            info.failedException = error
        }
        post(info.id) { if (error == null) it.onSuccessed(info) else it.onFailed(info, error) }
        if (task.needSDKMonitor) {
            builder?.monitorListener?.monitorEvent("download_common", JSONObject()
                .put("monitor_scene", task.monitorScene)
                .put("status", info.status)
                .put("url", info.connectionUrl)
                .put("cur_bytes", info.curBytes)
                .put("total_bytes", info.totalBytes)
                .put("error_code", error?.errorCode ?: 0)
                .put("error_msg", error?.errorMessage ?: ""))
        }
    }

    /** Network failures are tried again, up to the task's retry count, going on through the backup URLs. */
    private fun fetch(task: DownloadTask, info: DownloadInfo) {
        if (info.isOnlyWifi() && !isWifi(task.context)) throw BaseException(1013, "only Wi-Fi, and the active network isn't")
        val urls = listOfNotNull(task.url) + task.backUpUrls.orEmpty()
        var attempt = 0
        while (true) {
            try {
                return fetchOnce(task, info, urls[minOf(attempt, urls.size - 1)])
            } catch (e: BaseException) {
                if (attempt++ >= task.retryCount || !DownloadUtils.isNetworkError(e) || info.status != 4) throw e
            }
        }
    }

    private fun fetchOnce(task: DownloadTask, info: DownloadInfo, url: String) {
        info.connectionUrl = url
        val headers = ArrayList<HttpHeader>()
        if (info.curBytes > 0) headers += HttpHeader("Range", "bytes=${info.curBytes}-")
        val throttle = task.throttleNetSpeed
        if (throttle > 0) headers += HttpHeader("extra_throttle_net_speed", throttle.toString())
        val connection = builder?.httpService?.downloadWithConnection(0, url, headers)
            ?: throw BaseException(1049, "no connection to $url")
        connections[info.id] = connection
        try {
            if (info.status != 4) return
            val code = connection.getResponseCode()
            if (code == 403) throw BaseException(1047, "HTTP 403 for $url")
            if (code !in 200..299) throw DownloadHttpException(code, "HTTP $code for $url")
            if (code != 206) info.curBytes = 0
            val length = connection.getResponseHeaderField("Content-Length")?.toLongOrNull()
            info.totalBytes = if (length == null) 0 else info.curBytes + length
            if (DownloadSetting.obtain(info.id).optInt("force_check_file_length") == 1 && task.expectFileLength > 0 &&
                info.totalBytes != task.expectFileLength) {
                throw BaseException(1070, "length ${info.totalBytes} isn't the expected ${task.expectFileLength}")
            }
            write(task, info, connection.getInputStream())
        } finally {
            connections.remove(info.id)
            connection.end()
        }
    }

    private fun write(task: DownloadTask, info: DownloadInfo, input: InputStream) {
        info.file.parentFile?.mkdirs()
        RandomAccessFile(info.file, "rw").use { file ->
            file.setLength(info.curBytes)
            file.seek(info.curBytes)
            val buffer = ByteArray(8192)
            var progressAt = System.currentTimeMillis()
            while (info.status == 4) {
                val n = try {
                    input.read(buffer)
                } catch (e: IOException) {
                    if (info.status != 4) return
                    throw BaseException(if (e is SocketTimeoutException) 1023 else 1060, e.toString())
                }
                if (n < 0) break
                file.write(buffer, 0, n)
                info.curBytes += n
                if (System.currentTimeMillis() - progressAt >= task.minProgressTimeMsInterval) {
                    progressAt = System.currentTimeMillis()
                    post(info.id) { it.onProgress(info) }
                }
            }
        }
        if (info.status != 4) return
        if (info.totalBytes == 0L) info.totalBytes = info.curBytes
        if (info.curBytes != info.totalBytes) throw BaseException(1027, "${info.curBytes} of ${info.totalBytes} bytes")
        val md5 = task.md5
        if (!md5.isNullOrEmpty() && !md5.equals(DownloadUtils.md5Hex(info.file.inputStream()), true)) {
            throw BaseException(1034, "the MD5 of ${info.file} isn't $md5")
        }
    }

    @Suppress("DEPRECATION")
    private fun isWifi(context: Context?): Boolean {
        val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return manager?.activeNetworkInfo?.type == ConnectivityManager.TYPE_WIFI
    }

    private fun post(id: Int, call: (IDownloadListener) -> Unit) {
        Handler(Looper.getMainLooper()).post { tasks[id]?.listener?.let(call) }
    }

    companion object {
        private val STOPPED = setOf(-1, -2, -4)
        private val instance = Downloader()
        @Volatile
        private var builder: DownloaderBuilder? = null

        @JvmStatic
        fun init(builder: DownloaderBuilder) {
            this.builder = builder
        }

        @JvmStatic
        fun getInstance(context: Context?) = instance

        @JvmStatic
        fun with(context: Context?) = DownloadTask(context)
    }
}
