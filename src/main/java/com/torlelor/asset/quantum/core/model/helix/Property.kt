package com.torlelor.asset.quantum.core.model.helix

/**
 * Every field is nullable so that null means "not set"; merge relies on that to tell unset fields
 * from set ones.
 */
data class Property(
    var type: String? = null,
    var required: Boolean? = null,
    var requiredForTracker: Map<String, Boolean>? = null,
    var valid: List<Any>? = null,
    var value: Any? = null,
    var source: String? = null
) {

    companion object {
        /**
         * @param type
         * @return the property (value type) required for validation
         */
        fun type(type: String): Property? {
            return Property(type = type, source = "client")
        }

        /**
         * @param required
         * @return the property required flag for validation
         */
        fun required(required: Boolean?): Property? {
            return Property(required = required, source = "client")
        }
    }

    /**
     * Overlay the given @property to this. Do nothing if the field value is set.
     *
     * @param property
     */
    fun merge(property: Property) {
        // Only null fields take the other property's value, so a non-null value here, even false
        // or empty, always wins over the overlay.
        type = type ?: property.type
        required = required ?: property.required
        requiredForTracker = requiredForTracker ?: property.requiredForTracker
        valid = valid ?: property.valid
        value = value ?: property.value
        source = source ?: property.source
    }

}
