// Stand-in for the settings manager, which can't be had: one manager per settings id; auto-load
// runs the creator off the main thread, then hands the listeners, on the main thread, the settings
// of a successful result, else null. A listener is called once and registers again for the next load.
package app.wrapper.news_common.settings_manager_v2

import android.os.Handler
import android.os.Looper
import com.bytedance.news.common.settings.LazyConfig
import timber.log.Timber
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet

class SettingsManager private constructor() {
    private var lazyConfig: LazyConfig? = null
    private val listeners = CopyOnWriteArraySet<SettingsUpdateListener>()

    fun setLazyConfig(config: LazyConfig) {
        lazyConfig = config
    }

    fun addListener(listener: SettingsUpdateListener, onMainThread: Boolean) {
        listeners += listener
    }

    fun registerListener(listener: SettingsUpdateListener) {
        listeners += listener
    }

    fun setAutoLoad(autoLoad: Boolean) {
        val data = if (autoLoad) lazyConfig?.create() else null
        data ?: return
        Thread {
            val result = try {
                data.creator?.fetchSettings2()
            } catch (e: Exception) {
                Timber.e(e, "SettingsManager, fetch settings failed")
                null
            }
            val response = result?.settings?.takeIf { result.success }?.let { SettingsResponse(it.appSettings) }
            Handler(Looper.getMainLooper()).post {
                val called = listeners.toList()
                listeners.removeAll(called.toSet())
                called.forEach { it.onSettingsUpdate(response) }
            }
        }.start()
    }

    companion object {
        private val managers = ConcurrentHashMap<String, SettingsManager>()

        @JvmStatic
        fun getIndividualManager(id: String): SettingsManager = managers.getOrPut(id) { SettingsManager() }
    }
}
