/*
 * Checks a player error's exception against MediaDrmStateException through isCausedBy.
 */
package com.quaradex.camp.common

import android.media.MediaDrm

fun Event.EventPlayerError.isMediaDrmStateException(): Boolean {
    return exception.isCausedBy(MediaDrm.MediaDrmStateException::class.java)
}
