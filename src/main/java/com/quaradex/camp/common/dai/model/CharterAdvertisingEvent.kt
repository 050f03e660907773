package com.quaradex.camp.common.dai.model

import org.simpleframework.xml.Root

/**
 * Marker tag for the start and end of an advertising opportunity.
 */
@Root(strict = false)
class CharterAdvertisingEvent
