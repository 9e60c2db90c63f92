// Stand-in for the GSDK host's SDK configuration, which can't be had: the game's app id and package.
package com.bytedance.ttgame.core

class SdkConfig(val appId: String?, val packageName: String?)
