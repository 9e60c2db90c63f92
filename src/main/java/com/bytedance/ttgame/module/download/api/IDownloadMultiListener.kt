/*
 * Receives state-change callbacks for a multi-task download. Every callback carries a
 * DownloadMultiStatusInfo snapshot rather than a per-task DownloadStatusInfo.
 */
package com.bytedance.ttgame.module.download.api

interface IDownloadMultiListener {
    fun onMultiStart(info: DownloadMultiStatusInfo)
    fun onMultiPause(info: DownloadMultiStatusInfo)
    fun onMultiDelete(info: DownloadMultiStatusInfo)
    fun onMultiProgress(info: DownloadMultiStatusInfo)
    fun onMultiSuccess(info: DownloadMultiStatusInfo)
    fun onMultiFailed(info: DownloadMultiStatusInfo)
}
