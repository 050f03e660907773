/*
 * Holds one video-on-demand entry parsed from JSON and turns it into a Vod for playback. It also
 * travels between Android components as a Parcelable, writing and reading its eight constructor
 * fields in one fixed order that writeToParcel and createFromParcel must share.
 */
package com.velbelix.sportsnet.data

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import kotlin.time.Duration
import org.threeten.bp.LocalDateTime

@JsonClass(generateAdapter = true)
data class VodJson(
    val title: String,
    val description: String,
    val thumbnail: String?,
    @Json(name = "videoURL")
    val oldUrl: String?,
    val link: String,
    val date: String,
    @Json(name = "protected") val isProtected: Boolean,
    val pid: String,
): Parcelable {
    /**
     * Neither the JSON adapter nor the parcel carries this value, so a copy rebuilt from either
     * has null here until it is set again.
     */
    @Transient
    var duration: Duration? = null

    /**
     * Stamps the current local time and replaces only the first literal "[pid]", e.g.
     * "v/[pid].m3u8" with pid "42" gives "v/42.m3u8".
     */
    fun asVod(vodStreamUrl: String): Vod {
        val time = LocalDateTime.now()
        return Vod(
            pid, title, description, time, duration, thumbnail,
            vodStreamUrl.replaceFirst("[pid]", pid), isProtected
        )
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(description)
        parcel.writeString(thumbnail)
        parcel.writeString(oldUrl)
        parcel.writeString(link)
        parcel.writeString(date)
        // On reading, any non-zero int comes back as true.
        parcel.writeInt(if (isProtected) 1 else 0)
        parcel.writeString(pid)
    }

    companion object CREATOR : Parcelable.Creator<VodJson> {
        override fun createFromParcel(source: Parcel): VodJson {
            // Non-null fields were written non-null, so each !! holds for parcels made by
            // writeToParcel.
            val title = source.readString()!!
            val description = source.readString()!!
            val thumbnail = source.readString()
            val oldUrl = source.readString()
            val link = source.readString()!!
            val date = source.readString()!!
            val isProtected = source.readInt() != 0
            val pid = source.readString()!!
            return VodJson(title, description, thumbnail, oldUrl, link, date, isProtected, pid)
        }

        override fun newArray(size: Int): Array<VodJson?> {
            return arrayOfNulls(size)
        }
    }
}
