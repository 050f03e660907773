/*
 * Holds one error entry with eight non-null fields, and @JsonClass asks Moshi to pair it with a
 * JsonAdapter.
 */
package com.velbelix.sportsnet.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ConcurrencyErrorJson(
    val type: String,
    val message: String,
    val policyName: String,
    val conflicts: Any,
    val ruleName: String,
    val threshold: Int,
    val attribute: String,
    val scope: List<Any>
)
