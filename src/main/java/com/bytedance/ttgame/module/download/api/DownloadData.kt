/*
 * Holds a download's URL, status, file name and byte counts for queries.
 */
package com.bytedance.ttgame.module.download.api

data class DownloadData(
    val url: String,
    val status: Int,
    val fileName: String,
    val downloadedSize: Long,
    val totalSize: Long
)
