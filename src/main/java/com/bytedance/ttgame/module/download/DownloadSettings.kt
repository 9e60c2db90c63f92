/*
 * Wraps a settings JSON object so the downloader can read it through IDownloadSettings; get
 * returns that same object.
 */
package com.bytedance.ttgame.module.download

import com.ss.android.socialbase.downloader.depend.IDownloadSettings

import org.json.JSONObject

class DownloadSettings internal constructor(private val settings: JSONObject) : IDownloadSettings {
    override fun get(): JSONObject {
        return settings
    }
}
