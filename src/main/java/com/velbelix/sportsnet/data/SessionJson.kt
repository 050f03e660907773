/*
 * Holds stream session details read from JSON, with some keys renamed by @Json, and lets them be
 * passed in a Parcel. writeToParcel and Creator.createFromParcel must handle the fields in the
 * same order: streamUrl, jwtToken, isDai, isDrm, drmContentId.
 */
package com.velbelix.sportsnet.data

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SessionJson(@Json(name = "stream_url") val streamUrl:String,
                       val jwtToken:String,
                       @Json(name = "dai") val isDai:Boolean,
                       @Json(name = "drm") val isDrm:Boolean,
                       val drmContentId:String) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel:Parcel, flags:Int) {
        parcel.writeString(this.streamUrl)
        parcel.writeString(this.jwtToken)
        // Booleans are stored as ints 1 or 0, and reading treats any non-zero int as true.
        parcel.writeInt(if (this.isDai) 1 else 0)
        parcel.writeInt(if (this.isDrm) 1 else 0)
        parcel.writeString(this.drmContentId)
    }

    class Creator : Parcelable.Creator<SessionJson> {
        override fun createFromParcel(parcel: Parcel): SessionJson {
            // Arguments are read in write order; the !! turns a null string in the parcel into a
            // NullPointerException, since all three String properties are non-null.
            return SessionJson( parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readString()!!)
        }
        override fun newArray(i: Int): Array<SessionJson?> {
            return arrayOfNulls(i)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SessionJson> = Creator()

    }
}
