package com.velbelix.lib.common.chronicle

import org.threeten.bp.OffsetDateTime

/**
 * An event shown to the user, kept with when it happened and the build that showed it.
 */
interface UiEvent {
    /**
     * OffsetDateTime keeps the zone offset of when the event happened, not just the instant.
     */
    val dateTime: OffsetDateTime
    val buildNumber: Int
}
