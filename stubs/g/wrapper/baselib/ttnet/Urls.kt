// Stand-in for ttnet's helpers, which can't be had: ag the user agent, cs the split of a URL.
package g.wrapper.baselib.ttnet

import android.util.Pair
import java.net.URI
import java.net.URLDecoder

object ag {
    @JvmStatic
    fun e(): String = System.getProperty("http.agent", "")
}

object cs {
    /** Splits [url] into (scheme://host:port, path) and puts its query parameters in [params]. */
    @JvmStatic
    fun a(url: String?, params: MutableMap<String, String>): Pair<String, String> {
        val uri = URI(url)
        uri.rawQuery?.split('&')?.filter { it.isNotEmpty() }?.forEach {
            val pair = it.split('=', limit = 2).map { part -> URLDecoder.decode(part, "UTF-8") }
            params[pair[0]] = pair.getOrElse(1) { "" }
        }
        return Pair("${uri.scheme}://${uri.rawAuthority}", uri.rawPath ?: "")
    }
}
