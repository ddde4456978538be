/*
 * What the activity lifecycle tells the session manager: the app came to the foreground or went
 * to the background.
 */
package com.instabug.library.model.v3Session

sealed class SessionEvent {
    class Foreground : SessionEvent()

    class Background : SessionEvent()
}
