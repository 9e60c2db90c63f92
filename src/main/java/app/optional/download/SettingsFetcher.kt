/*
 * Fetches download settings from the SDK server and turns the reply into a SettingsResult.
 * fetchSettings2 builds a Retrofit client, makes a blocking fetchSettings call and hands only a
 * successful reply that has data to parseSettings, which reparses the settings and vid info into
 * JSON objects. Any failure on the way yields a result whose success flag is false.
 */
package app.optional.download

import app.wrapper.baselib.ttnet.ApiCall
import app.wrapper.news_common.settings_manager_v2.SettingsCreator
import app.wrapper.news_common.settings_manager_v2.SettingsResult
import app.wrapper.news_common.settings_manager_v2.SettingsValues
import com.bytedance.ttgame.framework.module.network.IRetrofitService
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.module.download.api.DownloadSettingsApi
import com.bytedance.ttgame.sdk.module.core.internal.ChannelConstants
import com.meituan.robust.ChangeQuickRedirect
import com.meituan.robust.PatchProxy
import org.json.JSONException
import org.json.JSONObject

class SettingsFetcher : SettingsCreator {
    companion object {
        @JvmField
        var changeQuickRedirect: ChangeQuickRedirect? = null
    }

    private fun parseSettings(data: SettingsResponse): SettingsResult? {
        val proxy = PatchProxy.proxy(arrayOf<Any?>(data), this, changeQuickRedirect, false, "71bd10b0681af10d38555d10f9023bbd")
        if (proxy != null) {
            return proxy.result as SettingsResult?
        }
        // Without a data block there is nothing to parse, so null is returned.
        if (data.data == null) {
            return null
        }
        val result = SettingsResult()
        try {
            var settingsObj = JSONObject()
            // A missing settings or vidInfo field becomes an empty JSONObject; a present one is
            // turned into text with toString and parsed again.
            if (data.data.settings != null) {
                settingsObj = JSONObject(data.data.settings.toString())
            }
            // Success is set only after the settings parse, so a JSONException there leaves it and
            // the other fields at their defaults.
            result.success = data.isSuccess
            result.settings = SettingsValues(settingsObj, null)
            var vidObj = JSONObject()
            if (data.data.vidInfo != null) {
                vidObj = JSONObject(data.data.vidInfo.toString())
            }
            result.vidInfo = vidObj
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return result
    }

    override fun fetchSettings2(): SettingsResult {
        val proxy = PatchProxy.proxy(arrayOf<Any?>(), this, changeQuickRedirect, false, "3848bd444829e105ec67bf958d523933")
        if (proxy != null) {
            return proxy.result as SettingsResult
        }
        // A new Retrofit client for the server URL is made on each call, and the !! throws if no
        // IRetrofitService is registered.
        val retrofit = ModuleManager.getService(IRetrofitService::class.java)!!.createNewRetrofit(ChannelConstants.GSDK_SERVER_URL)
        var response: SettingsResponse? = null
        val api = retrofit.create(DownloadSettingsApi::class.java)
        val call: ApiCall<*> = api.fetchSettings(true, "gsdk")
        try {
            // The call is synchronous, so this method blocks its thread; any exception here leaves
            // response null.
            response = call.response().body() as SettingsResponse?
        } catch (e1: Exception) {
            e1.printStackTrace()
        }
        // A reply counts only if its message is "success" and it has data, which also keeps
        // parseSettings from returning null here.
        return if (response != null && response.isSuccess && response.data != null) {
            parseSettings(response)!!
        } else {
            val result = SettingsResult()
            result.success = false
            result
        }
    }
}
