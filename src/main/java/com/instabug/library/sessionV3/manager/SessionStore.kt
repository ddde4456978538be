/*
 * Contract for writing the session state and reading the active session.
 */
package com.instabug.library.sessionV3.manager

import com.instabug.library.model.common.Session
import com.instabug.library.model.v3Session.SessionState

internal interface SessionStore {

    fun setState(state: SessionState)

    val session: Session?
}
