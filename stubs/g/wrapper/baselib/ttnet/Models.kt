// Stand-in for ttnet's request and response types, which can't be had: dx a header, go the request
// context (n: the speed limit in bytes per second), fs a streamed body, dt a response.
package g.wrapper.baselib.ttnet

import java.io.InputStream

class dx(private val name: String?, private val value: String?) {
    fun a() = name
    fun b() = value
}

class go {
    var n = 0L
}

class fs(private val stream: InputStream) {
    fun a_() = stream
}

class dt(private val status: Int, private val headers: List<dx>, private val body: Any?) {
    fun c() = status
    fun d() = headers
    fun f() = body
    fun body() = body
}
