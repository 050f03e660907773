/*
 * Describes one scheduled program that is read from JSON by a Moshi-generated adapter and passed
 * between Android components as a Parcelable. duration and date are fixed at construction from
 * startTime and endTime. currentEvent is recomputed against the clock on every read. writeToParcel
 * and CREATOR must handle the fields in the same order.
 */
package com.velbelix.sportsnet.data

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.JsonClass
import org.threeten.bp.Duration
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime

@JsonClass(generateAdapter = true)
data class ScheduledProgramJson(
    val title: String,
    val description: String?,
    val flair: String?,
    val startTime: LocalDateTime,
    val endTime: LocalDateTime,
    val programType: String,
    val programTmsId: String,
    val seriesTmsId: String
): Parcelable {
    /**
     * Computed once from the constructor times; it is negative if endTime precedes startTime, for
     * example 20:00 to 19:00 gives minus one hour.
     */
    val duration: Duration = Duration.between(startTime, endTime)
    val date: LocalDate = startTime.toLocalDate()
    val currentEvent: Boolean
        get() {
            // Inclusive at both ends; the clock is read twice, so the result can change between
            // calls.
            return (LocalDateTime.now() >= startTime) && (LocalDateTime.now() <= endTime)
        }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The field order here must match the read order in createFromParcel, and both times travel as
     * Serializable.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(description)
        parcel.writeString(flair)
        parcel.writeSerializable(startTime)
        parcel.writeSerializable(endTime)
        parcel.writeString(programType)
        parcel.writeString(programTmsId)
        parcel.writeString(seriesTmsId)
    }

    companion object CREATOR : Parcelable.Creator<ScheduledProgramJson> {
        /**
         * The non-null fields use !!, so a parcel holding null for the title, the program type or
         * either id throws.
         */
        override fun createFromParcel(parcel: Parcel): ScheduledProgramJson =
            ScheduledProgramJson(
                parcel.readString()!!,
                parcel.readString(),
                parcel.readString(),
                parcel.readSerializable() as LocalDateTime,
                parcel.readSerializable() as LocalDateTime,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!
            )

        override fun newArray(size: Int): Array<ScheduledProgramJson?> {
            return arrayOfNulls(size)
        }
    }
}
