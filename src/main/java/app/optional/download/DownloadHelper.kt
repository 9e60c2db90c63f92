/*
 * Helpers around the downloader that find the default save directory, derive a task id and a hash
 * over a list of configs, turn downloader status objects, status codes and exceptions into the
 * SDK's own data, state numbers and error codes, and send one monitoring event per reported
 * status. Each method except mapStatus first calls PatchProxy.proxy with its arguments and skips
 * its own body when that call returns non-null, returning the proxy result where the method has
 * one. The methods share no state besides changeQuickRedirect, and getDownloadId falls back on
 * getDownloadDir when a config has no path.
 */
package app.optional.download

import android.content.Context
import android.text.TextUtils
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.main.internal.IGameSdkConfigService
import com.bytedance.ttgame.main.internal.IMainInternalService
import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadData
import com.bytedance.ttgame.module.download.api.DownloadStatusInfo
import com.meituan.robust.ChangeQuickRedirect
import com.meituan.robust.PatchProxy
import com.ss.android.socialbase.downloader.downloader.Downloader
import com.ss.android.socialbase.downloader.exception.BaseException
import com.ss.android.socialbase.downloader.exception.DownloadHttpException
import com.ss.android.socialbase.downloader.utils.DownloadUtils
import org.json.JSONObject
import timber.log.Timber

object DownloadHelper {
    /**
     * Passed as the redirect target to every PatchProxy.proxy call in this object.
     */
    @JvmField
    var changeQuickRedirect: ChangeQuickRedirect? = null

    /**
     * 下载目录
     */
    fun getDownloadDir(context: Context?): String? {
        val proxy = PatchProxy.proxy(arrayOf<Any?>(context), this, changeQuickRedirect, false, "57ccde354a1d202bbc7ca2af51c39e6b")
        if (proxy != null) {
            return proxy.result as String?
        }
        // A null context and a null external files directory both end in null; the platform
        // returns null for that directory when shared storage is unavailable.
        if (context != null) {
            val file = context.getExternalFilesDir("download")
            if (file != null) {
                if (!file.exists()) {
                    try {
                        // Only a thrown exception is logged, and the absolute path is returned
                        // either way.
                        file.mkdir()
                    } catch (e: Exception) {
                        Timber.tag("Download_Module").e(e)
                    }
                }
                return file.absolutePath
            }
        }
        return null
    }

    fun reportDownloadStatus(status: Int, url: String, errorCode: Int? = null, errorMsg: String? = null) {
        val proxy = PatchProxy.proxy(arrayOf<Any?>(status, url, errorCode, errorMsg), this, changeQuickRedirect, false, "5b058703e01f788bc2d372da208c03c9")
        if (proxy != null) {
            return
        }
        // The status alone goes into the category object, while url, id and error details are
        // nested under an "extra" key.
        val category = JSONObject().put("status", status)
        val extra = JSONObject()
        extra.put("url", url)
        // The !! throws if the config service is not registered, whereas a missing
        // IMainInternalService below only drops the event.
        extra.put("sdk_open_id", ModuleManager.getService(IGameSdkConfigService::class.java)!!.uniqueId)
        // Only status 1 carries error details; org.json's put with a null value removes that name,
        // so a null errorCode or errorMsg is simply absent.
        if (status == 1) {
            extra.put("error_code", errorCode)
            extra.put("error_msg", errorMsg)
        }
        val extraLog = JSONObject().put("extra", extra)
        val iMainInternalService = ModuleManager.getService(IMainInternalService::class.java)
        iMainInternalService?.monitorEvent("gsdk_download_status_all", category, null, extraLog)
    }

    fun convertStatusInfo(downloadStatusInfo: DownloadStatusInfo?): DownloadData? {
        val proxy = PatchProxy.proxy(arrayOf<Any?>(downloadStatusInfo), this, changeQuickRedirect, false, "ce86e5a6d26eb61a102011e6e8ff6728")
        if (proxy != null) {
            return proxy.result as DownloadData?
        }
        if (downloadStatusInfo != null) {
            // Null url and fileName become empty strings, so the DownloadData always gets non-null
            // text; a null input gives null.
            val url = downloadStatusInfo.url ?: ""
            val status = downloadStatusInfo.getStatus()
            val fileName = downloadStatusInfo.fileName ?: ""
            return DownloadData(url, status, fileName, downloadStatusInfo.getDownloadedSize(), downloadStatusInfo.getTotalSize())
        }
        return null
    }

    /**
     * 将下载器异常转换为 SDK 错误码
     */
    fun mapError(baseException: BaseException?): ErrorData {
        val errorData: ErrorData
        val proxy = PatchProxy.proxy(arrayOf<Any?>(baseException), this, changeQuickRedirect, false, "cd099ee6bd898359bc2f97f614351926")
        if (proxy != null) {
            return proxy.result as ErrorData
        }
        // A null exception gets the same 9999 result as an unrecognised non-network error.
        if (baseException == null) {
            return ErrorData(9999, "error_unknown")
        }
        // The downloader's own error code is checked first, so any listed code wins even for a
        // DownloadHttpException; for example, code 1047 gives 4403 although the HTTP branch below
        // has no 403 case.
        when (baseException.getErrorCode()) {
            1001, 1028, 1029, 1035, 1037, 1063 -> return ErrorData(1999, "error_unknown_local_io")
            1005 -> return ErrorData(1104, "error_temp_file_not_exist")
            1006 -> return ErrorData(1001, "error_insufficient_space")
            1011 -> return ErrorData(3100, "error_https_data")
            1013 -> return ErrorData(3002, "error_only_wifi")
            1019 -> return ErrorData(3000, "error_no_access_network_permission")
            1022, 1041, 1042 -> return ErrorData(3299, "error_unknown_network_connection")
            1023, 1048 -> return ErrorData(3200, "error_network_time_out")
            1026, 1043, 1045, 1046, 1066 -> return ErrorData(2999, "error_unknown_local_except_io")
            1027 -> return ErrorData(2003, "error_cur_bytes_not_equals_total_bytes")
            1030 -> return ErrorData(1102, "error_save_path_create_failed")
            1031 -> return ErrorData(1101, "error_illegal_save_path")
            1034 -> return ErrorData(2001, "error_md5_invalid")
            1036 -> return ErrorData(1103, "error_temp_file_create_failed")
            1038 -> return ErrorData(1105, "error_temp_file_to_target_file_failed")
            1044 -> return ErrorData(2002, "error_total_bytes_zero")
            1047 -> return ErrorData(4403, "error_http_403")
            1049 -> return ErrorData(3001, "error_network_not_available")
            1050 -> return ErrorData(1000, "error_no_storage_permission")
            1052 -> return ErrorData(1002, "error_get_available_space")
            1053 -> return ErrorData(1106, "error_target_dir_mkdir_failed")
            1055 -> return ErrorData(3210, "error_unknown_host")
            1061 -> return ErrorData(3220, "error_protocol")
            1062 -> return ErrorData(3003, "error_url_invalid")
            1070 -> return ErrorData(2000, "error_pre_check_file_length_failed")
            else -> { if (baseException is DownloadHttpException) {
                when (baseException.getHttpStatusCode()) {
                    401 -> {
                        errorData = ErrorData(4401, "error_http_401")
                    }
                    404 -> {
                        errorData = ErrorData(4404, "error_http_404")
                    }
                    416 -> {
                        errorData = ErrorData(4416, "error_http_416")
                    }
                    500 -> {
                        errorData = ErrorData(4500, "error_http_500")
                    }
                    else -> {
                        errorData = ErrorData(4999, "error_unknown_http")
                    }
                }
            } else {
                // A non-HTTP exception becomes 3999 if DownloadUtils classes it as a network
                // error, and 9999 otherwise.
                errorData = if (DownloadUtils.isNetworkError(baseException)) {
                    ErrorData(3999, "error_unknown_network")
                } else {
                    ErrorData(9999, "error_unknown")
                }
            }
            return errorData
            }
        }
    }

    /**
     * 将下载器的任务状态转换为 SDK 的下载状态
     */
    fun mapStatus(status: Int): Int {
        // Each downloader state folds into one SDK state: 1, -5, -7 and 0 give 0; -1 gives 3; -2
        // gives 4; -3 and -6 give 2; -4 gives 5; 5 gives 6; 7 stays 7.
        return if (status == 1 || status == -5 || status == -7 || status == 0) {
            0
        } else if (status == -1) {
            3
        } else if (status == -2) {
            4
        } else if (status == -3 || status == -6) {
            2
        } else if (status == -4) {
            5
        } else if (status != 5) {
            // Every state not matched above, such as 2 or -8, falls through to 1.
            if (status != 7) 1 else 7
        } else {
            6
        }
    }

    fun getDownloadId(downloadConfig: DownloadConfig): Int {
        val proxy = PatchProxy.proxy(arrayOf<Any?>(downloadConfig), this, changeQuickRedirect, false, "c924632965c8cad36309deb4266d86d3")
        if (proxy != null) {
            return proxy.result as Int
        }
        var filePath = downloadConfig.filePath
        // An empty or null filePath falls back to the default download directory, which can itself
        // be null.
        if (TextUtils.isEmpty(filePath)) {
            filePath = getDownloadDir(downloadConfig.context)
        }
        // A non-empty taskKey is used as the key in place of the url, so two configs with the same
        // url but different task keys get different ids.
        return Downloader.getInstance(downloadConfig.context).getDownloadId(if (!TextUtils.isEmpty(downloadConfig.taskKey)) downloadConfig.taskKey else downloadConfig.url, filePath)
    }

    fun getConfigListHash(downloadConfigList: List<DownloadConfig>): Int {
        val proxy = PatchProxy.proxy(arrayOf<Any?>(downloadConfigList), this, changeQuickRedirect, false, "ce5caa4ff3042fa7ac2a5966b1352ec5")
        if (proxy != null) {
            return proxy.result as Int
        }
        val sb = StringBuilder()
        // Each config adds its url followed by its filePath, so reordering the list changes the
        // hash.
        for (downloadConfig in downloadConfigList) {
            sb.append(downloadConfig.url + downloadConfig.filePath)
        }
        val md5Hex = DownloadUtils.md5Hex(sb.toString())
        // The MD5 hex string is reduced to its String.hashCode, and a null digest gives 0.
        return md5Hex?.hashCode() ?: 0
    }

    /**
     * Pairs an SDK error code with its message name; being a data class, two instances with the
     * same code and message are equal.
     */
    data class ErrorData(val errorCode: Int, val errorMsg: String?) {
        companion object {
            @JvmField
            var changeQuickRedirect: ChangeQuickRedirect? = null
        }
    }
}
