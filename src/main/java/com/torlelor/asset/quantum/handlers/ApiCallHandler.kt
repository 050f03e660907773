/*
 * Handles an application API call event. It fills in a default trigger and category and copies
 * config-related values from the event data into the visit's settings map. After the state change,
 * it clears content, playback and ad from the handler's state.
 */
package com.torlelor.asset.quantum.handlers

import com.torlelor.asset.quantum.constants.EventOptions
import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit

class ApiCallHandler(data: Map<String, Any?>, options: Map<EventOptions, Any?>?)
    : EventHandler("apiCall", data, options) {

    companion object {
        private const val APPLIED_CONFIGS_KEY = "appliedConfigs"
        private const val REINIT_VERSION_KEY = "reinitVersion"
        private const val PRIVATE_APPLIED_CONFIGS_KEY = "privateAppliedConfigs"
    }

    override fun handleState(visit: Visit, state: State) {
        val message = message

        if (message.triggeredBy == null) {
            message.triggeredBy = "application"
        }

        if (message.category == null) {
            message.category = "api"
        }

        // The settings map is created only when at least one of the three keys is present, even if
        // that key's value is null.
        if (data.containsKey(APPLIED_CONFIGS_KEY) || data.containsKey(REINIT_VERSION_KEY)
                || data.containsKey(PRIVATE_APPLIED_CONFIGS_KEY)) {
            if (visit.settings == null) {
                visit.settings = LinkedHashMap()
            }
            // Each value must be a String or null. A null value leaves any existing entry as it
            // is, and a present value overwrites it.
            visit.settings?.also {
                (data[APPLIED_CONFIGS_KEY] as String?)?.also { c -> it[APPLIED_CONFIGS_KEY] = c }
                (data[REINIT_VERSION_KEY] as String?)?.also { c -> it[REINIT_VERSION_KEY] = c }
                (data[PRIVATE_APPLIED_CONFIGS_KEY] as String?)?.also { c -> it[PRIVATE_APPLIED_CONFIGS_KEY] = c }
            }
        }
    }

    override fun afterStateChange() {
        super.afterStateChange()

        // Runs after super, so these fields are cleared only once the change has been handled.
        state.apply {
            content = null
            playback = null
            ad = null
        }
    }
}
