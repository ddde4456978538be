/*
 * Questions about the app's running services.
 */
package com.instabug.library.internal.video

import android.app.ActivityManager
import android.content.Context

object ServiceUtils {
    /**
     * Whether one of this app's running services is in the foreground.
     */
    @JvmStatic
    fun hasForegroundServiceRunning(context: Context): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return manager.getRunningServices(Int.MAX_VALUE).any {
            it.foreground && it.service.packageName == context.packageName
        }
    }
}
