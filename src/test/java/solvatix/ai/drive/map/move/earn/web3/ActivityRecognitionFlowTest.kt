/*
 * Drives the activity recognition flow under Robolectric. It covers the answer to MainActivity's
 * permission request, the service's registration for updates, its foreground notification, the
 * start after boot, and the notification that a detection leads to. The ActivityRecognitionClient
 * here keeps its PendingIntents in one companion set, so the test's own client sees what the
 * service registered.
 */
package solvatix.ai.drive.map.move.earn.web3

import android.Manifest
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ActivityRecognitionFlowTest {
    private val app = RuntimeEnvironment.getApplication()
    private val client = ActivityRecognition.getClient(app)
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Runs the work posted to the main looper, such as Task listeners, toasts and broadcast
     * deliveries, which the checks after it depend on.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Hands the answer straight to onRequestPermissionsResult with request code 101 for
     * ACTIVITY_RECOGNITION, as the system would after its dialog.
     */
    private fun answerPermission(result: Int) {
        Robolectric.buildActivity(MainActivity::class.java).setup().get()
            .onRequestPermissionsResult(101, arrayOf(Manifest.permission.ACTIVITY_RECOGNITION), intArrayOf(result))
    }

    /**
     * Defaults to false, so true means the activity wrote the flag.
     */
    private fun askedFlag() =
        app.getSharedPreferences("NativePlugin", Context.MODE_PRIVATE).getBoolean("PhysicalAccessAsked", false)

    /**
     * nextStartedService takes the next recorded start off Robolectric's queue and gives null when
     * no start was made.
     */
    private fun startedService() = shadowOf(app).nextStartedService?.component?.className

    @Test
    fun grantedPermissionSavesTheFlagAndStartsTheService() {
        answerPermission(PackageManager.PERMISSION_GRANTED)
        assertTrue(askedFlag())
        assertEquals(BackgroundDetectedActivitiesService::class.java.name, startedService())
    }

    @Test
    fun deniedPermissionSavesTheFlagOnly() {
        answerPermission(PackageManager.PERMISSION_DENIED)
        assertTrue(askedFlag())
        assertNull(startedService())
    }

    @Test
    fun grantedPermissionLeavesARunningServiceAlone() {
        // With the service listed as running in ActivityManager, a granted answer starts nothing.
        val running = ActivityManager.RunningServiceInfo().apply {
            service = ComponentName(app, BackgroundDetectedActivitiesService::class.java)
        }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(running))
        answerPermission(PackageManager.PERMISSION_GRANTED)
        assertNull(startedService())
    }

    @Test
    fun serviceRegistersGoesForegroundAndUnregisters() {
        val controller = Robolectric.buildService(BackgroundDetectedActivitiesService::class.java).create()
        idle()
        assertEquals("Successfully requested activity updates", ShadowToast.getTextOfLatestToast())
        // single() also fails if the service registered more than one PendingIntent.
        val registered = client.registeredIntents.single()
        assertEquals(ActivityBroadcastReceiver::class.java.name, shadowOf(registered).savedIntent.component!!.className)

        // Flags 0 and start id 1. The start command puts the service in the foreground with
        // notification 1001.
        controller.startCommand(0, 1)
        val service = shadowOf(controller.get())
        assertEquals(1001, service.lastForegroundNotificationId)
        assertEquals("Service enabled", service.lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
        // The system restarts a killed sticky service with no intent.
        val restarted: Service = controller.get()
        assertEquals(Service.START_STICKY, restarted.onStartCommand(null, 0, 2))

        // Destroying the service removes its registration, and the removal's toast is only seen
        // after idle().
        controller.destroy()
        idle()
        assertTrue(client.registeredIntents.isEmpty())
        assertEquals("Removed activity updates successfully!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun bootStartsTheServiceOnlyWithThePermission() {
        // A boot broadcast with the permission denied starts nothing, while the same broadcast
        // with it granted starts the service.
        shadowOf(app).denyPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        assertNull(startedService())

        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        assertEquals(BackgroundDetectedActivitiesService::class.java.name, startedService())
    }

    /** Delivers one detection through the service's registration, as Play services would. */
    private fun notificationAfterDetecting(type: Int, confidence: Int): Notification? {
        // Each call builds and destroys its own service, so no registration carries over into the
        // next call. deliver sends the result to each registered PendingIntent.
        val controller = Robolectric.buildService(BackgroundDetectedActivitiesService::class.java).create()
        client.deliver(ActivityRecognitionResult(listOf(DetectedActivity(type, confidence))))
        idle()
        controller.destroy()
        return notifications.getNotification(1001)
    }

    @Test
    fun vehicleAtTheLimitPostsANotificationThatOpensTheApp() {
        // Type 0 is IN_VEHICLE in Play services. At confidence 80 it posts notification 1001, and
        // that notification's content intent opens MainActivity.
        val notification = notificationAfterDetecting(0, 80)!!
        val opens = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opens.component!!.className)
    }

    @Test
    fun lowConfidenceOrAnotherActivityPostsNothing() {
        // IN_VEHICLE at confidence 69, and type 3 (STILL) at 90, post nothing. No registration
        // remains once both services are destroyed.
        assertNull(notificationAfterDetecting(0, 69))
        assertNull(notificationAfterDetecting(3, 90))
        assertFalse(client.registeredIntents.any())
    }
}
