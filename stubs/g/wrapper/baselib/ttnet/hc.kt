// Stand-in for ttnet's API factory, which can't be had: a proxy of the API type whose calls are GETs
// on the base URL plus the path (@ei's, or a String argument) with the query (@fa's, or a Map
// argument), the headers (a List of dx) and the speed limit (a go).
package g.wrapper.baselib.ttnet

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Proxy
import java.net.URLEncoder

object hc {
    @JvmStatic
    fun <T> a(baseUrl: String, type: Class<T>): T = type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
        var path = method.getAnnotation(ei::class.java)?.a ?: ""
        val query = LinkedHashMap<String, Any?>()
        val headers = ArrayList<dx>()
        var speed = 0L
        args.orEmpty().forEachIndexed { i, arg ->
            val name = method.parameterAnnotations[i].filterIsInstance<fa>().firstOrNull()?.a
            when {
                name != null -> query[name] = arg
                arg is String -> path = arg
                arg is Map<*, *> -> arg.forEach { (k, v) -> query["$k"] = v }
                arg is List<*> -> headers += arg.filterIsInstance<dx>()
                arg is go -> speed = arg.n
            }
        }
        val queryString = query.filterValues { it != null }.entries
            .joinToString("&") { (k, v) -> URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode("$v", "UTF-8") }
        val url = baseUrl.trimEnd('/') + path + if (queryString.isEmpty()) "" else "?$queryString"
        cw<Any?>(url, headers, speed, (method.genericReturnType as ParameterizedType).actualTypeArguments[0])
    })
}
