/*
 * Tells whether the in-app rating dialog is on screen, from the activities that are created,
 * resumed and destroyed. Google Play's review dialog runs in its own activity, named
 * PlayCoreDialogWrapperActivity.
 */
package com.instabug.library.sessionV3.ratingDialogDetection

import android.app.Activity

class RatingDialogDetector {
    @Volatile
    var isDialogShown = false
        private set

    fun onActivityCreated(activity: Activity) {
        if (isDialog(activity::class.simpleName)) isDialogShown = true
    }

    fun onActivityResumed(activityName: String?) {
        if (isDialog(activityName)) isDialogShown = true
    }

    fun onActivityDestroyed(activityName: String?) {
        if (isDialog(activityName)) isDialogShown = false
    }

    private fun isDialog(activityName: String?) = activityName == DIALOG_ACTIVITY

    private companion object {
        const val DIALOG_ACTIVITY = "PlayCoreDialogWrapperActivity"
    }
}
