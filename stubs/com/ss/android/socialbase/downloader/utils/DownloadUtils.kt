// Stand-in for the download engine (com.ss.android.socialbase.downloader), which can't be had.
package com.ss.android.socialbase.downloader.utils

import com.ss.android.socialbase.downloader.exception.BaseException
import java.io.InputStream
import java.io.OutputStream
import java.security.DigestInputStream
import java.security.MessageDigest

object DownloadUtils {
    /** Connection failed, time-outs, unknown host, a read that broke off. */
    private val NETWORK_ERRORS = setOf(1022, 1023, 1041, 1042, 1048, 1049, 1055, 1060)

    @JvmStatic
    fun isNetworkError(e: BaseException?) = e != null && e.errorCode in NETWORK_ERRORS

    @JvmStatic
    fun md5Hex(text: String?): String? = text?.let { md5Hex(it.byteInputStream()) }

    internal fun md5Hex(input: InputStream): String {
        val digest = MessageDigest.getInstance("MD5")
        DigestInputStream(input, digest).use { it.copyTo(OutputStream.nullOutputStream()) }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
