/*
 * Adds app details to downloader monitor events and forwards them to the SDK monitor log service.
 * The companion object creates one shared instance. setAppInfoProvider stores the provider that
 * monitorEvent reads on each event. Until a provider is set, events are forwarded without the app
 * fields.
 */
package app.optional.download

import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.main.internal.sdkmonitor.ISdkMonitorLogService
import com.ss.android.socialbase.downloader.depend.IDownloadMonitorListener
import org.json.JSONObject

/**
 * 下载器的监控：下载器的每个监控事件带上应用信息，交给 SDK 的监控服务上报
 */
class DownloadGlobal private constructor() : IDownloadMonitorListener {
    private var appInfoProvider: AppInfoProvider? = null

    fun setAppInfoProvider(provider: AppInfoProvider) {
        appInfoProvider = provider
    }

    override fun monitorEvent(event: String, data: JSONObject) {
        // The six fields are written into the caller's JSONObject itself, so the caller sees them
        // after this returns. put replaces any existing value under the same key.
        appInfoProvider?.let {
            data.put("aid", it.getAppId())
                .put("device_id", it.getDeviceId())
                .put("channel", it.getChannel())
                .put("package_name", it.getPackageName())
                .put("version_code", it.getVersionCode())
                .put("version_name", it.getVersionName())
        }
        // If no monitor service is registered, the event is dropped without error.
        ModuleManager.getService(ISdkMonitorLogService::class.java)?.monitorEvent(event, data, null, null)
    }

    companion object {
        private val instance = DownloadGlobal()

        @JvmStatic
        fun getInstance() = instance
    }
}
