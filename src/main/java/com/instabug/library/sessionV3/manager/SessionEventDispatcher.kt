/*
 * Turns session events into session states: Foreground starts a new session and Background
 * finishes the current one.
 */
package com.instabug.library.sessionV3.manager

import com.instabug.library.model.common.Session
import com.instabug.library.model.v3Session.SessionEvent
import com.instabug.library.model.v3Session.SessionState
import java.util.UUID

internal object SessionEventDispatcher {
    fun dispatch(event: SessionEvent) {
        when (event) {
            is SessionEvent.Foreground ->
                SessionStateManager.setState(SessionState.Started(Session(UUID.randomUUID().toString())))
            is SessionEvent.Background -> SessionStateManager.setState(SessionState.Finished)
        }
    }
}
