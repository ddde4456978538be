/*
 * Stand-in for the activity recognition of Google Play services, a separate program on the device
 * whose served client fails here. Like Play services, it keeps the set of PendingIntents that have
 * asked for updates, and deliver plays its part when the user's activity changes: it sends the
 * detection to each of them as their result extra. The Tasks are the real, served ones.
 */
package com.google.android.gms.location

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.Serializable
import java.util.Collections

object ActivityRecognition {
    @JvmStatic
    fun getClient(context: Context): ActivityRecognitionClient = ActivityRecognitionClient(context)
}

class ActivityRecognitionClient internal constructor(private val context: Context) {
    val registeredIntents: Set<PendingIntent>
        get() = registered.toSet()

    fun requestActivityTransitionUpdates(request: ActivityTransitionRequest, pendingIntent: PendingIntent): Task<Void> {
        registered.add(pendingIntent)
        return Tasks.forResult(null)
    }

    fun removeActivityUpdates(pendingIntent: PendingIntent): Task<Void> {
        registered.remove(pendingIntent)
        return Tasks.forResult(null)
    }

    fun deliver(result: ActivityRecognitionResult) {
        for (pendingIntent in registeredIntents) {
            pendingIntent.send(context, 0, Intent().putExtra(ActivityRecognitionResult.EXTRA_RESULT, result))
        }
    }

    private companion object {
        val registered: MutableSet<PendingIntent> = Collections.synchronizedSet(LinkedHashSet())
    }
}

class ActivityTransition private constructor(val activityType: Int, val transitionType: Int) {
    class Builder {
        private var activityType = -1
        private var transitionType = -1

        fun setActivityType(activityType: Int): Builder = apply { this.activityType = activityType }

        fun setActivityTransition(transitionType: Int): Builder = apply { this.transitionType = transitionType }

        fun build(): ActivityTransition = ActivityTransition(activityType, transitionType)
    }
}

class ActivityTransitionRequest(val transitions: List<ActivityTransition>)

class DetectedActivity(val type: Int, val confidence: Int) : Serializable

class ActivityRecognitionResult(activities: List<DetectedActivity>) : Serializable {
    val probableActivities: List<DetectedActivity> = ArrayList(activities)

    companion object {
        internal const val EXTRA_RESULT = "com.google.android.gms.location.ActivityRecognitionResult"

        @JvmStatic
        fun extractResult(intent: Intent): ActivityRecognitionResult? =
            intent.getSerializableExtra(EXTRA_RESULT) as? ActivityRecognitionResult
    }
}
