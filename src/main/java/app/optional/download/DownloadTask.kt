/*
 * Wraps one download in the shared Downloader engine behind IDownloadTask, keyed by an integer id
 * for the engine and a string task id for callers. start() restarts, resumes or leaves alone an
 * existing engine record for that id, or else builds a new request from the DownloadConfig with
 * innerListener as its listener. innerListener turns engine callbacks into the single mutable
 * DownloadStatusInfo, which queryDownloadInfo also refills, and passes it to the subscriber set by
 * subscribe(). Every method except getId and the init block first offers the call to PatchProxy
 * and returns early, or returns the proxied result, when that call is non-null.
 */
package app.optional.download

import android.net.Uri
import android.text.TextUtils
import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadStatusInfo
import com.bytedance.ttgame.module.download.api.IDownloadListener
import com.bytedance.ttgame.module.download.api.IDownloadTask
import com.meituan.robust.ChangeQuickRedirect
import com.meituan.robust.PatchProxy
import com.ss.android.socialbase.downloader.depend.AbsDownloadListener
import com.ss.android.socialbase.downloader.downloader.Downloader
import com.ss.android.socialbase.downloader.exception.BaseException
import com.ss.android.socialbase.downloader.model.DownloadInfo
import com.ss.android.socialbase.downloader.setting.DownloadSetting
import org.json.JSONObject
import timber.log.Timber

/**
 * id addresses the engine's record in getDownloadInfo, pause, cancel and the per-task settings;
 * taskId is only echoed back through getId() and statusInfo.taskId.
 */
class DownloadTask(downloadConfig: DownloadConfig, mId: Int, mTaskId: String) : IDownloadTask {
    private val id: Int
    /**
     * Null until subscribe() and again after unSubscribe(); every forward uses ?., so events with
     * no subscriber still update statusInfo.
     */
    private var listener: IDownloadListener? = null
    /**
     * The setter only stores the value and does not notify the engine, so a new config affects
     * later calls such as start() but not a request already built.
     */
    var config: DownloadConfig = downloadConfig
        set(value) {
            // A non-null PatchProxy result means the proxied path took the call, so the new value
            // is not stored.
            if (PatchProxy.proxy(arrayOf<Any?>(value), this, patchRedirect, false, "a0d2ddaa39c4daaba3b10b105a64cc0b") != null) {
                return
            }
            field = value
        }
    /**
     * One instance is reused and mutated for every report, so subscribers and queryDownloadInfo
     * callers all get this same object, and a kept reference changes as later events arrive.
     */
    private val statusInfo: DownloadStatusInfo
    private val taskId: String
    /**
     * Baseline for calcSpeed; a lastSampleTime of 0 means no sample yet, and onStart reseeds both
     * fields.
     */
    private var lastSampleTime = 0L
    private var lastBytes = 0L

    /**
     * Returns the caller-facing string id, not the integer id used with the engine.
     */
    fun getId(): String {
        return taskId
    }

    override fun start() {
        if (PatchProxy.proxy(arrayOf<Any?>(), this, patchRedirect, false, "b7ce384910cb6b812d52893c3123dfa3") != null) {
            return
        }
        Timber.w("DownloadTask, start(), $this")
        // An empty configured path falls back to DownloadHelper.getDownloadDir; if that is empty
        // too, the task fails at once through failWithEmptyPath without touching the engine.
        var filePath = config.filePath
        if (TextUtils.isEmpty(filePath)) {
            filePath = DownloadHelper.getDownloadDir(config.context)
        }
        if (TextUtils.isEmpty(filePath)) {
            failWithEmptyPath(config, listener)
            Timber.e("DownloadTask, start(), filePath is empty, return, $this")
            return
        }
        // An existing engine record is reused only when isDownloadSuccessAndFileNotExist is false
        // for it; otherwise a fresh request is built below.
        val downloadInfo = Downloader.getInstance(config.context).getDownloadInfo(id)
        if (downloadInfo != null && !Downloader.getInstance(config.context).isDownloadSuccessAndFileNotExist(downloadInfo)) {
            // For resumable records, status -4 or -1 goes to restart and -2 to resume, neither
            // re-registering a listener; any other status falls through.
            if (Downloader.getInstance(config.context).canResume(downloadInfo.id)) {
                when (downloadInfo.status) {
                    -4, -1 -> {
                        Downloader.getInstance(config.context).restart(downloadInfo.id)
                        Timber.e("DownloadTask, start(), restart task: " + downloadInfo.id + ", realStatus = " + downloadInfo.realStatus + ", return, " + this)
                        return
                    }
                    -2 -> {
                        Downloader.getInstance(config.context).resume(downloadInfo.id)
                        Timber.e("DownloadTask, start(), resume task: " + downloadInfo.id + ", realStatus = " + downloadInfo.realStatus + ", return, " + this)
                        return
                    }
                }
            }

            // A record that is in a downloading status and that the engine also reports as
            // downloading is left running; every other case builds a new request.
            if (downloadInfo.isDownloadingStatus && Downloader.getInstance(config.context).isDownloading(downloadInfo.id)) {
                Timber.e("DownloadTask, start(), is downloading, realStatus = " + downloadInfo.realStatus + ", return, " + this)
                return
            }
        }
        Timber.w("DownloadTask, start(), start new task, $this")
        val downloadTask = Downloader.with(config.context)
        downloadTask.url(config.url)
        downloadTask.taskKey(config.taskKey)
        // Backup URLs are passed only when the list is non-null and non-empty.
        if (config.urlList != null && config.urlList?.size != 0) {
            downloadTask.backUpUrls(config.urlList)
        }
        // Without a configured name, the last URL path segment is used, so a URL ending in
        // /pkg/a.zip saves as a.zip; a missing segment or a parse exception gives "filename" plus
        // the current epoch milliseconds.
        if (config.fileName != null && config.fileName?.isNotEmpty() == true) {
            downloadTask.name(config.fileName)
        } else {
            try {
                val parse = Uri.parse(config.url)
                var fileName = parse.lastPathSegment
                if (fileName == null) {
                    fileName = "filename" + System.currentTimeMillis()
                }
                downloadTask.name(fileName)
            } catch (e: Throwable) {
                downloadTask.name("filename" + System.currentTimeMillis())
                Timber.e("DownloadTask, start(), parseNameFailed, errorMsg is " + e.message)
            }
        }
        downloadTask.savePath(filePath)
        if (config.md5Value != null && config.md5Value?.isNotEmpty() == true) {
            downloadTask.md5(config.md5Value)
        }
        // This 1000 ms progress interval also sets how often onProgress samples calcSpeed.
        downloadTask.minProgressTimeMsInterval(1000)
        // A negative retryCount takes the global "retry_count" setting, or 3 if it is absent, and
        // the result is capped at 10, so 25 becomes 10 and -1 with no setting becomes 3.
        var retryCount = config.retryCount
        if (retryCount < 0) {
            retryCount = DownloadSetting.getGlobalSettings().optInt("retry_count", 3)
        }
        retryCount = Math.min(10, retryCount)
        Timber.i("DownloadTask#start, retryCount = $retryCount")
        downloadTask.retryCount(retryCount)
        // innerListener is the engine listener for this request; the subscriber only hears events
        // through it.
        downloadTask.mainThreadListener(innerListener)
        downloadTask.monitorScene("GSDK")
        downloadTask.needSDKMonitor(true)
        downloadTask.expectFileLength(config.expectFileLength)
        downloadTask.onlyWifi(config.onlyWifi)
        downloadTask.throttleNetSpeed(config.throttleNetSpeed)

        // The same JSON object is registered globally under id and also attached to the request,
        // carrying force_check_file_length and auto_resume.
        val taskSetting = buildDownloadSetting(config)
        DownloadSetting.addTaskDownloadSetting(id, taskSetting)
        downloadTask.downloadSetting(taskSetting)

        // The id returned by the engine is only logged; the class keeps using the constructor's
        // id.
        val taskId = downloadTask.download()
        Timber.w("DownloadTask, start(), doDownload, task id: $taskId, $this")
    }

    override fun pause() {
        if (PatchProxy.proxy(arrayOf<Any?>(), this, patchRedirect, false, "606c2d344ccb5e9ac744e4693bc9fdd8") != null) {
            return
        }
        Timber.w("DownloadTask, pause(), $this")
        Downloader.getInstance(config.context).pause(id)
    }

    override fun delete(deleteFile: Boolean) {
        // The Boolean is handed to PatchProxy as a byte, 1 or 0.
        if (PatchProxy.proxy(arrayOf<Any?>((if (deleteFile) 1 else 0).toByte()), this, patchRedirect, false, "953464a78add653726025fdd1fa26ba5") != null) {
            return
        }
        Timber.w("DownloadTask, delete(" + deleteFile + "), " + this)
        // deleteFile is passed straight to the engine's cancel; any resulting onCanceled reaches
        // the subscriber as onDelete.
        Downloader.getInstance(config.context).cancel(id, deleteFile)
    }

    /**
     * Pulls the current engine record into statusInfo and returns it, or null when the engine has
     * no record for id. A mapped status of 3 with a stored failedException fills in the mapped
     * error along with the engine's raw code and message, as onFailed does; any other status
     * resets the error fields to 0 and empty strings.
     */
    override fun queryDownloadInfo(): DownloadStatusInfo? {
        val result = PatchProxy.proxy(arrayOf<Any?>(), this, patchRedirect, false, "30cd865fbad57b6dae114712fcd845a8")
        if (result != null) {
            return result.result as DownloadStatusInfo?
        }
        val downloadInfo = Downloader.getInstance(config.context).getDownloadInfo(id)
        if (downloadInfo != null) {
            val status = DownloadHelper.mapStatus(downloadInfo.status)
            val baseException = downloadInfo.failedException
            if (status == 3 && baseException != null) {
                val mapError = DownloadHelper.mapError(baseException)
                updateStatusInfo(status, downloadInfo, mapError.errorCode, mapError.errorMsg,
                        baseException.errorCode, baseException.errorMessage)
            } else {
                // Because updateStatusInfo calls calcSpeed, each query also moves the speed
                // baseline, so polling between progress events changes the speed the next callback
                // reports.
                updateStatus(status, downloadInfo)
            }
            return statusInfo
        }
        return null
    }

    override fun setThrottleNetSpeed(throttleNetSpeed: Long) {
        if (PatchProxy.proxy(arrayOf<Any?>(throttleNetSpeed), this, patchRedirect, false, "cf1deda72141d04a394592984c9a6554") != null) {
            return
        }
        // Stored in config so a later start() uses it, and pushed to the engine task by id.
        config.throttleNetSpeed = throttleNetSpeed
        Downloader.getInstance(config.context).setThrottleNetSpeed(id, throttleNetSpeed)
    }

    override fun subscribe(downloadListener: IDownloadListener) {
        if (PatchProxy.proxy(arrayOf<Any?>(downloadListener), this, patchRedirect, false, "a4be0d4ab2675bb63c07dd59c487a233") != null) {
            return
        }
        Timber.w("DownloadTask, subscribe, $this")
        val downloadInfo = Downloader.getInstance(config.context).getDownloadInfo(id)
        // The engine listener is attached again only when a usable record exists, and the
        // subscriber is stored either way; with no record, the subscriber hears nothing until
        // start() registers innerListener or a failWithEmptyPath report arrives.
        if (downloadInfo != null && !Downloader.getInstance(config.context).isDownloadSuccessAndFileNotExist(downloadInfo)) {
            Downloader.getInstance(config.context).setMainThreadListener(id, innerListener, false)
        }
        listener = downloadListener
    }

    fun unSubscribe() {
        if (PatchProxy.proxy(arrayOf<Any?>(), this, patchRedirect, false, "7bc8b6b4380e53c123c9b0235d163914") != null) {
            return
        }
        Timber.w("DownloadTask, unSubscribe, $this")
        // Only drops the subscriber; innerListener stays attached, so engine events keep updating
        // statusInfo.
        listener = null
    }

    override fun setOnlyWifi(onlyWifi: Boolean) {
        if (PatchProxy.proxy(arrayOf<Any?>((if (onlyWifi) 1 else 0).toByte()), this, patchRedirect, false, "ab4dde9e43612334133c998826ce0c66") != null) {
            return
        }
        // Stored in config for later start() calls and set on the existing engine record if there
        // is one; with no record, the engine is not touched.
        config.onlyWifi = onlyWifi
        val downloadInfo = Downloader.getInstance(config.context).getDownloadInfo(id)
        if (downloadInfo != null) {
            downloadInfo.setOnlyWifi(onlyWifi)
        }
    }

    /**
     * Reports a failure before any engine task exists. Every transfer field is reset, status
     * becomes 3 with error 1100 and "error_no_file_path", and the config's URL, name and path are
     * copied back so the subscriber can tell which request failed.
     */
    private fun failWithEmptyPath(config: DownloadConfig?, listener: IDownloadListener?) {
        if (PatchProxy.proxy(arrayOf<Any?>(config, listener), this, patchRedirect, false, "a9127ec89fe4fd12413d584fb9a1f1ec") != null) {
            return
        }
        statusInfo.url = ""
        statusInfo.status = 3
        statusInfo.progress = 0.0f
        statusInfo.currentUrl = ""
        statusInfo.filePath = ""
        statusInfo.fileName = ""
        statusInfo.errorCode = 1100
        statusInfo.errorMsg = "error_no_file_path"
        statusInfo.downloadedSize = 0
        statusInfo.totalSize = 0
        statusInfo.extraErrorCode = 0
        statusInfo.extraErrorMsg = ""
        statusInfo.downloadSpeed = 0
        if (config != null) {
            statusInfo.url = config.url
            statusInfo.fileName = config.fileName
            statusInfo.filePath = config.filePath
            statusInfo.currentUrl = config.url
        }
        listener?.onFailed(statusInfo)
    }

    /**
     * Per-task engine settings, with each Boolean flag written as 1 or 0.
     */
    private fun buildDownloadSetting(config: DownloadConfig): JSONObject {
        val result = PatchProxy.proxy(arrayOf<Any?>(config), this, patchRedirect, false, "34df24d1d63aa21f264aea66644d7f86")
        if (result != null) {
            return result.result as JSONObject
        }
        val setting = JSONObject()
        setting.put("force_check_file_length", if (config.preCheckFileLength) 1 else 0)
        setting.put("auto_resume", if (config.autoResume) 1 else 0)
        return setting
    }

    /**
     * The non-failure update: the same as updateStatusInfo, with error codes 0 and empty messages.
     */
    private fun updateStatus(status: Int, info: DownloadInfo?) {
        if (PatchProxy.proxy(arrayOf<Any?>(status, info), this, patchRedirect, false, "8accedb527983f72a2775b8f753a1e93") != null) {
            return
        }
        updateStatusInfo(status, info, 0, "", 0, "")
    }

    /**
     * With a null info, only taskId, status and the error fields change; URLs, sizes, progress and
     * speed keep their last values.
     */
    private fun updateStatusInfo(status: Int, info: DownloadInfo?, errorCode: Int, errorMsg: String?, extraErrorCode: Int, extraErrorMsg: String) {
        if (PatchProxy.proxy(arrayOf<Any?>(status, info, errorCode, errorMsg, extraErrorCode, extraErrorMsg), this, patchRedirect, false, "f314b7eb02663f4fb1d639b19b8f5cc5") != null) {
            return
        }
        statusInfo.taskId = taskId
        statusInfo.status = status
        if (info != null) {
            statusInfo.url = info.url
            statusInfo.currentUrl = info.connectionUrl
            statusInfo.filePath = info.savePath
            statusInfo.fileName = info.name
            statusInfo.downloadedSize = info.curBytes
            statusInfo.totalSize = info.totalBytes
            // Progress is a 0..1 fraction, so 250 of 1000 bytes gives 0.25; when totalBytes is 0,
            // the previous progress is kept.
            if (info.totalBytes != 0L) {
                statusInfo.progress = (info.curBytes * 1.0 / info.totalBytes * 1.0).toFloat()
            }
            // calcSpeed also replaces the baseline, so this call counts as a speed sample.
            statusInfo.downloadSpeed = calcSpeed(info)
        }
        statusInfo.errorCode = errorCode
        statusInfo.errorMsg = errorMsg
        statusInfo.extraErrorCode = extraErrorCode
        statusInfo.extraErrorMsg = extraErrorMsg
    }

    /**
     * 下载速度，单位：byte/s
     */
    private fun calcSpeed(info: DownloadInfo): Long {
        // Speed is the bytes gained since the last sample, divided by the elapsed milliseconds and
        // multiplied by 1000; the baseline is then replaced. For example, 512000 bytes over 500 ms
        // gives 1024000 bytes/s. The first sample only seeds the baseline and reports 0, and two
        // samples in the same millisecond also report 0.
        val result = PatchProxy.proxy(arrayOf<Any?>(info), this, patchRedirect, false, "14be7830fcd28a62ecabfdad59d3d848")
        if (result != null) {
            return result.result as Long
        }
        if (lastSampleTime == 0L) {
            lastBytes = info.curBytes
            lastSampleTime = System.currentTimeMillis()
            return 0L
        }
        val nowBytes = info.curBytes
        val now = System.currentTimeMillis()

        // Float arithmetic; toLong then truncates the result toward zero.
        val deltaBytes = (nowBytes - lastBytes).toFloat()
        val deltaTime = (now - lastSampleTime).toFloat()

        lastBytes = nowBytes
        lastSampleTime = now
        return if (deltaTime == 0.0f) {
            0L
        } else (deltaBytes / deltaTime * 1000.0f).toLong()
    }

    /**
     * Each callback updates statusInfo and then forwards it, with status codes 1 for start and
     * progress, 4 for pause, 5 for cancel, 2 for success and 3 for failure.
     */
    private val innerListener = object : AbsDownloadListener() {
        override fun onStart(entity: DownloadInfo) {
            if (PatchProxy.proxy(arrayOf<Any?>(entity), this, listenerPatchRedirect, false, "6269fb7650eeb98f50be990621ecf640") != null) {
                return
            }
            Timber.w("DownloadTask, onStart, status = " + entity.realStatus + ", curBytes = " + entity.curBytes
                    + ", totalBytes = " + entity.totalBytes + ", DownloadTask(id = " + id + ", url = " + config.url + ")")
            super.onStart(entity)
            // Reseeding before updateStatus means its calcSpeed sees almost no elapsed time and
            // reports 0 for onStart, and the first onProgress measures from this point.
            lastSampleTime = System.currentTimeMillis()
            lastBytes = entity.curBytes
            updateStatus(1, entity)
            listener?.onStart(statusInfo)
        }

        override fun onProgress(entity: DownloadInfo) {
            if (PatchProxy.proxy(arrayOf<Any?>(entity), this, listenerPatchRedirect, false, "dc38dba6f8d202149ed083100d43b8ec") != null) {
                return
            }
            super.onProgress(entity)
            // Updates only the transfer fields in place instead of calling updateStatusInfo, so
            // URL, name, path and any earlier error fields keep their values.
            statusInfo.status = 1
            statusInfo.currentUrl = entity.connectionUrl
            statusInfo.downloadedSize = entity.curBytes
            statusInfo.totalSize = entity.totalBytes
            if (entity.totalBytes != 0L) {
                val progress = (entity.curBytes * 1.0 / entity.totalBytes * 1.0).toFloat()
                statusInfo.progress = progress
            }
            statusInfo.downloadSpeed = calcSpeed(entity)
            listener?.onProgress(statusInfo)
        }

        override fun onPause(entity: DownloadInfo?) {
            if (PatchProxy.proxy(arrayOf<Any?>(entity), this, listenerPatchRedirect, false, "8f1dd3972eaaa9e0d1960ce500b24cc4") != null) {
                return
            }
            Timber.w("DownloadTask, onPause, status = " + entity?.realStatus
                    + ", curBytes = " + entity?.curBytes
                    + ", totalBytes = " + entity?.totalBytes
                    + ", DownloadTask(id = " + id + ", url = " + config.url + ")")
            super.onPause(entity)
            // A null entity keeps the earlier transfer fields, as updateStatusInfo skips them.
            updateStatus(4, entity)
            listener?.onPause(statusInfo)
        }

        override fun onCanceled(entity: DownloadInfo?) {
            if (PatchProxy.proxy(arrayOf<Any?>(entity), this, listenerPatchRedirect, false, "8f71dbd19a2b0d33dc7dfde9e584220b") != null) {
                return
            }
            Timber.w("DownloadTask, onCanceled, status = " + entity?.realStatus
                    + ", curBytes = " + entity?.curBytes
                    + ", totalBytes = " + entity?.totalBytes
                    + ", DownloadTask(id = " + id + ", url = " + config.url + ")")
            super.onCanceled(entity)
            updateStatus(5, entity)
            // A cancel reaches the subscriber as onDelete.
            listener?.onDelete(statusInfo)
        }

        override fun onSuccessed(entity: DownloadInfo) {
            if (PatchProxy.proxy(arrayOf<Any?>(entity), this, listenerPatchRedirect, false, "cbece8e9c7e33b13b5d2aefb7fe96b03") != null) {
                return
            }
            Timber.w("DownloadTask, onSuccessed, status = " + entity.realStatus
                    + ", curBytes = " + entity.curBytes
                    + ", totalBytes = " + entity.totalBytes
                    + ", DownloadTask(id = " + id + ", url = " + config.url + ")")
            super.onSuccessed(entity)
            updateStatus(2, entity)
            // Progress is forced to 1.0 after updateStatus, which also covers a totalBytes of 0,
            // where the computed fraction is skipped.
            statusInfo.progress = 1.0f
            listener?.onSuccess(statusInfo)
            // Reported after the subscriber is told, with outcome 0 here and 1 in onFailed.
            DownloadHelper.reportDownloadStatus(0, entity.connectionUrl)
        }

        override fun onFailed(entity: DownloadInfo, e: BaseException) {
            if (PatchProxy.proxy(arrayOf<Any?>(entity, e), this, listenerPatchRedirect, false, "631d456a8b48a6487a5bdd1a10cbbd30") != null) {
                return
            }
            Timber.e("DownloadTask, onFailed, status = " + entity.realStatus
                    + ", errorCode = " + e.errorCode
                    + ", errorMsg = " + e.errorMessage
                    + ", curBytes = " + entity.curBytes
                    + ", totalBytes = " + entity.totalBytes
                    + ", DownloadTask(id = " + id + ", url = " + config.url + ")")
            super.onFailed(entity, e)

            // The report gets the raw engine code and message; the subscriber sees the mapped
            // values as errorCode and errorMsg and the raw ones as extraErrorCode and
            // extraErrorMsg.
            DownloadHelper.reportDownloadStatus(1, entity.connectionUrl, e.errorCode, e.errorMessage)
            val mapError = DownloadHelper.mapError(e)
            updateStatusInfo(3, entity, mapError.errorCode, mapError.errorMsg, e.errorCode, e.errorMessage)
            listener?.onFailed(statusInfo)
        }
    }

    override fun toString(): String {
        val result = PatchProxy.proxy(arrayOf<Any?>(), this, patchRedirect, false, "8c421858b4d161d678295c824ca6e60b")
        if (result != null) {
            return result.result as String
        }
        // This is the form every log line in the class prints.
        return "DownloadTask(id=$id, url=${config.url})"
    }

    companion object {
        /**
         * Static, so one redirect value applies to every DownloadTask; the outer methods pass this
         * one to PatchProxy.
         */
        @JvmField
        var patchRedirect: ChangeQuickRedirect? = null

        // Patch redirect used by the engine listener's callbacks
        @JvmField
        var listenerPatchRedirect: ChangeQuickRedirect? = null
    }

    /**
     * Runs after the property initializers above, innerListener included, and sets the vals that
     * every method reads.
     */
    init {
        this.id = mId
        this.taskId = mTaskId
        statusInfo = DownloadStatusInfo()
    }
}
