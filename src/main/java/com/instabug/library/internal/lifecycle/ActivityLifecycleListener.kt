/*
 * Activity-lifecycle callbacks with empty defaults, so a listener overrides only what it uses.
 */
package com.instabug.library.internal.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Android calls these methods for each activity of an Application the listener is registered with.
 * ActivityCounter, which Instabug.start registers, implements this interface and overrides only
 * onActivityStarted and onActivityStopped, so the other five callbacks stay the no-ops here.
 */
interface ActivityLifecycleListener : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
