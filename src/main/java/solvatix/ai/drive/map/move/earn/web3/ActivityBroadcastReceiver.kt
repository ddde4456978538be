/*
 * Handles two kinds of broadcasts. A boot broadcast restarts BackgroundDetectedActivitiesService,
 * but only if activity-recognition permission is granted. A broadcast whose action contains TAG
 * carries activity-recognition results. For those results it walks the probable activities, and
 * for each whose type is 0 and whose confidence is at least MainActivity.getLimit() it posts a
 * high-importance notification that opens MainActivity. The service builds its PendingIntent with getTag() as the
 * action, so both files depend on that one string.
 */
package solvatix.ai.drive.map.move.earn.web3

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity

class ActivityBroadcastReceiver : BroadcastReceiver() {

    companion object {
        //Input the action name for broadcast receiver
        private val TAG = "ActivityUpdate"
        /**
         * Exposes the private TAG so the service can use it as its PendingIntent action, which
         * this receiver then matches with contains.
         */
        fun getTag(): String = TAG;
    }

    override fun onReceive(context: Context?, intent: Intent) {

        //Check if it called by boot start, and start the activity detection operation
        if (intent.action?.contains(Intent.ACTION_BOOT_COMPLETED) == true) {
            // The service starts only when the context is non-null and
            // ContextCompat.checkSelfPermission returns PERMISSION_GRANTED for ACTIVITY_RECOGNITION;
            // otherwise the boot broadcast does nothing.
            if (context != null && ContextCompat.checkSelfPermission(
                    context,
                    android.Manifest.permission.ACTIVITY_RECOGNITION,
                ) == PackageManager.PERMISSION_GRANTED) {
                val startServiceIntent = Intent(context, BackgroundDetectedActivitiesService::class.java)
                // From Android O a background start must use startForegroundService, and the
                // service must then call startForeground soon after, which its onStartCommand
                // does.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(startServiceIntent)
                } else {
                    context.startService(startServiceIntent)
                }
            }
        } else if (intent.action?.contains(TAG) == true) {
            // Below O nothing is posted, because NotificationChannel and
            // Notification.Builder(context, channelId) need API 26.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context?.let { context ->
                val result = ActivityRecognitionResult.extractResult(intent)

                //Get an array of DetectedActivity objects. each corresponding to an activity the
                //algorithm has detected to be a likely possibility of the users current activity
                val detectedActivities =  result?.let {
                    // The safe cast gives null when probableActivities is not an ArrayList, and
                    // the loop below is then skipped entirely.
                    it.probableActivities as? ArrayList<DetectedActivity>
                }

                //iterate through the array of la probably detected activities
                detectedActivities?.let {
                    for(activity in it) {
                        // Null entries are skipped, so one bad element does not stop the rest of
                        // the list from being checked.
                        if (activity != null) {
                            // If confidence >= MainActivity.getLimit(), activity is probably corresponding user activity
                            if (activity.type == 0 && activity.confidence >= MainActivity.getLimit()) {


                                // NEW_TASK is required to start an activity from a receiver's
                                // context, and CLEAR_TASK drops any existing task. The
                                // PendingIntent uses request code 0 and is immutable.
                                val notifyIntent = Intent(context, MainActivity::class.java).apply {
                                    // Sets the Activity to start in a new, empty task
                                    flags =
                                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                }

                                // Creates the PendingIntent
                                val notifyPendingIntent: PendingIntent =
                                    PendingIntent.getActivity(
                                        context,
                                        0,
                                        notifyIntent,
                                        PendingIntent.FLAG_IMMUTABLE
                                    )

                                val mNotificationManager =
                                    context.getSystemService(NotificationManager::class.java)

                                val importance = NotificationManager.IMPORTANCE_HIGH

                                // The channel id must match the one passed to the builder below
                                // and the one the service registers. Creating a channel whose id
                                // already exists does not make a second channel.
                                val mChannel = NotificationChannel("SOLVATIX Drive& Service ID", "Roadwise Service ID", importance)

                                mNotificationManager.createNotificationChannel(mChannel)

                                val notification = Notification.Builder(context, "SOLVATIX Drive& Service ID")
                                    .setSmallIcon(R.mipmap.ic_launcher)
                                    .setContentTitle("Roadwise")
                                    .setContentText("Why don't you try Roadwise while you are driving! \uD83D\uDE09")
                                    .setContentIntent(notifyPendingIntent)
                                    .setAutoCancel(true)
                                    .build()

                                NotificationManagerCompat.from(context).apply {
                                    // The fixed id 1001 means that several matches, even within
                                    // one broadcast, replace a single notification instead of
                                    // stacking.
                                    notify(1001, notification)
                                }
                            }
                        }
                    }
                }
            }
            }
        }
    }
}
