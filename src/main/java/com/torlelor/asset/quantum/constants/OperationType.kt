/*
 * Lists operation type names as plain string constants with no behaviour attached.
 */
package com.torlelor.asset.quantum.constants

object OperationType {
    const val PROMO_CHANGE = "promoChange"
    const val SEARCH_STARTED = "searchStarted"
    const val SEARCH_ENTERED = "searchEntered"
    const val NAVIGATION_CLICK = "navigationClick"
    const val TO_CLIENT = "toClient"
    const val VERIFIER_AUTH = "verifierAuth"
    const val REFRESH_AUTH = "refreshAuth"
    const val AUTO_ACCESS = "autoAccess"
    const val MANUAL_AUTH = "manualAuth"
    const val PLAY_BUTTON_CLICKED = "playButtonClicked"
    const val CONNECTION_TYPE_CHANGED = "connectionTypeChange"
    const val FOREGROUNDED = "foregrounded"
    const val BACKGROUNDED = "backgrounded"
    /**
     * This holds the same string as Events.SEARCH_CLOSED, so the bare value cannot tell which of
     * the two objects supplied it.
     */
    const val SEARCH_CLOSED = "searchClosed"
    const val TOKEN_EXCHANGE = "tokenExchange"
    const val RESUME_AUTH = "resumeAuth"
}
