/*
 * Reads the batch concurrency limit from global download settings each time it is invoked.
 */
package app.optional.download

import com.ss.android.socialbase.downloader.setting.DownloadSetting

/**
 * 多任务批量下载最多同时进行的任务数
 *
 * 默认4个
 */
object MultiTaskCountProvider : Function0<Int> {
    override fun invoke(): Int {
        return DownloadSetting.getGlobalSettings().optInt("download_multi_task_count",4)
    }

}
