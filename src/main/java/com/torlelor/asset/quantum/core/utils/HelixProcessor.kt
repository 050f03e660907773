package com.torlelor.asset.quantum.core.utils

import com.torlelor.asset.quantum.core.model.helix.EventCase
import com.torlelor.asset.quantum.extensions.BlockException
import com.torlelor.asset.quantum.os.Logger

/**
 * Applies the requirements to an event's data: the values an event case fixes, and the rules of
 * the requirements' extensions. A rule reads `BLOCK <eventType or *> [<key>=<value>]`: the events
 * it matches are not sent.
 */
class HelixProcessor {
    /**
     * Replaced whole by each parseExtensions call; empty until then, so nothing is blocked.
     */
    private var rules: List<Rule> = emptyList()

    private data class Rule(val action: String, val eventType: String, val key: String?, val value: String?)

    /**
     * Adds each property the event case pins (a value, or a single valid value) when the data
     * lacks it.
     */
    internal fun addValidData(eventCase: EventCase, params: MutableMap<String, Any?>) {
        eventCase.properties.forEach { (name, property) ->
            val pinned = property.value ?: property.valid?.singleOrNull()
            // Only null or absent keys are filled; a value the caller set stays.
            if (pinned != null && params[name] == null) {
                params[name] = pinned
            }
        }
    }

    @Throws(BlockException::class)
    internal fun runRules(eventCase: EventCase, params: MutableMap<String, Any?>) {
        rules.forEach { rule ->
            if ((rule.eventType == "*" || rule.eventType == eventCase.eventType) &&
                (rule.key == null || params[rule.key]?.toString() == rule.value)
            ) {
                // Actions other than BLOCK match but do nothing. The first matching BLOCK stops
                // the rest.
                if (rule.action == "BLOCK") throw BlockException("${eventCase.eventType} blocked by $rule")
            }
        }
    }

    fun parseExtensions(extensions: List<String>) {
        rules = extensions.mapNotNull { text ->
            val parts = text.trim().split(Regex("\\s+"))
            if (parts.size < 2) {
                Logger.w(TAG, "ignoring rule $text")
                return@mapNotNull null
            }
            // Without "=" the value is null, so the rule matches events where that key is null or
            // absent.
            val condition = parts.getOrNull(2)?.split("=", limit = 2)
            Rule(parts[0].uppercase(), parts[1], condition?.getOrNull(0), condition?.getOrNull(1))
        }
    }

    companion object {
        private const val TAG = "HelixProcessor"
    }
}
