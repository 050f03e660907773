/*
 * Sealed parent type for player configurations such as ExoPlayerConfiguration.
 */
package com.quaradex.camp.common

sealed class PlayerConfiguration
