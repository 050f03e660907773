/*
 * Maps a VAST Creative element, reading its Linear duration and tracking events through Path
 * lookups so that no separate Linear class is needed.
 */
package com.quaradex.camp.common.dai.model.vast

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.ElementListUnion
import org.simpleframework.xml.Path
import org.simpleframework.xml.Root

/**
 * Represents a VAST InLine detail <Creative><Linear>...</Linear></Creative>
 */
@Root(strict = false, name = "Creative")
class AdDetail {

    @field:Attribute(name = "id", required = false)
    var id: String = ""

    /**
     * Raw Duration text; no parsing happens in this class.
     */
    @field:Element(name = "Duration", required = false)
    @field:Path("Linear")
    var duration: String = ""

    /**
     * Unlike the lists in Ad, required is not set to false here.
     */
    @field:ElementListUnion(ElementList(entry = "Tracking", inline = true, type = TrackingEvent::class))
    @field:Path("Linear/TrackingEvents")
    var linearTrackingEvents: List<TrackingEvent> = ArrayList()

}
