/*
 * Process-wide mutable holder for the current ExoPlayer configuration, replaceable at any time.
 */
package com.quaradex.camp.common.config

import com.quaradex.camp.common.ExoPlayerConfiguration

object PlayerConfigurationData {
    var playerConfiguration = ExoPlayerConfiguration()
}
