// Stand-in for the GSDK host's region helper, which can't be had: the system property gsdk.region.
package com.bytedance.ttgame.sdk.module.utils

object I18nUtils {
    fun isAmerica(): Boolean = System.getProperty("gsdk.region") == "US"
}
