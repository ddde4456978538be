/*
 * Runs as a started service that keeps an activity-transition request registered for as long as it
 * exists. onCreate gets the ActivityRecognitionClient, builds a broadcast PendingIntent aimed at
 * ActivityBroadcastReceiver with getTag() as the action, and requests updates. onDestroy removes
 * the updates through that same PendingIntent. onStartCommand moves the service to the foreground
 * on Android O and later. Both lateinit fields are set only in onCreate, so calling the request or
 * remove method before it throws.
 */
package solvatix.ai.drive.map.move.earn.web3

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.widget.Toast
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityRecognitionClient
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionRequest

class BackgroundDetectedActivitiesService : Service() {

    // Declare variables for Pending Intent and Activity Recognition Client
    private lateinit var mPendingIntent: PendingIntent
    private lateinit var mActivityRecognitionClient: ActivityRecognitionClient

    // Remove the activity updates delivered to the pending intent
    fun removeActivityUpdates() {
        // Removal matches the registration by this same PendingIntent. The two chained ?.apply
        // calls attach a success listener and a failure listener to one Task, and the result is
        // reported only by toast.
        mActivityRecognitionClient.removeActivityUpdates(mPendingIntent)?.apply {
            addOnSuccessListener {
                Toast.makeText(
                    applicationContext,
                    "Removed activity updates successfully!",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }?.apply {
            addOnFailureListener {
                Toast.makeText(
                    applicationContext, "Failed to remove activity updates!",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    //Request transition updates for entering a vehicle (activity type 0, transition 0).
    fun requestActivityUpdates() {
        // The list holds a single transition, so only that one transition makes Play services fire
        // the PendingIntent.
        val request = ActivityTransitionRequest(
            arrayListOf(
                ActivityTransition
                    .Builder()
                    .setActivityType(0)
                    .setActivityTransition(0)
                    .build(),
            ),
        )

        // As with removal, the outcome is shown only as a toast and is not stored, so other code
        // cannot tell whether the request succeeded.
        mActivityRecognitionClient.requestActivityTransitionUpdates(request, mPendingIntent)
            ?.apply {
                addOnSuccessListener {
                    Toast.makeText(
                        applicationContext,
                        "Successfully requested activity updates",
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            }
            ?.apply {
                addOnFailureListener {
                    Toast.makeText(
                        applicationContext,
                        "Requesting activity updates failed to start",
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            }
    }

    override fun onBind(intent: Intent): IBinder? {
        // Returning null means clients cannot bind, so the service works only when started.
        return null
    }


    override fun onCreate() {
        super.onCreate()

        //Initialise the Activity Recognition Client
        mActivityRecognitionClient = ActivityRecognition.getClient(this)
        val intent =
            Intent(applicationContext, ActivityBroadcastReceiver::class.java)
        // The receiver handles a broadcast only when its action contains this tag, so changing the
        // tag on one side alone silently drops every result.
        intent.action = ActivityBroadcastReceiver.getTag()

        // FLAG_MUTABLE lets Play services add the result extras to the intent. FLAG_UPDATE_CURRENT
        // reuses an existing PendingIntent for request code 0 and replaces its extras.
        mPendingIntent = PendingIntent.getBroadcast(
            applicationContext, 0,
            intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )

        // Start receiving the transition updates through the pendingIntent
        requestActivityUpdates()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Remove the activity detection operation from the pending intent
        removeActivityUpdates()
    }

    companion object {
        private val TAG = BackgroundDetectedActivitiesService::class.java.simpleName
    }

    /**
     * The channel id and notification id 1001 are the same ones the receiver uses for its prompt.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val mChannel = NotificationChannel("SOLVATIX Drive& Service ID", "Roadwise Service ID", importance)
            val notificationManager =
                getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(mChannel)
            val builder = Notification.Builder(this, "SOLVATIX Drive& Service ID")
                .setContentText("Service is running")
                .setContentTitle("Service enabled")
                .setSmallIcon(R.mipmap.ic_launcher)
            super.onStartCommand(intent, flags, startId)
            // This call must follow the receiver's startForegroundService within the system time
            // limit, or the app is stopped.
            startForeground(1001, builder.build())
        } else {
            super.onStartCommand(intent, flags, startId)
            // Below O, START_STICKY asks the system to recreate the service after it is killed.
            return START_STICKY
        }
        // On O and later the return value comes from Service's default implementation.
        return super.onStartCommand(intent, flags, startId)
    }
}
