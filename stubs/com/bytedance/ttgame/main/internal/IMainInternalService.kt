// Stand-in for the GSDK host's main service, which can't be had.
package com.bytedance.ttgame.main.internal

import android.content.Context
import com.bytedance.ttgame.core.SdkConfig
import org.json.JSONObject

interface IMainInternalService {
    val appContext: Context?
    val sdkConfig: SdkConfig?
    val deviceId: String?
    fun monitorEvent(serviceName: String, category: JSONObject?, metric: JSONObject?, extra: JSONObject?)
}
