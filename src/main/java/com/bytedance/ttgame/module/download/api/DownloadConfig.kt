/*
 * Holds the settings for one download task. A Builder fills a single instance and returns it from
 * build. Fields with private setters can only be set through the Builder, while taskKey, onlyWifi,
 * throttleNetSpeed and autoResume stay publicly mutable after build. Every build call on the same
 * Builder returns the same object, so later Builder calls also change configs already handed out.
 */
package com.bytedance.ttgame.module.download.api

import android.content.Context

/**
 * 单个下载任务的配置，由 [Builder] 创建
 */
class DownloadConfig private constructor(val context: Context?, val url: String) {
    var filePath: String? = null
        private set
    var fileName: String? = null
        private set
    var md5Value: String? = null
        private set
    var urlList: List<String>? = null
        private set
    /**
     * -1 is the value left when the Builder never sets a retry count. Likewise, expectFileLength
     * stays 0 and preCheckFileLength stays false unless set.
     */
    var retryCount = -1
        private set
    var expectFileLength = 0L
        private set
    var preCheckFileLength = false
        private set
    var taskKey: String? = null
    var onlyWifi = false
    var throttleNetSpeed = 0L
    var autoResume = true

    class Builder(context: Context?, url: String) {
        /**
         * Created once per Builder, and every setter below writes straight into it.
         */
        private val config = DownloadConfig(context, url)

        fun filePath(filePath: String?) = apply { config.filePath = filePath }
        fun fileName(fileName: String?) = apply { config.fileName = fileName }
        fun md5Value(md5Value: String?) = apply { config.md5Value = md5Value }
        fun urlList(urlList: List<String>?) = apply { config.urlList = urlList }
        fun retryCount(retryCount: Int) = apply { config.retryCount = retryCount }
        fun expectFileLength(expectFileLength: Long) = apply { config.expectFileLength = expectFileLength }
        fun preCheckFileLength(preCheckFileLength: Boolean) = apply { config.preCheckFileLength = preCheckFileLength }
        fun taskKey(taskKey: String?) = apply { config.taskKey = taskKey }
        fun onlyWifi(onlyWifi: Boolean) = apply { config.onlyWifi = onlyWifi }
        fun throttleNetSpeed(throttleNetSpeed: Long) = apply { config.throttleNetSpeed = throttleNetSpeed }
        fun autoResume(autoResume: Boolean) = apply { config.autoResume = autoResume }
        fun build() = config
    }
}
