/*
 * Supplies the download library with app details: the context and SdkConfig given at construction,
 * a device id looked up from the main internal service on each call, and monitoring domains chosen
 * by flavor and region. Missing inputs give empty strings, 0 or null instead of failing.
 */
package com.bytedance.ttgame.module.download

import android.content.Context
import app.optional.download.AppInfoProvider
import com.bytedance.ttgame.core.SdkConfig
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.framework.module.util.isI18nFlavor
import com.bytedance.ttgame.main.internal.IMainInternalService
import com.bytedance.ttgame.sdk.module.utils.I18nUtils
import app.base.AppInfoUtil

class DownloadAppInfo(private val app: Context?, private val sdkConfig: SdkConfig?) :
    AppInfoProvider {

    override fun getContext(): Context? {
        return app
    }

    override fun getDeviceId(): String {
        return ModuleManager.getService<IMainInternalService>(
            IMainInternalService::class.java
        )?.deviceId
            ?: ""
    }

    override fun getChannel(): String {
        return "GSDK"
    }

    override fun getAppId(): String {
        return sdkConfig?.appId ?: ""
    }

    override fun getPackageName(): String {
        return sdkConfig?.packageName ?: ""
    }

    override fun getVersionCode(): Long {
        // With no context the version code is 0, and AppInfoUtil is not called.
        app ?: return 0
        return AppInfoUtil.getVersionCode(app)
    }

    override fun getVersionName(): String {
        return app?.let {
            AppInfoUtil.getAppVersionName(it)
        } ?: ""
    }

    override fun getDomains(): Array<String>? {
        // Only the i18n flavor gets a domain list, with exactly one entry chosen by
        // I18nUtils.isAmerica; every other flavor gets null.
        return if (isI18nFlavor()) {
            if (I18nUtils.isAmerica()) {
                arrayOf(DownloadService.AMERICA_DOMAIN)
            } else {
                arrayOf(DownloadService.SINGAPORE_DOMAIN)
            }
        } else {
            null
        }
    }
}
