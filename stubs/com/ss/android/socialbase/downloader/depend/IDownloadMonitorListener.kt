// Stand-in for the download engine (com.ss.android.socialbase.downloader), which can't be had:
// gets one event for each ended download that asked for the SDK monitor.
package com.ss.android.socialbase.downloader.depend

import org.json.JSONObject

interface IDownloadMonitorListener {
    fun monitorEvent(event: String, data: JSONObject)
}
