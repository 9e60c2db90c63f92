// Stand-in for the settings manager's types, which can't be had.
package app.wrapper.news_common.settings_manager_v2

import android.content.Context
import org.json.JSONObject

interface SettingsCreator {
    fun fetchSettings2(): SettingsResult
}

interface SettingsUpdateListener {
    fun onSettingsUpdate(settingsResponse: SettingsResponse?)
}

class SettingsValues(val appSettings: JSONObject, val userSettings: JSONObject?)

class SettingsResult {
    var success = false
    var settings: SettingsValues? = null
    var vidInfo: JSONObject? = null
}

class SettingsResponse(val settings: JSONObject)

class SettingsData(val context: Context?, val creator: SettingsCreator?)

class SettingsDataBuilder {
    private var context: Context? = null
    private var creator: SettingsCreator? = null

    fun setContext(context: Context?) = apply { this.context = context }
    fun setCreator(creator: SettingsCreator) = apply { this.creator = creator }
    fun build() = SettingsData(context, creator)
}
