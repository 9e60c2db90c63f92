// Stand-in for ttnet's API annotations, which can't be had: ei the path, fa a query parameter, eb the cache flag.
package g.wrapper.baselib.ttnet

annotation class ei(val a: String)

annotation class fa(val a: String)

annotation class eb
