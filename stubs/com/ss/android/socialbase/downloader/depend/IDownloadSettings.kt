// Stand-in for the download engine (com.ss.android.socialbase.downloader), which can't be had.
package com.ss.android.socialbase.downloader.depend

import org.json.JSONObject

interface IDownloadSettings {
    fun get(): JSONObject
}
