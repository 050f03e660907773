/*
 * Stores one feedback score with its build number as a row of the Room table feedback, keyed by
 * its timestamp text, and converts it into a FeedbackUiEvent on demand.
 */
package com.velbelix.sportsnet.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import org.threeten.bp.OffsetDateTime

@Entity(tableName = "feedback")
data class FeedbackOutputEvent(
        val score: Int,
        @PrimaryKey val dateTime: String,
        val buildNumber: Int
) {
    val asFeedbackUiEvent: FeedbackUiEvent
        get() {
            val odt = OffsetDateTime.parse(dateTime)
            return FeedbackUiEvent(
                    score,
                    odt,
                    buildNumber
            )
        }
}
