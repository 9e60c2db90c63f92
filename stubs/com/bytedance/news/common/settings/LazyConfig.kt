// Stand-in for the settings manager's lazy configuration, which can't be had: made when the settings first load.
package com.bytedance.news.common.settings

import app.wrapper.news_common.settings_manager_v2.SettingsData

interface LazyConfig {
    fun create(): SettingsData?
}
