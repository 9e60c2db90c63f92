// Stand-in for Meituan Robust (hot patching), which no registry here serves: with no patch
// installed the redirect is null and every method runs its own body.
package com.meituan.robust

class PatchProxyResult(@JvmField val result: Any?)

object PatchProxy {
    @JvmStatic
    fun proxy(args: Array<Any?>, target: Any?, redirect: ChangeQuickRedirect?, isStatic: Boolean, methodId: String): PatchProxyResult? =
        redirect?.accessDispatch(methodId, args, target)
}
