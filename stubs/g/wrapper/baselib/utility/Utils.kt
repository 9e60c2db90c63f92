// Stand-in for ttnet's utilities, which can't be had: z the empty check, bd a method called by reflection.
package g.wrapper.baselib.utility

object z {
    @JvmStatic
    fun a(text: CharSequence?) = text.isNullOrEmpty()
}

class bd private constructor(private val target: Any) {
    fun a(name: String, types: Array<Class<*>>, vararg args: Any?): Any? =
        target.javaClass.getMethod(name, *types).invoke(target, *args)

    companion object {
        @JvmStatic
        fun a(target: Any) = bd(target)
    }
}
