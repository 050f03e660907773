/*
 * A do-nothing observer that keeps stream state observed while ignoring each value.
 */
package com.velbelix.sportsnet

import androidx.lifecycle.Observer
import com.velbelix.sportsnet.data.StreamState

internal object StreamStateObserver : Observer<StreamState> {
    override fun onChanged(state: StreamState) {
        // no-op
    }
}
