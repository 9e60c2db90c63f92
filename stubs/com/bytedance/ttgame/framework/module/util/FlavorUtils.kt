// Stand-in for the GSDK host's flavor check, which can't be had: the system property gsdk.i18n.
package com.bytedance.ttgame.framework.module.util

fun isI18nFlavor(): Boolean = System.getProperty("gsdk.i18n").toBoolean()
