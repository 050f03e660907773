/*
 * Maps a DASH Period with its id, its optional start and duration strings, and the Event entries
 * found inside its CharterDAI EventStream child.
 */
package com.quaradex.camp.common.dai.model

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.ElementListUnion
import org.simpleframework.xml.Namespace
import org.simpleframework.xml.Order
import org.simpleframework.xml.Path
import org.simpleframework.xml.Root

/**
 * dash manifest period nodes
 * MPD.Period
 *
 */

@Root(strict = false, name = "Period")
@Order(attributes = ["id"])
class Period {

    @field:Attribute
    var id: String = ""

    /**
     * Start and duration keep the raw DASH text, such as PT1H2M3.5S, which dashTimeToMilliseconds
     * turns into 3723500 ms.
     */
    @field:Attribute(required = false)
    var start: String = ""

    @field:Attribute(required = false)
    var duration: String = ""

    @field:ElementListUnion(
        ElementList(
            entry = "Event",
            type = EventStream::class,
            inline = true
        )
    )
    @field:Namespace(prefix = "CharterDAI")
    @field:Path("EventStream")
    var eventStreams: List<EventStream> = ArrayList()
}
