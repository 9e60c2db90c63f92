// Stand-in for the GSDK host's module lifecycle, which can't be had: the host calls onInit once it loads a module.
package com.bytedance.ttgame.framework.module.spi

import app.base.ModuleContext

interface ModuleLifecycle {
    fun onInit(subModuleContext: ModuleContext)
}
