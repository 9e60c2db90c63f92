// Stand-in for the GSDK host's configuration service, which can't be had.
package com.bytedance.ttgame.main.internal

interface IGameSdkConfigService {
    val uniqueId: String?
}
