/*
 * Gson model of the settings reply: a message string and a data block holding the raw settings and
 * vid info, whose types are left to Gson and turned into JSON by SettingsFetcher.
 */
package app.optional.download

import com.google.gson.annotations.SerializedName
import com.meituan.robust.ChangeQuickRedirect
import com.meituan.robust.PatchProxy

class SettingsResponse {
    @SerializedName("message")
    private val message: String? = null

    @SerializedName("data")
    val data: SettingsData? = null

    val isSuccess: Boolean
        get() {
            val proxy = PatchProxy.proxy(arrayOf<Any?>(), this, changeQuickRedirect, false, "590e6654f7674c5676bbad600f98ebd6")
            if (proxy != null) {
                return proxy.result as Boolean
            }
            // The comparison ignores case, and a null or missing message gives false.
            return "success".equals(message, ignoreCase = true)
        }

    class SettingsData {
        @SerializedName("vid_info")
        val vidInfo: Any? = null

        @SerializedName("settings")
        val settings: Any? = null
    }

    companion object {
        @JvmField
        var changeQuickRedirect: ChangeQuickRedirect? = null
    }
}
