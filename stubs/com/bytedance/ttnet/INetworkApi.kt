// Stand-in for ttnet's download API, which can't be had: made by the stand-in hc over HttpURLConnection.
package com.bytedance.ttnet

import g.wrapper.baselib.ttnet.cw
import g.wrapper.baselib.ttnet.dx
import g.wrapper.baselib.ttnet.fs
import g.wrapper.baselib.ttnet.go

interface INetworkApi {
    fun downloadFile(addCommonParams: Boolean, maxLength: Int, relativeUrl: String, queryMap: Map<String, String>,
                     headers: List<dx>, extraInfo: go): cw<fs>?
}
