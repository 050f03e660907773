/*
 * Maps a VAST Ad element that may carry either an InLine or a Wrapper body. Fields read from
 * InLine paths keep their empty defaults when the ad is a Wrapper. Error and Impression URLs are
 * collected as plain strings, one per element. Creative entries from the two bodies go into
 * separate lists, which details joins, inline first and then wrapper. For an ad with two inline
 * creatives and no wrapped ones, details holds those two.
 */
package com.quaradex.camp.common.dai.model.vast

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.ElementListUnion
import org.simpleframework.xml.Path
import org.simpleframework.xml.Root

/**
 * Represents a VAST InLine ad tag <Ad></Ad>
 */
@Root(strict = false, name = "Ad")
class Ad {

    @field:Attribute(required = false)
    var id: String = ""

    /**
     * Left empty when the ad has no InLine body.
     */
    @field:Element(name = "AdTitle", required = false)
    @field:Path("InLine")
    var title: String = ""

    // ---- InLine ----

    @field:ElementListUnion(ElementList(type = String::class, inline = true, required = false, entry = "Error"))
    @field:Path("InLine")
    var errorUrl: List<String> = ArrayList()

    /**
     * Could be <Impression> or <Impression><![CDATA[]]></Impression>
     */
    @field:ElementListUnion(ElementList(type = String::class, inline = true, required = false, entry = "Impression"))
    @field:Path("InLine")
    var impressionUrl: List<String> = ArrayList()

    // ---- InLine Details ----
    @field:ElementListUnion(ElementList(type = AdDetail::class, inline = true, required = false, entry = "Creative"))
    @field:Path("InLine/Creatives")
    var inlineDetails: List<AdDetail> = ArrayList()

    // ---- Wrapper ----
    @field:ElementListUnion(ElementList(type = AdDetail::class, inline = true, required = false, entry = "Creative"))
    @field:Path("Wrapper/Creatives")
    var wrapperDetails: List<AdDetail> = ArrayList()

    // ---- Combined ----
    val details: List<AdDetail> get() = inlineDetails.plus(wrapperDetails)

}
