package com.velbelix.sportsnet.data

import com.squareup.moshi.JsonClass

/**
 * This class represents the json object we parse when we receive a concurrency error.
 */
@JsonClass(generateAdapter = true)
data class ConcurrencyErrorContainerJson(val associatedAdvice: List<ConcurrencyErrorJson>, val obligations: List<Any>)
