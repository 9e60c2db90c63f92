// Stand-in for the GSDK host's monitor log service, which can't be had.
package com.bytedance.ttgame.main.internal.sdkmonitor

import org.json.JSONObject

interface ISdkMonitorLogService {
    fun monitorEvent(serviceName: String, category: JSONObject?, metric: JSONObject?, extra: JSONObject?)
}
