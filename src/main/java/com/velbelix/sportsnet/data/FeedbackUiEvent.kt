/*
 * Holds a user's feedback score with the time and build it came from, stored through Moshi or
 * Android parcels. It derives whether the score counts as positive and builds a
 * FeedbackOutputEvent that carries the timestamp as ISO text.
 */
package com.velbelix.sportsnet.data

import android.os.Parcelable
import com.velbelix.lib.common.chronicle.UiEvent
import com.squareup.moshi.JsonClass
import kotlinx.android.parcel.Parcelize
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.temporal.ChronoUnit

@Parcelize
@JsonClass(generateAdapter = true)
data class FeedbackUiEvent (
        val score: Int,
        override val dateTime: OffsetDateTime,
        override val buildNumber: Int
) : UiEvent, Parcelable
{

    val isPositiveRequest: Boolean
        get() = score > 0

    // Zero counts as negative, because only scores above zero are positive.
    val isNegativeRequest: Boolean
        get() = !isPositiveRequest

    // Whole days from the event until now, read by the feedback request rules.
    val daysSince: Long
        get() = ChronoUnit.DAYS.between(dateTime, OffsetDateTime.now())

    val asFeedbackOutputEvent: FeedbackOutputEvent
        get() = FeedbackOutputEvent(score, dateTime.toString(), buildNumber)
}
