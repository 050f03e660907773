package com.quaradex.camp.common

/**
 * The default player configuration.
 */
data class DefaultPlayerConfiguration(val id: Int = 0) : PlayerConfiguration()
