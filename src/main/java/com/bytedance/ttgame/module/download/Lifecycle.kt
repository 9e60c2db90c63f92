/*
 * Module init hook: it stores the module context in a static field, then starts the registered
 * download service with that context's app context and SdkConfig, casting the service to
 * DownloadService.
 */
package com.bytedance.ttgame.module.download

import com.bytedance.ttgame.framework.module.spi.ModuleLifecycle
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.module.download.api.IDownloadService

import app.base.ModuleContext

import kotlin.jvm.JvmField

class Lifecycle : ModuleLifecycle {
    override fun onInit(subModuleContext: ModuleContext) {
        moduleContext = subModuleContext

        val downloadService =
            ModuleManager.getService<IDownloadService>(IDownloadService::class.java)
                as DownloadService

        downloadService.initDownloadMonitor(subModuleContext.appContext, subModuleContext.sdkConfig)
    }

    companion object {
        @JvmField
        var moduleContext: ModuleContext? = null
    }
}
