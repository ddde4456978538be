/*
 * Starts the library on the Robolectric Application and follows sessions through the core event
 * bus and SessionStateManager. Bringing up an activity starts a session, and a hidden UI finishes
 * it. The last stop finishes it only while one of the app's services runs in the foreground. An
 * activity named PlayCoreDialogWrapperActivity sets the rating dialog detector's flag until that
 * activity is destroyed.
 */
package com.instabug.library.sessionV3.manager

import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentCallbacks2
import android.content.ComponentName
import com.instabug.library.Instabug
import com.instabug.library.core.eventbus.coreeventbus.IBGCoreEventPublisher
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.library.sessionV3.di.SessionDependencies
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * RatingDialogDetector compares the activity's simple class name, so this empty subclass counts as
 * the review dialog.
 */
class PlayCoreDialogWrapperActivity : Activity()

@RunWith(RobolectricTestRunner::class)
class SessionTrackingTest {
    private val app = RuntimeEnvironment.getApplication()
    private val events = mutableListOf<IBGSdkCoreEvent>()

    @Before
    fun start() {
        Instabug.start(app)
        // The library's state outlives a test: begin each one in the background.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
        // Subscribing after the trim keeps the reset's Finished event out of events, so each
        // test's list starts empty.
        IBGCoreEventPublisher.subscribe { events.add(it) }
    }

    @Test
    fun resumeStartsASessionAndAHiddenUiFinishesIt() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        assertEquals(listOf(IBGSdkCoreEvent.V3Session.V3SessionStarted), events)
        assertNotNull(SessionStateManager.session)

        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
        assertEquals(IBGSdkCoreEvent.V3Session.V3SessionFinished, events.last())
        assertNull(SessionStateManager.session)
        // ActivityCounter keeps a single instance, so the activity is stopped and destroyed to
        // leave nothing counted for later tests.
        activity.pause().stop().destroy()
    }

    @Test
    fun lastStopFinishesTheSessionOnlyWhileAForegroundServiceRuns() {
        // With no foreground service, the last activity's stop leaves the session running, so only
        // Started has been posted.
        Robolectric.buildActivity(Activity::class.java).setup().pause().stop().destroy()
        assertEquals(listOf(IBGSdkCoreEvent.V3Session.V3SessionStarted), events)

        val service = ActivityManager.RunningServiceInfo().apply {
            this.service = ComponentName(app, "Recorder")
            foreground = true
        }
        // ComponentName(app, ...) takes the app's own package. hasForegroundServiceRunning needs
        // that package along with foreground = true.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(service))
        Robolectric.buildActivity(Activity::class.java).setup().pause().stop()
        assertEquals(IBGSdkCoreEvent.V3Session.V3SessionFinished, events.last())
    }

    @Test
    fun reviewDialogIsSeenWhileItsActivityLives() {
        val dialog = Robolectric.buildActivity(PlayCoreDialogWrapperActivity::class.java).setup()
        assertTrue(SessionDependencies.ratingDialogDetector.isDialogShown)
        dialog.pause().stop().destroy()
        assertFalse(SessionDependencies.ratingDialogDetector.isDialogShown)
    }
}
