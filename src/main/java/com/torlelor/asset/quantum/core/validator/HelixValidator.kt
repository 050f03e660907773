/*
 * validate looks up the event case by id and walks its properties, collecting one message for each
 * failed check. The list is logged as warnings and also returned; hasType maps the requirement
 * type names onto runtime types. An unknown event case id gives a single failure and logs nothing.
 */
package com.torlelor.asset.quantum.core.validator

import com.torlelor.asset.quantum.constants.helix.HelixTypes
import com.torlelor.asset.quantum.core.model.helix.Requirements
import com.torlelor.asset.quantum.os.Logger

/**
 * Checks an event's data against its event case in the requirements: required properties, value
 * types and valid values. Used in DEV; it logs what fails and returns the failures.
 */
class HelixValidator(private val requirements: Requirements) {

    fun validate(eventCaseId: String, params: MutableMap<String, Any?>): List<String> {
        val eventCase = requirements.eventCases[eventCaseId] ?: return listOf("unknown event case $eventCaseId")
        val failures = mutableListOf<String>()
        eventCase.properties.forEach { (name, property) ->
            val value = params[name]
            if (value == null) {
                // A missing value fails only when it is required and its source is not "sdk";
                // missing values skip the type and valid-value checks.
                if (property.required == true && property.source != "sdk") failures.add("$name is required")
                return@forEach
            }
            if (!hasType(value, property.type)) failures.add("$name is not ${property.type}")
            val valid = property.valid
            // Values are compared by toString, so a valid value 1 accepts both 1 and "1"; a null
            // or empty valid list accepts anything.
            if (!valid.isNullOrEmpty() && value.toString() !in valid.map { it.toString() }) {
                failures.add("$name=$value is not one of $valid")
            }
        }
        failures.forEach { Logger.w(TAG, "[$eventCaseId] $it") }
        return failures
    }

    /**
     * Strings and datetimes also accept numbers, a null type accepts anything, and any type name
     * not listed here requires a Collection or an Array.
     */
    private fun hasType(value: Any, type: String?): Boolean = when (type) {
        HelixTypes.STRING.value, HelixTypes.DATETIME.value -> value is String || value is Number
        HelixTypes.INT.value, HelixTypes.LONG.value, HelixTypes.DOUBLE.value -> value is Number
        HelixTypes.BOOLEAN.value -> value is Boolean
        HelixTypes.MAP.value -> value is Map<*, *>
        null -> true
        else -> value is Collection<*> || value is Array<*>
    }

    companion object {
        private const val TAG = "HelixValidator"
    }
}
