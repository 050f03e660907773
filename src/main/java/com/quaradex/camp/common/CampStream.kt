/*
 * Serializable stream request holding the URL, an optional start time and a session ID.
 */
package com.quaradex.camp.common

import java.io.Serializable

data class CampStream(
        val url: String, // String to play
        val startTimeMs: Long? = null,
        val playerSessionId: String?
) : Serializable
