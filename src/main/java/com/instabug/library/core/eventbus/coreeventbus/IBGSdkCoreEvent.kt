/*
 * The events that the library's core posts on its event bus.
 */
package com.instabug.library.core.eventbus.coreeventbus

sealed class IBGSdkCoreEvent {
    sealed class V3Session : IBGSdkCoreEvent() {
        object V3SessionStarted : V3Session()

        object V3SessionFinished : V3Session()
    }
}
