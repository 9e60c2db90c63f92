// Stand-in for ttnet's call type, which can't be had: response() executes the call.
package app.wrapper.baselib.ttnet

import g.wrapper.baselib.ttnet.dt

interface ApiCall<T> {
    fun response(): dt
}
