/*
 * The session code's shared parts.
 */
package com.instabug.library.sessionV3.di

import com.instabug.library.sessionV3.ratingDialogDetection.RatingDialogDetector

object SessionDependencies {
    val ratingDialogDetector = RatingDialogDetector()
}
