/*
 * String identifiers for event cases: the shared ALL_ ones, an Android error case and several
 * startSession variants that add a prefix to startSession.
 */
package com.torlelor.asset.quantum.constants

object EventCaseId {
    /**
     * Has the same string as ErrorType.APPLICATION_CRASH.
     */
    const val ALL_APPLICATION_CRASH = "applicationCrash"

    /**
     * Has the same string as Category.ERROR.
     */
    const val ALL_GENERIC_ERROR = "error"

    const val ALL_PLAYBACK_HEARTBEAT = "playbackHeartbeat"

    // Android
    const val ANDROID_ERROR_NON_FATAL_PLAYER_ERROR = "OneApp_error_nonFatalPlayerError"

    const val ALL_START_SESSION = "startSession"

    const val ANDROID_START_SESSION = "Android_startSession"

    const val TECH_MOBILE_START_SESSION = "TechMobile_startSession"

    const val SPECTRUM_LOCAL_ANDROID_START_SESSION = "SpectrumLocal_Android_startSession"

    const val REGIONAL_SPORTS_NETWORK_START_SESSION = "RegionalSportsNetwork_android_startSession"
}
