/*
 * Holds one Vod entry and flattens it into an Android Parcel. CREATOR reads the fields back in
 * exactly the order writeToParcel writes them, so a change on one side must be mirrored on the
 * other.
 */
package com.velbelix.sportsnet.data

import android.os.Parcel
import android.os.Parcelable
import com.velbelix.lib.common.DurationParceler
import kotlin.time.Duration
import org.threeten.bp.LocalDateTime

data class Vod(
    val id: String,
    val title: String,
    val description: String?,
    val date: LocalDateTime,
    var duration: Duration?,
    val thumbnail: String?,
    val url: String,
    val isProtected: Boolean
) : Parcelable {

    override fun describeContents(): Int = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(title)
        dest.writeString(description)
        // The date goes through Java serialization and is cast back to LocalDateTime when read.
        dest.writeSerializable(date)
        // DurationParceler writes the nullable duration, and DurationParceler.create must consume
        // the same bytes.
        with(DurationParceler) { duration.write(dest, flags) }
        dest.writeString(thumbnail)
        dest.writeString(url)
        // Stored as an int; any nonzero value reads back as true.
        dest.writeInt(if (isProtected) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<Vod> {
        override fun createFromParcel(source: Parcel): Vod = Vod(
            source.readString()!!,
            source.readString()!!,
            source.readString(),
            source.readSerializable() as LocalDateTime,
            DurationParceler.create(source),
            source.readString(),
            source.readString()!!,
            source.readInt() != 0
        )

        override fun newArray(size: Int): Array<out Vod?> {
            return arrayOfNulls(size)
        }
    }
}
