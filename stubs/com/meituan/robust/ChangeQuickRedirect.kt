// Stand-in for Meituan Robust (hot patching), which no registry here serves: a patch's redirect.
package com.meituan.robust

interface ChangeQuickRedirect {
    fun accessDispatch(methodId: String, args: Array<Any?>, target: Any?): PatchProxyResult?
}
