/*
 * Runs a batch of downloads from one multi config as a group: it starts the first concurrentLimit
 * configs as tasks and queues the rest, then starts one queued config each time a running task
 * succeeds. Child callbacks reach TaskListener, which forwards them to the per-task listener and
 * folds each task's size into one shared DownloadMultiStatusInfo. A Handler tick that re-posts
 * itself turns that status into progress and a moving-average speed for the multi listener, and it
 * restarts tasks when progress stalls. Tasks are created on the first start, and delete clears
 * them so a later start builds them again.
 */
package app.optional.download

import android.os.Handler

import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.main.internal.sdkmonitor.ISdkMonitorLogService
import com.bytedance.ttgame.module.download.DownloadService
import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadMultiConfig
import com.bytedance.ttgame.module.download.api.DownloadMultiStatusInfo
import com.bytedance.ttgame.module.download.api.DownloadStatusInfo
import com.bytedance.ttgame.module.download.api.IDownloadListener
import com.bytedance.ttgame.module.download.api.IDownloadMultiListener
import com.bytedance.ttgame.module.download.api.IDownloadMultiTask
import com.bytedance.ttgame.module.download.api.IDownloadService
import com.bytedance.ttgame.module.download.api.IDownloadTask

import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue

import org.json.JSONObject

import timber.log.Timber

class DownloadMultiTask(val multiConfig: DownloadMultiConfig) : IDownloadMultiTask {

    /**
     * Gets every child task's events unchanged, while multiListener gets the aggregated group
     * status.
     */
    private var listener: IDownloadListener? = null
    private var multiListener: IDownloadMultiListener? = null

    /**
     * Index threshold in enqueueInitialTasks: configs whose index is below it become tasks at
     * once, and the rest wait in pendingConfigs.
     */
    private val concurrentLimit by lazy(MultiTaskCountProvider)
    /**
     * Tick period in milliseconds, also used by calculateSpeed to get samples per second (1000 /
     * interval), e.g. 250 ms gives 4.
     */
    private val progressInterval by lazy(ProgressIntervalProvider)
    /**
     * Stops a start after pause from creating the tasks again; resetState clears it so start can
     * rebuild after delete.
     */
    private var initialized = false

    /**
     * Group downloadedSize at the previous tick, the baseline for each speed sample.
     */
    private var lastSampledSize = 0L
    /**
     * Wall-clock time of the latest onProgress from any task; zero means no progress yet, which
     * keeps stall detection off.
     */
    private var lastProgressTime = 0L
    private var lastTickTime = 0L
    private var activeDownloadTime = 0L
    /**
     * Counts only bytes gained after a task's first report, so bytes present when a task first
     * reports are left out of the success speed.
     */
    private var sessionDownloadedBytes = 0L
    /**
     * Set on the first stalled tick; a second stalled tick in a row restarts the tasks.
     */
    private var restartPending = false

    /**
     * Throttle and only-wifi values are stored with a flag, so tasks started later get them in
     * startTask even if set before start.
     */
    private var throttleNetSpeed = 0L
    private var throttleEnabled = false
    private var onlyWifi = false
    private var onlyWifiSet = false

    /**
     * The no-argument Handler binds to the constructing thread's Looper, so ticks run on that
     * thread and construction needs a Looper.
     */
    private val handler = Handler()
    /**
     * Raw download ids already seen in this batch, used to spot duplicates.
     */
    private val taskKeys = HashSet<Int>()

    private val statusInfo = DownloadMultiStatusInfo()
    /**
     * Running tasks keyed by task id, the key TaskListener uses to find them by
     * DownloadStatusInfo.taskId.
     */
    private val downloadingTasks = ConcurrentHashMap<String, IDownloadTask>()
    private val finishedTasks = ConcurrentHashMap<String, IDownloadTask>()
    private val pendingConfigs = LinkedBlockingQueue<DownloadConfig>()
    /**
     * Last downloadedSize each task reported, so repeated reports add only the difference.
     */
    private val taskDownloadedSizes = ConcurrentHashMap<String, Long>()
    /**
     * Sliding window of per-tick byte deltas for the speed average.
     */
    private val speedSamples = LinkedBlockingQueue<Long>()

    /**
     * Computed once from the hash of the config list, so the same list gives the same id.
     */
    private val lazyId: Lazy<String> = lazy {
        DownloadHelper.getConfigListHash(multiConfig.configList).toString()
    }
    private val downloadService: IDownloadService = DownloadService()
    /**
     * One listener instance is subscribed to every child task.
     */
    private val taskListener = TaskListener()

    override val id: String
        get() = lazyId.value

    /**
     * Totals are filled only while zero, so a start after pause keeps them, and only the tasks
     * still in downloadingTasks are started, because succeeded ones were already removed.
     */
    override fun start() {
        Timber.w("DownloadMultiTask, start(), $this")
        enqueueInitialTasks()

        for (task in downloadingTasks.values) {
            startTask(task)
        }

        val info = statusInfo
        info.status = 1
        info.failedStatusInfo = null
        if (info.totalFilesCount == 0) {
            info.totalFilesCount = multiConfig.configList.size
        }
        if (info.totalSize == 0L) {
            var total = 0L
            for (config in multiConfig.configList) {
                total += config.expectFileLength
            }
            info.totalSize = total
        }

        multiListener?.onMultiStart(info)
        Timber.w("DownloadMultiTask, onMultiStart, multiStatus = $info, $this")
        reportStatus("download_start")

        // An empty config list creates no tasks, so the group reports success at once and never
        // starts ticking.
        if (downloadingTasks.isEmpty()) {
            Timber.w("DownloadMultiTask, start(), downloadingTasks is empty, return, $this")
            info.status = 2
            multiListener?.onMultiSuccess(info)
            reportStatus("download_success")
        } else {
            scheduleProgressUpdates()
        }
    }

    override fun pause() {
        Timber.w("DownloadMultiTask, pause(), $this")
        // Ticks stop first so no progress event follows the pause event; paused tasks stay in
        // downloadingTasks for the next start.
        cancelProgressUpdates()
        for (task in downloadingTasks.values) {
            task.pause()
        }

        val info = statusInfo
        info.status = 4
        info.downloadSpeed = 0L
        multiListener?.onMultiPause(info)
        Timber.w("DownloadMultiTask, onMultiPause, multiStatus = $info, $this")
        reportStatus("download_pause")
    }

    /**
     * Finished tasks are deleted too; queued configs never had tasks and are only dropped by
     * resetState.
     */
    override fun delete(deleteFile: Boolean) {
        Timber.w("DownloadMultiTask, delete($deleteFile), $this")
        cancelProgressUpdates()

        for (task in downloadingTasks.values) {
            task.delete(deleteFile)
        }
        for (task in finishedTasks.values) {
            task.delete(deleteFile)
        }

        val info = statusInfo
        info.status = 5
        info.downloadedSize = 0L
        info.downloadedFilesCount = 0
        info.progress = 0F
        info.downloadSpeed = 0L

        multiListener?.onMultiDelete(info)
        Timber.w("DownloadMultiTask, onMultiDelete, multiStatus = $info, $this")
        reportStatus("download_cancel")
        // Runs after reportStatus, so the cancel event still carries the throttle and only-wifi
        // values, though its sizes are already zeroed.
        resetState()
    }

    /**
     * Splits the limit evenly over the running tasks with integer division, e.g. 1,000,000 over 3
     * tasks gives 333,333 each; -1 is passed through undivided.
     */
    override fun setThrottleNetSpeed(throttleNetSpeed: Long) {
        throttleEnabled = true
        this.throttleNetSpeed = throttleNetSpeed

        var perTask = throttleNetSpeed
        if (throttleNetSpeed != -1L && downloadingTasks.isNotEmpty()) {
            perTask = throttleNetSpeed / downloadingTasks.size
        }
        for (task in downloadingTasks.values) {
            task.setThrottleNetSpeed(perTask)
        }
    }

    override fun setOnlyWifi(onlyWifi: Boolean) {
        onlyWifiSet = true
        this.onlyWifi = onlyWifi
        for (task in downloadingTasks.values) {
            task.setOnlyWifi(onlyWifi)
        }
    }

    override fun subscribe(downloadListener: IDownloadListener) {
        Timber.w("DownloadMultiTask, subscribe(), $this")
        listener = downloadListener
    }

    override fun unSubscribe() {
        Timber.w("DownloadMultiTask, unSubscribe(), $this")
        listener = null
    }

    /**
     * Returns the live status object that ticks and callbacks keep changing, not a snapshot.
     */
    override fun queryDownloadInfo(): DownloadMultiStatusInfo = statusInfo

    override fun subscribeMulti(downloadMultiListener: IDownloadMultiListener) {
        Timber.w("DownloadMultiTask, subscribeMulti(), $this")
        multiListener = downloadMultiListener
    }

    override fun unSubscribeMulti() {
        Timber.w("DownloadMultiTask, unSubscribeMulti(), $this")
        multiListener = null
    }

    private fun enqueueInitialTasks() {
        if (initialized) return
        initialized = true

        val configs = multiConfig.configList
        // With a limit of 3 and 5 configs, indexes 0 to 2 become tasks and 3 and 4 are queued in
        // order.
        for ((index, config) in configs.withIndex()) {
            val rawId = DownloadHelper.getDownloadId(config)
            // Duplicate ids get a distinct task key
            if (rawId in taskKeys) {
                // E.g. a second config with the same raw id at index 2 gets taskKey "<rawId>_2";
                // the first one keeps its key.
                config.taskKey = "${rawId}_$index"
            }
            taskKeys += rawId

            if (index < concurrentLimit) {
                createTask(config)
            } else {
                pendingConfigs.offer(config)
            }
        }
    }

    private fun createTask(config: DownloadConfig): IDownloadTask {
        // Forced off on every child config before the service builds the task.
        config.autoResume = false
        val created = downloadService.obtainDownloadTask(config) as DownloadTask
        downloadingTasks[created.getId()] = created
        return created
    }

    /**
     * Fields shared by the status and failure monitor events.
     */
    private fun buildBaseJson(): JSONObject {
        val info = statusInfo
        return JSONObject().apply {
            put("downloaded_size", info.downloadedSize)
            put("total_size", info.totalSize)
            put("downloaded_files_count", info.downloadedFilesCount)
            put("total_files_count", info.totalFilesCount)
            put("only_wifi", onlyWifi)
            put("throttle_net_speed", throttleNetSpeed)
        }
    }

    private fun reportStatus(status: String) {
        val json = buildBaseJson()
        json.put("status", status)

        // Only success carries a speed, in MB/s: bytes × 1000 / (ms × 1024 × 1024), e.g.
        // 10,485,760 bytes over 5000 ms gives 2.0; zero active time gives 0.
        if ("download_success" == status) {
            val speedMBps = if (activeDownloadTime == 0L) {
                0f
            } else {
                sessionDownloadedBytes * 1000f / (activeDownloadTime * 1024f * 1024f)
            }
            json.put("download_speed", speedMBps)
        }

        val monitor = ModuleManager.getService(ISdkMonitorLogService::class.java)
        monitor?.monitorEvent("download_multi_common", json, null, null)
    }

    private fun reportFailed() {
        val json = buildBaseJson()
        val detail = statusInfo.failedStatusInfo
        if (detail != null) {
            // The failure event's status field holds the child's error code, not a status name;
            // without failure info only the base fields are sent.
            json.put("status", detail.errorCode.toString())
            json.put("error_msg", detail.errorMsg)
            json.put("extra_status", detail.extraErrorCode.toString())
            json.put("extra_error_msg", detail.extraErrorMsg)
            json.put("url", detail.url)
            json.put("file_path", detail.filePath)
            json.put("file_name", detail.fileName)
        }

        val monitor = ModuleManager.getService(ISdkMonitorLogService::class.java)
        monitor?.monitorEvent("download_multi_failed", json, null, null)
    }

    private fun startTask(task: IDownloadTask) {
        if (throttleEnabled) {
            // Locked on downloadingTasks like onSuccess, so the count used for the split is
            // stable; a task from createTask is already counted.
            synchronized(downloadingTasks) {
                val speed = throttleNetSpeed
                val scaled = if (speed == -1L || downloadingTasks.isEmpty()) {
                    speed
                } else {
                    speed / downloadingTasks.size
                }
                task.setThrottleNetSpeed(scaled)
            }
        }
        if (onlyWifiSet) {
            task.setOnlyWifi(onlyWifi)
        }
        // Subscribed before start so the task's earliest callbacks reach TaskListener.
        task.subscribe(taskListener)
        task.start()
    }

    /**
     * Locked on this object because callbacks from several tasks all update the shared totals.
     */
    @Synchronized
    private fun accumulateProgress(info: DownloadStatusInfo) {
        val total = info.downloadedSize
        val previous = taskDownloadedSizes[info.taskId]
        // E.g. a task reporting 100 then 250 adds 100, then 150; a first report adds its whole
        // total.
        val delta = previous?.let { total - it } ?: total
        statusInfo.downloadedSize = statusInfo.downloadedSize + delta

        // A first report adds nothing here, so in the example only the 150 counts as session
        // bytes.
        sessionDownloadedBytes = sessionDownloadedBytes + (previous?.let { total - it } ?: 0L)
        taskDownloadedSizes[info.taskId] = total
    }

    private fun scheduleProgressUpdates() {
        // Resets the baseline so the first speed sample counts from the start of ticking.
        lastSampledSize = statusInfo.downloadedSize
        handler.postDelayed(object : Runnable {
            override fun run() {
                val now = System.currentTimeMillis()
                // No progress for over 3 seconds: restart the tasks on the second stalled tick
                if (statusInfo.status == 1 && lastProgressTime > 0 && now - lastProgressTime > 3000L) {
                    if (restartPending) {
                        Timber.w("DownloadMultiTask, onMultiProgress, restart tasks")
                        restartPending = false
                        for (task in downloadingTasks.values) {
                            task.start()
                        }
                    } else {
                        restartPending = true
                    }
                } else {
                    restartPending = false
                }

                if (lastTickTime > 0) {
                    activeDownloadTime = activeDownloadTime + (now - lastTickTime)
                }
                lastTickTime = now

                val info = statusInfo
                // Set on every tick, so running stays the reported state until success, failure,
                // pause or delete cancels ticks.
                info.status = 1
                if (info.totalSize != 0L) {
                    // Progress is skipped while totalSize is zero and capped at 1.0 when
                    // downloaded bytes exceed the expected total.
                    val ratio = info.downloadedSize * 1.0 / info.totalSize * 1.0
                    info.progress = minOf(ratio.toFloat(), 1.0F)
                }
                info.downloadSpeed = calculateSpeed()

                multiListener?.onMultiProgress(info)
                handler.postDelayed(this, progressInterval)
            }
        }, progressInterval)
    }

    private fun cancelProgressUpdates() {
        // Clears every pending tick; the handler is private, so only this object's runnables are
        // removed.
        handler.removeCallbacksAndMessages(null)
    }

    private fun incrementFinishedCount() {
        val info = statusInfo
        synchronized(info) {
            info.downloadedFilesCount += 1
        }
    }

    /**
     * Averages the last 1000 / interval tick deltas and scales them to bytes per second, e.g. a
     * 500 ms interval with deltas 300 and 500 averages 400 and returns 800.
     */
    private fun calculateSpeed(): Long {
        val total = statusInfo.downloadedSize
        val delta = total - lastSampledSize
        lastSampledSize = total

        val samples = 1000L / progressInterval
        if (speedSamples.size >= samples) {
            speedSamples.poll()
        }
        speedSamples.offer(delta)

        var sum = 0L
        for (value in speedSamples) {
            sum += value
        }
        return if (speedSamples.isEmpty()) 0L else samples * sum / speedSamples.size
    }

    /**
     * The totals in statusInfo and both listeners stay as they are, so a later start reuses the
     * nonzero totalFilesCount and totalSize.
     */
    private fun resetState() {
        taskDownloadedSizes.clear()
        speedSamples.clear()
        throttleNetSpeed = 0
        throttleEnabled = false
        onlyWifi = false
        onlyWifiSet = false
        lastSampledSize = 0
        lastProgressTime = 0
        initialized = false
        downloadingTasks.clear()
        finishedTasks.clear()
        pendingConfigs.clear()
        lastTickTime = 0
        activeDownloadTime = 0
        sessionDownloadedBytes = 0
        taskKeys.clear()
    }

    override fun toString(): String {
        return "DownloadMultiTask(id=$id)"
    }

    inner class TaskListener : IDownloadListener {
        override fun onStart(downloadStatusInfo: DownloadStatusInfo) {
            listener?.onStart(downloadStatusInfo)
            // Folding in the start report counts bytes a task already had into downloadedSize
            // without adding them to session bytes.
            accumulateProgress(downloadStatusInfo)
        }

        override fun onPause(downloadStatusInfo: DownloadStatusInfo) {
            listener?.onPause(downloadStatusInfo)
        }

        override fun onDelete(downloadStatusInfo: DownloadStatusInfo) {
            listener?.onDelete(downloadStatusInfo)
        }

        override fun onProgress(downloadStatusInfo: DownloadStatusInfo) {
            // Feeds the stall check in the tick.
            lastProgressTime = System.currentTimeMillis()
            listener?.onProgress(downloadStatusInfo)
            accumulateProgress(downloadStatusInfo)
        }

        override fun onSuccess(downloadStatusInfo: DownloadStatusInfo) {
            listener?.onSuccess(downloadStatusInfo)
            accumulateProgress(downloadStatusInfo)

            // A task found here is moved to finishedTasks once and removed, so a repeated success
            // for the same id finds null and starts no extra queued config.
            synchronized(downloadingTasks) {
                val task = downloadingTasks[downloadStatusInfo.taskId]
                if (task != null) {
                    // ConcurrentHashMap.contains checks the values, not the keys
                    if (!finishedTasks.contains(downloadStatusInfo.taskId)) {
                        finishedTasks[downloadStatusInfo.taskId] = task
                        incrementFinishedCount()
                    }
                    downloadingTasks.remove(downloadStatusInfo.taskId)

                    // Each success frees one slot and starts at most one queued config, keeping
                    // the running count at the limit.
                    val nextConfig = pendingConfigs.poll()
                    if (nextConfig != null) {
                        val next = createTask(nextConfig)
                        startTask(next)
                    }
                }
            }

            val info = statusInfo
            synchronized(info) {
                // The group succeeds only when nothing is running and nothing is queued.
                if (downloadingTasks.isEmpty() && pendingConfigs.isEmpty()) {
                    cancelProgressUpdates()
                    info.status = 2
                    info.progress = 1.0F
                    info.downloadSpeed = 0L
                    multiListener?.onMultiSuccess(info)
                    Timber.w("DownloadMultiTask, onMultiSuccess, multiStatus = $info, $this")
                    reportStatus("download_success")
                }
            }
        }

        override fun onFailed(downloadStatusInfo: DownloadStatusInfo) {
            // Every child failure stops the ticks and is forwarded, even after the group has
            // already failed.
            cancelProgressUpdates()
            listener?.onFailed(downloadStatusInfo)

            val info = statusInfo
            synchronized(info) {
                if (info.status == 3) {
                    // Because synchronized is inline, this return leaves onFailed itself, so
                    // reportFailed and the pause loop run for the first failure only.
                    return
                }
                info.status = 3
                info.failedStatusInfo = downloadStatusInfo
                multiListener?.onMultiFailed(info)
                Timber.e("DownloadMultiTask, onMultiFailed, multiStatus = $info, $this")
            }
            reportFailed()
            // The remaining tasks are paused, not deleted, and stay in downloadingTasks, so a
            // later start resumes them.
            for (task in downloadingTasks.values) {
                task.pause()
            }
        }
    }
}
