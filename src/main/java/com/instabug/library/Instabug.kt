/*
 * The library's entry point. The caller starts it once with its Application: that keeps the
 * application context and registers the activity counter, then the session handler, for the
 * Application's activity-lifecycle and component callbacks.
 */
package com.instabug.library

import android.app.Application
import android.content.Context
import com.instabug.library.sessionV3.manager.ActivityLifecycleSessionHandler
import com.instabug.library.tracking.ActivityCounter

object Instabug {
    @Volatile
    private var applicationContext: Context? = null

    @JvmStatic
    fun start(application: Application) {
        applicationContext = application.applicationContext
        application.registerActivityLifecycleCallbacks(ActivityCounter.getInstance())
        application.registerActivityLifecycleCallbacks(ActivityLifecycleSessionHandler)
        application.registerComponentCallbacks(ActivityLifecycleSessionHandler)
    }

    /**
     * Null until start is called.
     */
    @JvmStatic
    fun getApplicationContext(): Context? = applicationContext
}
