/*
 * Holds the playback details of one content stream and builds them either from JSON through Gson,
 * using the keys in the SerializedName annotations, or from a flat map whose keys differ for most
 * fields. The map path is a secondary constructor that casts each value into place by argument
 * position. The companion check says whether a map carries any key that constructor reads. Every
 * field is a nullable var that defaults to null, so absent data stays null rather than failing.
 */
package com.torlelor.asset.quantum.core.model.state.content

import com.torlelor.asset.quantum.core.model.BaseModel
import com.torlelor.asset.quantum.core.utils.asListOf
import com.google.gson.annotations.SerializedName

/**
 * The JSON keys match the property names except for cDvrType, which is read from and written to
 * "cdvrType". Because every parameter has a default, a no-argument constructor also exists, which
 * leaves every field null.
 */
data class Stream(
    @SerializedName("contentUri")
    var contentUri: String? = null,
    @SerializedName("playbackType")
    var playbackType: String? = null,
    @SerializedName("streamingFormat")
    var streamingFormat: String? = null,
    @SerializedName("drmType")
    var drmType: String? = null,
    @SerializedName("scrubbingCapability")
    var scrubbingCapability: String? = null,
    @SerializedName("closedCaptioningCapable")
    var closedCaptioningCapable: Boolean? = null,
    @SerializedName("sapCapable")
    var sapCapable: Boolean? = null,
    @SerializedName("bookmarkPositionSec")
    var bookmarkPositionSec: Int? = null,
    @SerializedName("entitled")
    var entitled: Boolean? = null,
    @SerializedName("parentallyBlocked")
    var parentallyBlocked: Boolean? = null,
    @SerializedName("playbackId")
    var playbackId: String? = null,
    @SerializedName("price")
    var price: String? = null,
    @SerializedName("purchaseType")
    var purchaseType: String? = null,
    @SerializedName("startTimestamp")
    var startTimestamp: Long? = null,
    @SerializedName("endTimestamp")
    var endTimestamp: Long? = null,
    @SerializedName("programmerFavorited")
    var programmerFavorited: Boolean? = null,
    @SerializedName("programmerCallSign")
    var programmerCallSign: String? = null,
    @SerializedName("recordingStartTimestamp")
    var recordingStartTimestamp: Long? = null,
    @SerializedName("recordingStopTimestamp")
    var recordingStopTimestamp: Long? = null,
    @SerializedName("startOverCapable")
    var startOverCapable: Boolean? = null,
    @SerializedName("streamableLocations")
    var streamableLocations: List<String>? = null,
    @SerializedName("nielsenMetrics")
    var nielsenMetrics: List<String>? = null,
    @SerializedName("id3Tags")
    var id3Tags: Boolean? = null,
    @SerializedName("sourceMarket")
    var sourceMarket: String? = null,
    @SerializedName("secondaryPlaybackId")
    var secondaryPlaybackId: String? = null,
    @SerializedName("cdvrType")
    var cDvrType: String? = null,
) : BaseModel() {

    // Arguments are positional, so their order must match the primary constructor's order;
    // swapping two entries of the same type would quietly put each value in the other's field. A
    // missing key and a null value both give null, but a value of another type throws
    // ClassCastException. For example, {"ctntStrmCtntUri": "a", "ctntStrmBkmrkPosSec": 30} gives
    // contentUri "a", bookmarkPositionSec 30 and null elsewhere, while a bookmark stored as 30L
    // fails the Int? cast. The ?. on the two list entries skips asListOf when the value is null.
    constructor(data: Map<String, Any?>) : this(
        data["ctntStrmCtntUri"] as String?,
        data["ctntStrmPlbkType"] as String?,
        data["ctntStrmingFormat"] as String?,
        data["ctntStrmDrmType"] as String?,
        data["ctntStrmScrubbingCapability"] as String?,
        data["ctntStrmCCCapable"] as Boolean?,
        data["ctntStrmSapCapable"] as Boolean?,
        data["ctntStrmBkmrkPosSec"] as Int?,
        data["ctntStrmEntitled"] as Boolean?,
        data["ctntStrmParntllyBlocked"] as Boolean?,
        data["ctntStrmPlbkId"] as String?,
        data["ctntStrmPrice"] as String?,
        data["ctntStrmPurchaseType"] as String?,
        data["ctntStrmStartTs"] as Long?,
        data["ctntStrmEndTs"] as Long?,
        data["ctntStrmPgmrFavorited"] as Boolean?,
        data["ctntStrmPgmrCallSign"] as String?,
        data["ctntStrmRecStartTs"] as Long?,
        data["ctntStrmRecStopTs"] as Long?,
        data["startOverCapable"] as Boolean?,
        data["streamableLocations"]?.asListOf(),
        data["nielsenMetrics"]?.asListOf(),
        data["id3Tags"] as Boolean?,
        data["sourceMarket"] as String?,
        data["secondaryPlaybackId"] as String?,
        data["cdvrType"] as String?,
    )

    companion object {
        // Checks exactly the 26 keys the map constructor reads, so a false result means that
        // constructor would return a Stream with every field null.
        fun shouldPopulate(data: Map<String, Any?>): Boolean {
            // containsKey is true for a key mapped to null, so {"id3Tags": null} returns true even
            // though the resulting Stream would still be all null. Any single hit is enough; the
            // || chain stops at the first key found.
            return data.containsKey("ctntStrmCtntUri") || data.containsKey("ctntStrmPlbkType")
                    || data.containsKey("ctntStrmingFormat") || data.containsKey("ctntStrmDrmType")
                    || data.containsKey("ctntStrmScrubbingCapability") || data.containsKey("ctntStrmCCCapable")
                    || data.containsKey("ctntStrmSapCapable") || data.containsKey("ctntStrmBkmrkPosSec")
                    || data.containsKey("ctntStrmEntitled") || data.containsKey("ctntStrmParntllyBlocked")
                    || data.containsKey("ctntStrmPlbkId") || data.containsKey("ctntStrmPrice")
                    || data.containsKey("ctntStrmPurchaseType") || data.containsKey("ctntStrmStartTs")
                    || data.containsKey("ctntStrmEndTs") || data.containsKey("ctntStrmPgmrFavorited")
                    || data.containsKey("ctntStrmPgmrCallSign") || data.containsKey("ctntStrmRecStartTs")
                    || data.containsKey("ctntStrmRecStopTs") || data.containsKey("startOverCapable")
                    || data.containsKey("streamableLocations") || data.containsKey("nielsenMetrics")
                    || data.containsKey("id3Tags") || data.containsKey("sourceMarket")
                    || data.containsKey("secondaryPlaybackId") || data.containsKey("cdvrType")
        }
    }
}
