// Stand-in for the download engine (com.ss.android.socialbase.downloader), which can't be had:
// the global settings (the IDownloadSettings last installed) and each task's own.
package com.ss.android.socialbase.downloader.setting

import com.ss.android.socialbase.downloader.depend.IDownloadSettings
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

object DownloadSetting {
    @Volatile
    internal var global: IDownloadSettings? = null
    private val taskSettings = ConcurrentHashMap<Int, JSONObject>()

    @JvmStatic
    fun getGlobalSettings(): JSONObject = global?.get() ?: JSONObject()

    @JvmStatic
    fun addTaskDownloadSetting(id: Int, setting: JSONObject) {
        taskSettings[id] = setting
    }

    internal fun obtain(id: Int): JSONObject = taskSettings[id] ?: JSONObject()
}
