/*
 * Declares a request to /service/settings/v3/ that returns a cw of SettingsResponse. fromCache is
 * passed under eb and callerName as caller_name.
 */
package com.bytedance.ttgame.module.download.api

import app.optional.download.SettingsResponse
import g.wrapper.baselib.ttnet.cw
import g.wrapper.baselib.ttnet.eb
import g.wrapper.baselib.ttnet.ei
import g.wrapper.baselib.ttnet.fa

public interface DownloadSettingsApi {

  @ei(a = "/service/settings/v3/") fun fetchSettings(
      @eb fromCache: Boolean, @fa(a = "caller_name") callerName: String?): cw<SettingsResponse?>
}
