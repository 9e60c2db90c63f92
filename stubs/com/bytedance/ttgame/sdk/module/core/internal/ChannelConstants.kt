// Stand-in for the GSDK host's channel constants, which can't be had: the GSDK server is the system
// property gsdk.server.url, on this machine by default.
package com.bytedance.ttgame.sdk.module.core.internal

object ChannelConstants {
    val GSDK_SERVER_URL: String
        get() = System.getProperty("gsdk.server.url", "http://127.0.0.1:8000")
}
