/*
 * Implements the download service: it sets up the downloader, its remote settings manager and the
 * app-info provider, then hands out cached task objects keyed by an id derived from each config.
 * Control enters through initDownloadMonitor from the module lifecycle or through checkInit on the
 * first task call; both run init, which stores the context that the URL-only operations need.
 * Remote settings arrive through mSettingsUpdateListener, which fills default keys, installs them
 * in the downloader and resizes its shared thread pool. The concurrency target is held in an
 * atomic and clamped to 1..20.
 */
package com.bytedance.ttgame.module.download

import android.content.Context
import app.optional.download.DownloadGlobal
import app.optional.download.DownloadHelper
import app.optional.download.DownloadHttpServiceImpl
import app.optional.download.DownloadMultiTask
import app.optional.download.DownloadTask
import app.optional.download.SettingsFetcher
import com.bytedance.news.common.settings.LazyConfig
import com.bytedance.ttgame.core.SdkConfig
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.main.internal.IMainInternalService
import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadData
import com.bytedance.ttgame.module.download.api.DownloadMultiConfig
import com.bytedance.ttgame.module.download.api.IDownloadListener
import com.bytedance.ttgame.module.download.api.IDownloadMultiTask
import com.bytedance.ttgame.module.download.api.IDownloadService
import com.bytedance.ttgame.module.download.api.IDownloadTask
import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager
import com.ss.android.socialbase.downloader.downloader.Downloader
import com.ss.android.socialbase.downloader.downloader.DownloaderBuilder
import app.wrapper.news_common.settings_manager_v2.SettingsData
import app.wrapper.news_common.settings_manager_v2.SettingsDataBuilder
import app.wrapper.news_common.settings_manager_v2.SettingsManager
import app.wrapper.news_common.settings_manager_v2.SettingsResponse
import app.wrapper.news_common.settings_manager_v2.SettingsUpdateListener
import org.json.JSONObject
import timber.log.Timber
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicInteger

class DownloadService : IDownloadService {

    /**
     * Target concurrency: 5 until remote settings or a caller change it; init applies it to the
     * shared executor.
     */
    private val downloadingTaskCountMax = AtomicInteger(5)
    private var mIndividualManager: SettingsManager? = null

    /**
     * Single-task cache keyed by DownloadHelper.getDownloadId, so repeated calls that map to the
     * same id get the same task object back.
     */
    private var mDownloadTaskMap = ConcurrentHashMap<Int, IDownloadTask>()
    /**
     * Multi-task cache keyed by the hash of the config list; a list with the same hash returns the
     * existing task.
     */
    private var mDownloadMultiTaskMap = ConcurrentHashMap<Int, IDownloadMultiTask>()

    /**
     * Set by init, and by startDownload if still null; while it is null, pause, resume, delete and
     * throttle do nothing and queryDownloadInfo returns null.
     */
    private var mContext: Context? = null//下载需要使用上下文

    /**
     * Runs init without checking isInit, then sets the flag so that later checkInit calls skip
     * init.
     */
    fun initDownloadMonitor(app: Context?, sdkConfig: SdkConfig?) {
        Timber.i("DownloaderInitTest, DownloadService#initDownloadMonitor")
        init(app, sdkConfig)
        isInit = true
    }

    /**
     * Only fills keys the server did not send, so remote values win over these defaults.
     */
    private fun putSetting(settings: JSONObject, key: String, value: Any) {
        if (!settings.has(key)) {
            settings.put(key, value)
        }
    }

    /**
     * 下载相关配置
     * 默认启用下载监控
     */
    private val mSettingsUpdateListener = object : SettingsUpdateListener {
        // A null response counts as a failed fetch: nothing is applied, and the listener registers
        // itself again before returning.
        override fun onSettingsUpdate(settingsResponse: SettingsResponse?) {
            if (settingsResponse == null) {
                Timber.e("$TAG", "get download settings failed, settingsData is null")
                mIndividualManager?.registerListener(this)
                return
            }
            try {
                // A missing or non-object gsdk_download_config section starts from an empty
                // object, so all the defaults below still apply.
                val settings =
                    settingsResponse.settings.optJSONObject("gsdk_download_config") ?: JSONObject()
                putSetting(settings, "setting_tag", "GSDK")

                // 监控下载网络连接时间，下载时间，网络合法性检测
                putSetting(settings, "monitor_download_connect", 1)
                putSetting(settings, "monitor_download_io", 1)
                putSetting(settings, "download_failed_check_net", 1)

                // 优化网络检测
                putSetting(settings, "opt_network_check", 1)

                // 下载前检查已存文件
                putSetting(settings, "opt_file_exist_check", 1)

                putSetting(settings, "sync_strategy", 1)
                // Intervals are in milliseconds: 10 * 1000 = 10000 in the foreground and 4 * 1000
                // = 4000 in the background; the flush size is 32 * 2 * 1024 = 65536 bytes.
                putSetting(settings, "sync_interval_ms_fg", 10 * 1000)
                putSetting(settings, "sync_interval_ms_bg", 4 * 1000)
                putSetting(settings, "flush_buffer_size_byte", 32 * 2 * 1024)

                val downloadSetting = DownloadSettings(settings)
                // Installs the merged JSON as the downloader's global settings, wrapped in
                // DownloadSettings.
                DownloadComponentManager.setDownloadSetting(downloadSetting)

                // If the key is absent, the value is 5; a server value of 30 is clamped to 20 by
                // setDownlodingTaskCountMax.
                val maxDownloadingTaskCount = settings
                    .optInt("max_downloading_task_count", 5)
                setDownlodingTaskCountMax(maxDownloadingTaskCount)
            } catch (throwable: Throwable) {
                // Any failure while merging or applying is only logged, and the listener is still
                // registered again below.
                Timber.e("$TAG", "catch throwable, error message is ${throwable.message}")
            }

            // Runs after both success and failure, so the listener is registered again after every
            // non-null update.
            mIndividualManager?.registerListener(this)
        }
    }

    /**
     * Initialises if needed and keeps the first context seen for URL-only calls. It then reuses or
     * creates the task for this config, attaches the optional listener and starts the task,
     * returning 0 afterwards.
     */
    override fun startDownload(configInfo: DownloadConfig, callback: IDownloadListener?): Int {
        checkInit()
        if (mContext == null) {
            mContext = configInfo.context
        }

        val currentTask = obtainDownloadTask(configInfo)
        if (callback != null) {
            currentTask.subscribe(callback)
        }
        currentTask.start()

        return 0
    }

    override fun pauseDownload(url: String): Int {
        mContext?.let {
            // The task is found through a config built only from the stored context and this URL;
            // if the task is cached, this also replaces its config with that minimal one.
            val downloadTask = obtainDownloadTask(DownloadConfig.Builder(it, url).build())
            downloadTask.pause()
        }
        return 0
    }

    override fun resumeDownload(url: String): Int {
        checkInit()
        mContext?.let {
            val downloadTask = obtainDownloadTask(DownloadConfig.Builder(it, url).build())
            downloadTask.start()
        }
        return 0
    }


    override fun deleteDownload(url: String): Int {
        mContext?.let {
            val downloadTask = obtainDownloadTask(DownloadConfig.Builder(it, url).build())
            downloadTask.delete(true)
        }
        return 0
    }


    /**
     * Converts the task's status info with DownloadHelper; the result stays null if no context has
     * been stored.
     */
    override fun queryDownloadInfo(url: String): DownloadData? {
        var downloadData: DownloadData? = null
        mContext?.let {
            val downloadTask = obtainDownloadTask(DownloadConfig.Builder(it, url).build())
            val statusInfo = downloadTask.queryDownloadInfo()
            downloadData = DownloadHelper.convertStatusInfo(statusInfo)
        }
        return downloadData
    }


    override fun setDownlodingTaskCountMax(maxTaskCount: Int): Boolean {

        // Clamps the request to 1..20, so 0 becomes 1 and 50 becomes 20; the log line records the
        // requested value, not the clamped one.
        var max = maxTaskCount
        max = Math.max(1, max)
        max = Math.min(max, 20)
        downloadingTaskCountMax.set(max)
        Timber.tag(TAG).i("setDownloadingTaskCountMax $maxTaskCount")

        try {
            val defaultThreadExecutor = DownloadComponentManager.getMixDefaultThreadExecutor()
            if (defaultThreadExecutor is ThreadPoolExecutor) {
                val maxCount = downloadingTaskCountMax.get()
                // The order keeps core <= max at every step: growing from 5 to 8 raises max to 8
                // before core, while shrinking from 8 to 3 lowers core to 3 before max.
                if (maxCount > defaultThreadExecutor.maximumPoolSize) defaultThreadExecutor.maximumPoolSize = maxCount
                defaultThreadExecutor.corePoolSize = maxCount
                defaultThreadExecutor.maximumPoolSize = maxCount
            }
        } catch (e: Exception) {
            // Executor errors are only logged; the clamped target stays stored and true is still
            // returned.
            Timber.tag(TAG).e("catch Exception, error message is ${e.message}")
        }

        return true
    }

    override fun getDownlodingTaskCountMax(): Int {
        // Reports the pool's live core size when the shared executor is a ThreadPoolExecutor,
        // otherwise the stored target.
        val defaultThreadExecutor = DownloadComponentManager.getMixDefaultThreadExecutor()
        if (defaultThreadExecutor is ThreadPoolExecutor) {
            return defaultThreadExecutor.corePoolSize
        }
        return downloadingTaskCountMax.get()
    }

    override fun setThrottleNetSpeed(url: String, throttleNetSpeed: Long) {
        mContext?.let {
            val downloadTask = obtainDownloadTask(DownloadConfig.Builder(it, url).build())
            downloadTask.setThrottleNetSpeed(throttleNetSpeed)
        }
    }

    override fun obtainDownloadTask(downloadConfig: DownloadConfig): IDownloadTask {
        checkInit()

        val downloadId = DownloadHelper.getDownloadId(downloadConfig)
        val downloadTask = mDownloadTaskMap[downloadId]
        // A cached task has its config overwritten, so the latest caller's config takes effect.
        // Otherwise a new task is created with the id and the id's string form, then cached.
        return if (downloadTask != null) {
            (downloadTask as DownloadTask).config = downloadConfig
            downloadTask
        } else {
            val newTask = DownloadTask(downloadConfig, downloadId, downloadId.toString())
            mDownloadTaskMap[downloadId] = newTask
            newTask
        }
    }

    override fun obtainDownloadMultiTask(downloadMultiConfig: DownloadMultiConfig): IDownloadMultiTask {
        checkInit()

        val downloadMultiId = DownloadHelper.getConfigListHash(downloadMultiConfig.configList)
        val downloadMultiTask = mDownloadMultiTaskMap[downloadMultiId]
        // Unlike single tasks, an existing multi task keeps the config it was created with.
        return if (downloadMultiTask != null) {
            downloadMultiTask
        } else {
            val newTask = DownloadMultiTask(downloadMultiConfig)
            mDownloadMultiTaskMap[downloadMultiId] = newTask
            newTask
        }
    }

    private fun checkInit() {
        // Fallback for callers that arrive before the lifecycle hook: context and SdkConfig come
        // from the main internal service, and either may be null.
        if (!isInit) {
            val mainService =
                ModuleManager.getService(IMainInternalService::class.java)
            init(mainService?.appContext, mainService?.sdkConfig)
            isInit = true
        }
    }

    /**
     * Order: the context and app-info provider are set first, then the settings manager and
     * Downloader.init, and the pool is sized last.
     */
    private fun init(app: Context?, sdkConfig: SdkConfig?) {
        Timber.i("DownloaderInitTest, DownloadService#init")
        mContext = app

        DownloadGlobal.getInstance().setAppInfoProvider(DownloadAppInfo(app, sdkConfig))

        mIndividualManager = SettingsManager
            .getIndividualManager(SETTINGS_ID)
        mIndividualManager?.apply {
            // Settings data is built only when requested, with SettingsFetcher as creator and the
            // init context captured.
            this.setLazyConfig(object : LazyConfig {

                override fun create(): SettingsData? {

                    val settingsDataBuilder = SettingsDataBuilder()
                    return settingsDataBuilder.setContext(app)
                        .setCreator(SettingsFetcher())
                        .build()
                }
            })
            this.addListener(mSettingsUpdateListener, true)
            this.setAutoLoad(true)
        }

        Timber.i("DownloaderInitTest, Downloader#init")
        Downloader.init(
            DownloaderBuilder(app)
                .downloadMonitorListener(DownloadGlobal.getInstance())
                .httpService(DownloadHttpServiceImpl())
        )

        // Applies the current target (5 unless already changed) to the shared executor.
        setDownlodingTaskCountMax(downloadingTaskCountMax.get())
    }

    companion object {
        const val TAG = "DownloadService"
        const val SETTINGS_ID = "gsdk_download_config"
        const val AMERICA_DOMAIN = "mon.isnssdk.com"
        const val SINGAPORE_DOMAIN = "mon.byteoversea.com"
        /**
         * Lives in the companion object, so one flag is shared by every DownloadService instance.
         */
        private var isInit = false
    }


}
