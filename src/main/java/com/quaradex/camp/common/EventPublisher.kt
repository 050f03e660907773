package com.quaradex.camp.common

/**
 * The publisher of the event.
 */
interface EventPublisher {

    /**
     * Publish given [event]
     */
    fun publish(event: Event)

}
