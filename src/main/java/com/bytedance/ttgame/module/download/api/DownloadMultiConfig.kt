/*
 * Groups several single download configs into the configuration of one batch download.
 */
package com.bytedance.ttgame.module.download.api

class DownloadMultiConfig(val configList: List<DownloadConfig>)
