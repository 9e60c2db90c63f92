// Stand-in for ttnet's call, which can't be had: one GET over HttpURLConnection. A streamed body
// (fs) is read at no more than the speed limit, which setThrottleNetSpeed changes while it is read;
// another body type is parsed from JSON with Gson.
package g.wrapper.baselib.ttnet

import app.wrapper.baselib.ttnet.ApiCall
import com.google.gson.Gson
import java.io.ByteArrayInputStream
import java.io.FilterInputStream
import java.io.InputStream
import java.lang.reflect.Type
import java.net.HttpURLConnection
import java.net.URL

class cw<T>(private val url: String, private val headers: List<dx>, speed: Long, private val bodyType: Type) : ApiCall<T> {
    @Volatile
    private var speed = speed
    @Volatile
    private var canceled = false
    @Volatile
    private var connection: HttpURLConnection? = null

    fun a(): dt {
        val conn = URL(url).openConnection() as HttpURLConnection
        connection = conn
        conn.connectTimeout = TIMEOUT_MS
        conn.readTimeout = TIMEOUT_MS
        headers.forEach { conn.setRequestProperty(it.a(), it.b()) }
        val code = conn.responseCode
        val stream = (if (code < 400) conn.inputStream else conn.errorStream) ?: ByteArrayInputStream(ByteArray(0))
        val responseHeaders = conn.headerFields.mapNotNull { (name, values) -> name?.let { dx(it, values.lastOrNull()) } }
        val body = if (bodyType == fs::class.java) fs(ThrottledStream(stream)) else stream.reader().use { Gson().fromJson<Any?>(it, bodyType) }
        return dt(code, responseHeaders, body)
    }

    override fun response() = a()

    fun c() {
        canceled = true
        connection?.disconnect()
    }

    fun f() = canceled

    fun setThrottleNetSpeed(throttleNetSpeed: Long) {
        speed = throttleNetSpeed
    }

    private inner class ThrottledStream(input: InputStream) : FilterInputStream(input) {
        private var limit = 0L
        private var since = 0L
        private var bytes = 0L

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (limit != speed) {
                limit = speed
                since = System.nanoTime()
                bytes = 0
            }
            val n = super.read(b, off, if (limit > 0) minOf(len.toLong(), maxOf(limit / 10, 1)).toInt() else len)
            if (n > 0 && limit > 0) {
                bytes += n
                val wait = bytes * 1000 / limit - (System.nanoTime() - since) / 1_000_000
                if (wait > 0) Thread.sleep(wait)
            }
            return n
        }
    }

    companion object {
        private const val TIMEOUT_MS = 15_000
    }
}
