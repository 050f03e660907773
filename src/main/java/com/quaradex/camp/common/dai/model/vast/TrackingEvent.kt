/*
 * Maps a TrackingEvent element: its event attribute names the stage and its text holds the URL.
 */
package com.quaradex.camp.common.dai.model.vast

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Root
import org.simpleframework.xml.Text

@Root(strict = false, name = "TrackingEvent")
class TrackingEvent {
    @field:Attribute
    var event: String = ""

    @field:Text
    var url: String = ""
}
