/*
 * Counts the activities that are started and not yet stopped.
 */
package com.instabug.library.tracking

import android.app.Activity
import com.instabug.library.internal.lifecycle.ActivityLifecycleListener

/**
 * The private constructor makes the companion's instance the only one, and Instabug.start
 * registers that instance. count rises by one on each start and falls by one on each stop, so two
 * starts and one stop leave 1.
 */
class ActivityCounter private constructor() : ActivityLifecycleListener {
    @Volatile
    var count = 0
        private set

    override fun onActivityStarted(activity: Activity) {
        count++
    }

    override fun onActivityStopped(activity: Activity) {
        count--
    }

    companion object {
        private val instance = ActivityCounter()

        @JvmStatic
        fun getInstance(): ActivityCounter = instance
    }
}
