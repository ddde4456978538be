/*
 * Holds the current session state and announces each change on the core event bus. setState and
 * the session getter share one lock, so a reader never sees a state whose event post is still in
 * progress.
 */
package com.instabug.library.sessionV3.manager

import com.instabug.library.core.eventbus.coreeventbus.IBGCoreEventPublisher
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.library.model.common.Session
import com.instabug.library.model.v3Session.SessionState

internal object SessionStateManager : SessionStore {
    @Volatile
    private var currentState: SessionState? = null

    /**
     * Posting inside the lock keeps the events in the same order as the stored states.
     */
    override fun setState(state: SessionState) =
        synchronized(this) {
            currentState = state
            handleState(state)
        }

    /**
     * Null before any state is set and after Finished.
     */
    override val session: Session?
        get() = synchronized(this) {
            (currentState as? SessionState.Started)?.session
        }

    private fun handleState(state: SessionState) {
        when (state) {
            is SessionState.Started -> postSessionStarted()
            SessionState.Finished -> postSessionFinished()
        }
    }

    private fun postSessionStarted() {
        IBGCoreEventPublisher.post(IBGSdkCoreEvent.V3Session.V3SessionStarted)
    }

    private fun postSessionFinished() {
        IBGCoreEventPublisher.post(IBGSdkCoreEvent.V3Session.V3SessionFinished)
    }
}
