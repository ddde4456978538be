/*
 * The session state that SessionStateManager stores: a session is running, or it has finished.
 */
package com.instabug.library.model.v3Session

import com.instabug.library.model.common.Session

sealed class SessionState {
    class Started(val session: Session) : SessionState()

    object Finished : SessionState()
}
