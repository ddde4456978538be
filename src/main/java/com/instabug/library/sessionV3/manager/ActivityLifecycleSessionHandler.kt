/*
 * Turns activity and memory callbacks into foreground and background session events sent through
 * SessionEventDispatcher, and passes activity creation, resume and destruction to the rating
 * dialog detector. The inBackground flag records the last event sent, and a resume dispatches
 * Foreground only while that flag is set. Background comes from a UI-hidden memory trim, or from
 * the last activity stopping or being destroyed while a foreground service runs.
 */
package com.instabug.library.sessionV3.manager

import android.app.Activity
import android.content.ComponentCallbacks2
import android.os.Bundle
import com.instabug.library.Instabug
import com.instabug.library.internal.lifecycle.ActivityLifecycleListener
import com.instabug.library.internal.lifecycle.ApplicationLifecycleListener
import com.instabug.library.internal.video.ServiceUtils
import com.instabug.library.model.v3Session.SessionEvent
import com.instabug.library.sessionV3.di.SessionDependencies
import com.instabug.library.sessionV3.ratingDialogDetection.RatingDialogDetector
import com.instabug.library.tracking.ActivityCounter

internal object ActivityLifecycleSessionHandler : ActivityLifecycleListener, ApplicationLifecycleListener {

    /**
     * Starts true so the first resumed activity dispatches Foreground.
     */
    private var inBackground = true

    override fun onActivityResumed(activity: Activity) {
        if (inBackground) {
            enterForeground()
        }
        ratingDialogDetector.onActivityResumed(activity::class.simpleName)
    }

    override fun onTrimMemory(level: Int) {
        // The app's UI is no longer visible, so the app moved to the background
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            enterBackground()
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        ratingDialogDetector.onActivityCreated(activity)
    }

    override fun onActivityStopped(activity: Activity) {
        // Zero means no activity is left, and only then does a running foreground service mark the
        // app as backgrounded.
        if (activityCounter.count == 0) {
            checkForegroundServiceRunning()
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        ratingDialogDetector.onActivityDestroyed(activity::class.simpleName)

        if (activityCounter.count == 0) {
            checkForegroundServiceRunning()
        }
    }

    private fun checkForegroundServiceRunning() {
        val context = Instabug.getApplicationContext()
        // A null application context skips the check.
        context?.let {
            if (ServiceUtils.hasForegroundServiceRunning(it)) {
                enterBackground()
            }
        }
    }

    private fun enterForeground() {
        SessionEventDispatcher.dispatch(SessionEvent.Foreground())
        inBackground = false
    }

    /**
     * Does not check inBackground, so the stop and destroy callbacks at zero can each dispatch
     * Background.
     */
    private fun enterBackground() {
        SessionEventDispatcher.dispatch(SessionEvent.Background())
        inBackground = true
    }

    private val activityCounter: ActivityCounter
        get() = ActivityCounter.getInstance()
    private val ratingDialogDetector: RatingDialogDetector
        get() = SessionDependencies.ratingDialogDetector
}
