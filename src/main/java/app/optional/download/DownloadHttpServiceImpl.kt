/*
 * Opens a download connection for a URL and returns null if the z.a check on the URL passes, no
 * INetworkApi is found for the base URL, the call or response is missing, or the response has no
 * body. Request headers are added in order: the user agent, then every caller header, then an
 * identity encoding. An extra_throttle_net_speed header also sets the throttle stored on the
 * request context. The call runs once through call.a(). The returned connection keeps that call,
 * its response and the body stream, and its methods read from and cancel that same call.
 */
package app.optional.download

import android.text.TextUtils
import com.bytedance.ttnet.INetworkApi
import com.ss.android.socialbase.downloader.model.HttpHeader
import com.ss.android.socialbase.downloader.network.AbsDownloadHttpConnection
import com.ss.android.socialbase.downloader.network.IDownloadHttpConnection
import com.ss.android.socialbase.downloader.network.IDownloadHttpService
import g.wrapper.baselib.ttnet.ag
import g.wrapper.baselib.ttnet.cs
import g.wrapper.baselib.ttnet.dt
import g.wrapper.baselib.ttnet.dx
import g.wrapper.baselib.ttnet.fs
import g.wrapper.baselib.ttnet.go
import g.wrapper.baselib.ttnet.hc
import g.wrapper.baselib.utility.bd
import g.wrapper.baselib.utility.z
import java.io.InputStream

class DownloadHttpServiceImpl: IDownloadHttpService {
    override fun downloadWithConnection(
        maxBytes: Int,
        url: String?,
        extraHeaders: MutableList<HttpHeader>?
    ): IDownloadHttpConnection? {
        if (z.a(url)) {
            return null
        }

        val reqHeaders: MutableList<dx> = ArrayList()
        var userAgent = ag.e()
        if (TextUtils.isEmpty(userAgent)) {
            userAgent = userAgent + "User-Agent"
        }
        // The user agent always goes first, so caller headers come after it in the list.
        reqHeaders.add(dx("User-Agent", userAgent))
        var throttleNetSpeed = 0L
        // Caller headers are all forwarded, including the throttle one. If that name appears more
        // than once, the last value wins; with none, the throttle stays 0.
        extraHeaders?.forEach {
            if ("extra_throttle_net_speed" == it.name && it.value != null) {
                throttleNetSpeed = it.value.toLong()
            }
            reqHeaders.add(dx(it.name, it.value))
        }
        // Asks the server not to compress the body, so the bytes read from the stream are the file
        // itself.
        reqHeaders.add(dx("Accept-Encoding", "identity"))
        val queryParams = LinkedHashMap<String, String>()
        // queryParams starts empty and is passed to cs.a. It is then handed to downloadFile
        // together with the relative part of the pair.
        val baseUrlAndUrl = cs.a(url, queryParams)
        val baseUrl = baseUrlAndUrl.first
        val relativeUrl = baseUrlAndUrl.second

        val networkApi: INetworkApi? =
            hc.a(baseUrl, INetworkApi::class.java) as INetworkApi?
        val reqContext = go()
        // The throttle set here applies from the start of the request.
        // setThrottleNetSpeedWhenRunning changes it later on the live call.
        reqContext.n = throttleNetSpeed
        if (networkApi != null) {
            val call =
                networkApi.downloadFile(false, maxBytes, relativeUrl, queryParams, reqHeaders, reqContext)

            if (call != null) {
                var response: dt? = null

                // Any exception from the call is only printed. The response then stays null and
                // the method falls through to return null.
                try {
                    response = call.a()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                if (response != null) {
                    val body = response.f() as fs?
                    if (body != null) {
                        val inputStream = body.a_()
                        // The anonymous connection keeps call, response and inputStream. Its
                        // methods all work on these captured objects.
                        return object : AbsDownloadHttpConnection() {
                            override fun setThrottleNetSpeedWhenRunning(throttleNetSpeed: Long) {
                                bd.a(call).a(
                                    "setThrottleNetSpeed",
                                    arrayOf<Class<*>>(java.lang.Long.TYPE),
                                    throttleNetSpeed
                                )
                            }

                            override fun getInputStream(): InputStream {
                                return inputStream
                            }

                            override fun getResponseHeaderField(name: String): String? {
                                return findHeaderValue(response.d(), name)
                            }

                            override fun getResponseCode(): Int {
                                return response.c()
                            }

                            override fun cancel() {
                                try {
                                    call.c()
                                } catch (th: Throwable) {
                                    th.printStackTrace()
                                }
                            }

                            // end() calls call.c() only when call.f() is false, then closes the
                            // stream. Each step catches its own error, so a failed cancel still
                            // lets the stream close.
                            override fun end() {
                                try {
                                    if (!call.f()) {
                                        call.c()
                                    }
                                } catch (th: Throwable) {
                                    th.printStackTrace()
                                }
                                try {
                                    inputStream.close()
                                } catch (th: Throwable) {
                                    th.printStackTrace()
                                }
                            }
                        }
                    }
                }
            }
        }
        return null
    }

    /**
     * Finds the first header whose a() equals the query, ignoring case, and returns its b(). It
     * returns null if headers is null, the query is empty, or nothing matches.
     */
    private fun findHeaderValue(headers: List<dx>?, query: String?): String? {
        return headers?.firstOrNull {
            !TextUtils.isEmpty(query) && query.equals(
                it.a(),
                true
            )
        }?.b()
    }
}
