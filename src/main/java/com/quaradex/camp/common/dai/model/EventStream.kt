/*
 * Maps one Event element of a DASH event stream: its id and presentation time attributes, and a
 * CharterDAI Payload child that is bound to a field according to the element that wraps it.
 */
package com.quaradex.camp.common.dai.model

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Element
import org.simpleframework.xml.Namespace
import org.simpleframework.xml.Path
import org.simpleframework.xml.Root

/**
 * dash manifest event nodes
 * MPD.Period.EventStream.Event
 *
 */

@Root(strict = false, name = "Event")
class EventStream {

    @field:Attribute(required = false)
    var id: Long = 0

    @field:Attribute(required = false)
    var presentationTime: Long = 0

    /**
     * PlacementStart holds the Base64 ad that CharterAd decodes; the two opportunity fields only
     * mark boundaries and carry no data.
     */
    @field:Element(name = "Payload")
    @field:Path("PlacementStart")
    @field:Namespace(prefix = "CharterDAI")
    var advertisement: CharterAd? = null

    @field:Element(name = "Payload")
    @field:Path("OpportunityStart")
    @field:Namespace(prefix = "CharterDAI")
    var opportunityStart: CharterAdvertisingEvent? = null

    @field:Element(name = "Payload")
    @field:Path("OpportunityEnd")
    @field:Namespace(prefix = "CharterDAI")
    var opportunityEnd: CharterAdvertisingEvent? = null

}
