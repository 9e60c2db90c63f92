// Stand-in for the GSDK host's module context, which can't be had: what the host hands a module at start.
package app.base

import android.content.Context
import com.bytedance.ttgame.core.SdkConfig

class ModuleContext(val appContext: Context?, val sdkConfig: SdkConfig?)
