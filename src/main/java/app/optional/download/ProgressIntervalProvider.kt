/*
 * Reads the batch progress interval in milliseconds from global download settings on every call.
 */
package app.optional.download

import com.ss.android.socialbase.downloader.setting.DownloadSetting

/**
 * 多任务批量下载回调的间隔时间
 *
 * 默认200毫秒
 */
object ProgressIntervalProvider : Function0<Long> {
    override fun invoke(): Long {
        return DownloadSetting.getGlobalSettings().optLong("on_multi_progress_interval_time",200)
    }

}
