// Stand-in for the GSDK host's services, which can't be had: the main service, the configuration,
// the monitor log (events go to Timber's log) and the network service (the ttnet stand-in's hc).
package app.base

import android.content.Context
import android.provider.Settings
import com.bytedance.ttgame.core.SdkConfig
import com.bytedance.ttgame.framework.module.network.IRetrofitService
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.main.internal.IGameSdkConfigService
import com.bytedance.ttgame.main.internal.IMainInternalService
import com.bytedance.ttgame.main.internal.sdkmonitor.ISdkMonitorLogService
import g.wrapper.baselib.ttnet.hc
import org.json.JSONObject
import timber.log.Timber
import java.util.UUID

open class HostServices(override val appContext: Context?, override val sdkConfig: SdkConfig?) :
    IMainInternalService, IGameSdkConfigService, ISdkMonitorLogService, IRetrofitService {

    override val deviceId: String?
        get() = appContext?.let { Settings.Secure.getString(it.contentResolver, Settings.Secure.ANDROID_ID) }

    /** The player's open id: one for this run of the stand-in host. */
    override val uniqueId: String? = UUID.randomUUID().toString()

    override fun monitorEvent(serviceName: String, category: JSONObject?, metric: JSONObject?, extra: JSONObject?) {
        Timber.tag("SdkMonitor").i("$serviceName category=$category metric=$metric extra=$extra")
    }

    override fun createNewRetrofit(baseUrl: String) = object : IRetrofitService.IRetrofit {
        override fun <T> create(service: Class<T>): T = hc.a(baseUrl, service)
    }

    fun register() {
        ModuleManager.registerService(IMainInternalService::class.java, this)
        ModuleManager.registerService(IGameSdkConfigService::class.java, this)
        ModuleManager.registerService(ISdkMonitorLogService::class.java, this)
        ModuleManager.registerService(IRetrofitService::class.java, this)
    }
}
