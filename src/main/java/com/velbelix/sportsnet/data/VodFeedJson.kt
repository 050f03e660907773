/*
 * Holds a titled list of VodJson items, where the list comes from the JSON key "items". It parcels
 * the title, then the item count, then each item in order.
 */
package com.velbelix.sportsnet.data

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class VodFeedJson(val title: String, @Json(name = "items") val vodList: List<VodJson>) : Parcelable {

    override fun describeContents(): Int = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeInt(vodList.size)
        // Each item is written with flags 0, whatever flags were passed in.
        vodList.forEach { it.writeToParcel(dest, 0) }
    }

    companion object CREATOR : Parcelable.Creator<VodFeedJson> {
        override fun createFromParcel(source: Parcel): VodFeedJson = VodFeedJson(
            source.readString()!!,
            source.readInt().let { count ->
                ArrayList<VodJson>(count).apply {
                    repeat(count) {
                        add(VodJson.CREATOR.createFromParcel(source))
                    }
                }
            }
        )

        override fun newArray(size: Int): Array<out VodFeedJson?> {
            return arrayOfNulls(size)
        }
    }
}
