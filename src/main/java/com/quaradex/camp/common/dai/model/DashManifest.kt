/*
 * Maps the root MPD element to its Period children; other MPD content is skipped because the root
 * is not strict.
 */
package com.quaradex.camp.common.dai.model

import org.simpleframework.xml.ElementList
import org.simpleframework.xml.ElementListUnion
import org.simpleframework.xml.Root

/**
 * dash manifest all nodes
 * MPD
 *
 */

@Root(strict = false, name = "MPD")
class DashManifest {

    /**
     * Inline, so Periods sit straight under MPD.
     */
    @field:ElementListUnion(
        ElementList(
            entry = "Period",
            type = Period::class,
            inline = true
        )
    )
    var periods: List<Period> = ArrayList()
}
