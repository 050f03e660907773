/*
 * Holds one video-on-demand record read from JSON, lets it be passed through an Android Parcel,
 * and turns it into a Vod for playback. The Parcel constructor and writeToParcel must handle the
 * fields in the same order. Each nullable number or boolean goes into the Parcel as an int flag: 0
 * means null and nothing follows, 1 means the value follows. asVod puts the record's id into a
 * stream URL template and flips openAccess into a protection flag.
 */
package com.velbelix.sportsnet.data

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import kotlin.time.Duration.Companion.seconds
import org.threeten.bp.LocalDateTime

@JsonClass(generateAdapter = true)
data class VodFromIdJson(
    @Json(name = "authorFriendlyName")
    val authorFriendlyName: String?,
    @Json(name = "brandId")
    val brandId: String?,
    @Json(name = "categories")
    val categories: List<String>,
    @Json(name = "description")
    val description: String?,
    @Json(name = "duration")
    val duration: Double?,
    @Json(name = "id")
    val id: String,
    @Json(name = "openAccess")
    val openAccess: Boolean,
    @Json(name = "programId")
    val programId: String?,
    @Json(name = "taxonomyType")
    val taxonomyType: String?,
    @Json(name = "thumbnail")
    val thumbnail: String?,
    @Json(name = "title")
    val title: String,
    @Json(name = "uploadDate")
    val uploadDate: Long?,
    @Json(name = "userCreatedItem")
    val userCreatedItem: Boolean?
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<VodFromIdJson> = object :
            Parcelable.Creator<VodFromIdJson> {
            override fun createFromParcel(source: Parcel): VodFromIdJson =
                VodFromIdJson(source)
            override fun newArray(size: Int): Array<VodFromIdJson?> =
                arrayOfNulls(size)
        }
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. A change to one method must
     * be mirrored in the other, or every later field is misread. For duration, uploadDate and
     * userCreatedItem, a leading int of 0 means null and no value is read after it.
     */
    constructor(source: Parcel) : this(
        source.readString() as String?,
        source.readString() as String?,
        source.createStringArrayList() as List<String>,
        source.readString() as String?,
        if (source.readInt() == 0) null else source.readDouble(),
        source.readString() as String,
        source.readInt() != 0,
        source.readString() as String?,
        source.readString() as String?,
        source.readString() as String?,
        source.readString() as String,
        if (source.readInt() == 0) null else source.readLong(),
        if (source.readInt() == 0) null else source.readInt() != 0
    )

    /**
     * Only the first "[pid]" in the template is replaced with id: the template "a/[pid]/b" with id
     * "42" gives "a/42/b". The date is the current time, not uploadDate. A duration of 90.5
     * becomes a Duration of 90.5 seconds.
     */
    fun asVod(vodStreamUrl: String): Vod {
        return Vod(
            id = id,
            title = title,
            description = description,
            date = LocalDateTime.now(),
            duration = duration?.seconds,
            thumbnail = thumbnail,
            url = vodStreamUrl.replaceFirst("[pid]", this.id),
            isProtected = !openAccess
        )
    }

    override fun describeContents() = 0

    /**
     * openAccess is stored as a bare 1 or 0 with no null flag, because it cannot be null.
     * userCreatedItem is stored as a presence flag followed by 1 or 0.
     */
    override fun writeToParcel(dest: Parcel, args: Int) = with(dest) {
        writeString(authorFriendlyName)
        writeString(brandId)
        writeStringList(categories)
        writeString(description)
        duration?.let {
            dest.writeInt(1)
            dest.writeDouble(it)
        } ?: dest.writeInt(0)
        writeString(id)
        writeInt((if (openAccess) 1 else 0))
        writeString(programId)
        writeString(taxonomyType)
        writeString(thumbnail)
        writeString(title)
        uploadDate?.let {
            writeInt(1)
            dest.writeLong(it)
        } ?: writeInt(0)
        userCreatedItem?.let {
            writeInt(1)
            dest.writeInt((if (it) 1 else 0))
        } ?: writeInt(0)
    }
}
