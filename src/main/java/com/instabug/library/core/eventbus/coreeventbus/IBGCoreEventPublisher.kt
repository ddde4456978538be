/*
 * The core event bus: post delivers an event to every subscriber, on the posting thread.
 */
package com.instabug.library.core.eventbus.coreeventbus

import java.util.concurrent.CopyOnWriteArrayList

object IBGCoreEventPublisher {
    private val subscribers = CopyOnWriteArrayList<(IBGSdkCoreEvent) -> Unit>()

    @JvmStatic
    fun subscribe(subscriber: (IBGSdkCoreEvent) -> Unit) {
        subscribers.add(subscriber)
    }

    @JvmStatic
    fun post(event: IBGSdkCoreEvent) {
        subscribers.forEach { it(event) }
    }
}
