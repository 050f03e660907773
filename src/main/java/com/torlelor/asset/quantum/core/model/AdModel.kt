/*
 * Holds ad break and ad start timestamps, and reset puts both back to 0.
 */
package com.torlelor.asset.quantum.core.model

class AdModel {
    var adBreakStartTime = 0L
    var adStartTime = 0L

    fun reset() {
        this.adBreakStartTime = 0L
        this.adStartTime = 0L
    }
}
