/*
 * Turns a compact payload, where field names, types and names are stored as numbers, into a
 * Requirements model of event types, event cases, rules and metadata. decode() first builds the
 * event types and stores them in the eventTypes field, then builds the event cases, which read
 * that field to inherit and merge property definitions, so that order must hold. Field numbers go
 * through decodeField, property and valid-value names through keyMapping (built from
 * encodedData.keys), and event type names through encodedData.decode.eventTypes. Any number with
 * no match throws RequirementsDecodeException with code AN2002, which aborts the whole decode.
 */
package com.torlelor.asset.quantum.core.utils

import com.torlelor.asset.quantum.constants.ErrorCodes
import com.torlelor.asset.quantum.constants.helix.EncodingType
import com.torlelor.asset.quantum.constants.helix.Field
import com.torlelor.asset.quantum.constants.helix.Field.EVENT_TYPE
import com.torlelor.asset.quantum.constants.helix.Field.PROPERTIES
import com.torlelor.asset.quantum.constants.helix.Field.REQUIRED
import com.torlelor.asset.quantum.constants.helix.Field.SOURCE
import com.torlelor.asset.quantum.constants.helix.Field.TRACKER_TYPE
import com.torlelor.asset.quantum.constants.helix.Field.TYPE
import com.torlelor.asset.quantum.constants.helix.Field.VALID
import com.torlelor.asset.quantum.constants.helix.HelixTypes
import com.torlelor.asset.quantum.constants.helix.Source
import com.torlelor.asset.quantum.constants.helix.Source.CLIENT
import com.torlelor.asset.quantum.constants.helix.Source.SDK
import com.torlelor.asset.quantum.core.exceptions.RequirementsDecodeException
import com.torlelor.asset.quantum.core.model.helix.EncodedReq
import com.torlelor.asset.quantum.core.model.helix.EventCase
import com.torlelor.asset.quantum.core.model.helix.EventType
import com.torlelor.asset.quantum.core.model.helix.Property
import com.torlelor.asset.quantum.core.model.helix.Requirements
import com.torlelor.asset.quantum.os.Logger

/**
 * Utility class to decode encoded requirements data into human-readable format.
 *
 * @param encodedData The encoded requirements data to be decoded.
 */
class RequirementsDecoder(private val encodedData: EncodedReq) {

    companion object {
        private const val TAG = "RequirementsDecoder"
    }

    /**
     * Stays empty until decode() assigns it. processProperties reads it for merging, so while
     * event types themselves are being decoded it is still empty (on a first call) and no merge
     * happens.
     */
    private var eventTypes: Map<String, EventType> = emptyMap()

    // Reverse lookup: encoded number -> original name
    private val keyMapping = mutableMapOf<Int, String>()
        .apply {
            // Each entry's second part, turned into an Int, becomes the key for its first part,
            // the name. If two names share a number, the one visited later replaces the earlier.
            encodedData.keys.forEach { (other, key) -> this[key.toInt()] = other }
        }.toMap()

    /**
     * Decodes all requirements data from the encoded format to a Requirements object.
     */
    fun decode(): Requirements {
        // Must run before decoding cases, because both decodeAllEventCases and processProperties
        // look up event types by name in this field.
        eventTypes = decodeAllEventTypes(encodedData.eventTypes)
        val eventCases = decodeAllEventCases(encodedData.eventCases, eventTypes)

        // Rules fall back to an empty list when extensions is absent; metadata is passed through
        // unchanged.
        return Requirements(
            eventTypes = eventTypes,
            eventCases = eventCases,
            rules = encodedData.extensions?.rules ?: emptyList(),
            metadata = encodedData.metadata
        )
    }

    /**
     * Decodes all event types from encoded data.
     */
    @Suppress("UNCHECKED_CAST")
    private fun decodeAllEventTypes(eventTypes: Map<String, Map<String, Any>>): Map<String, EventType> {
        val decodedEventTypes = mutableMapOf<String, EventType>()

        // Only the PROPERTIES field is used here, but every field key still goes through
        // decodeField. An unknown key number therefore throws even though its value would be
        // ignored.
        eventTypes.forEach { (eventTypeName, eventTypeData) ->
            var properties = emptyMap<String, Property>()

            eventTypeData.forEach { (fieldKey, value) ->

                when (decodeField(fieldKey.toInt())) {

                    PROPERTIES -> {
                        // Passing null as the event type means processProperties finds no
                        // inherited definition to merge.
                        properties = processProperties(
                            value as Map<String, Map<String, Any>>,
                            null
                        )
                    }

                    else -> Unit // Skip other fields for event types
                }
            }

            // A type with no PROPERTIES field gets an empty property map.
            decodedEventTypes[eventTypeName] = EventType(properties)
        }

        return decodedEventTypes
    }


    /**
     * Decodes all event cases from encoded data and consolidates properties with event type data.
     */
    @Suppress("UNCHECKED_CAST")
    private fun decodeAllEventCases(
        eventCases: Map<String, Map<String, Any>>,
        eventTypes: Map<String, EventType>
    ): Map<String, EventCase> {

        val decodedEventCases = mutableMapOf<String, EventCase>()

        // Fields are handled in the map's iteration order. If PROPERTIES is visited before
        // EVENT_TYPE, caseEventType is still null, so no inheritance or merge happens for that
        // case.
        eventCases.forEach { (eventCaseName, eventCaseData) ->

            var caseEventType: String? = null
            var caseProperties: MutableMap<String, Property> = mutableMapOf()

            eventCaseData.forEach { (fieldKey, value) ->

                when (decodeField(fieldKey.toInt())) {

                    // The value may arrive as a String, Double or Int, and getIntValue normalises
                    // the first two. decodeEventType either returns a name or throws, so on
                    // success this is never null.
                    EVENT_TYPE -> caseEventType = decodeValue(
                        EncodingType.EVENT_TYPE,
                        getIntValue(value) as Int
                    )

                    PROPERTIES -> {
                        caseProperties = processProperties(
                            value as Map<String, Map<String, Any>>,
                            caseEventType
                        ).toMutableMap()

                        // Properties defined only on the event type are copied in, and the case's
                        // own entries win. For example, if the type has a and b and the case has b
                        // and c, the result is a, b (the case's, already merged) and c.
                        eventTypes[caseEventType]?.let { eventType ->
                            eventType.properties.forEach { (propName, prop) ->
                                if (!caseProperties.containsKey(propName)) {
                                    caseProperties[propName] = prop
                                }
                            }
                        }
                    }

                    else -> Unit
                }
            }

            // A case with no EVENT_TYPE field is logged and then stops the whole decode with an
            // exception.
            caseEventType?.let {
                decodedEventCases[eventCaseName] = EventCase(
                    eventType = it,
                    properties = caseProperties
                )
            } ?: run {
                Logger.e(TAG, "could not find event type for [$eventCaseName]")
                throw RequirementsDecodeException(
                    ErrorCodes.AN2002,
                    "missingEventType",
                    "Could not find event type for $eventCaseName"
                )
            }
        }

        return decodedEventCases
    }


    /**
     * Processes properties from encoded data and returns decoded Property objects
     */
    @Suppress("UNCHECKED_CAST")
    private fun processProperties(
        properties: Map<String, Map<String, Any>>,
        eventType: String?
    ): Map<String, Property> {

        val propertyMap = mutableMapOf<String, Property>()

        properties.forEach { (propertyKey, propertyValues) ->

            val property = Property()
            // The numeric property key is resolved to its name through keyMapping. An unmapped
            // number throws.
            val propertyName = decodeOther(propertyKey.toInt())

            propertyValues.forEach { (fieldKey, fieldValue) ->

                when (decodeField(fieldKey.toInt())) {

                    // Only Double values are decoded, and any other type is silently skipped. For
                    // example, 2.0 gives HelixTypes.INT's value.
                    TYPE -> (fieldValue as? Double)?.let {
                        property.type = decodeValue(EncodingType.TYPE, it.toInt())
                    }

                    SOURCE -> (fieldValue as? Double)?.let {
                        property.source = decodeValue(EncodingType.SOURCE, it.toInt())
                    }

                    // Accepts either a bare number or a list whose first element is used. For
                    // example, [3.0] gives true, 2.0 gives false, and 1.0 leaves required as null.
                    REQUIRED -> {
                        val requiredValue =
                            (fieldValue as? List<*>)?.getOrNull(0) as? Double
                                ?: (fieldValue as? Double)

                        requiredValue?.let {
                            property.required = decodeRequired(it.toInt())
                        }
                    }

                    // Each list element is resolved to a name through keyMapping. A value that is
                    // not a list sets valid to null.
                    VALID -> property.valid =
                        (fieldValue as? List<*>)?.map { decodeOther((it as Number).toInt()) }

                    else -> Unit
                }

            }

            // If the given event type already defines a property with the same name, that
            // definition is handed to merge. This only finds anything once eventTypes has been
            // assigned, which happens during case decoding.
            eventTypes[eventType]?.properties?.get(propertyName)?.let {
                property.merge(it)
            }

            // A repeated name after decoding replaces the earlier entry.
            propertyMap[propertyName] = property
        }

        return propertyMap
    }


    /**
     * Extracts an integer value from various possible types.
     */
    private fun getIntValue(value: Any): Any {
        // Strings are parsed and doubles are truncated toward zero, so "12" gives 12 and 12.7
        // gives 12. A non-numeric string throws NumberFormatException.
        return when (value) {
            is String -> value.toInt()
            is Double -> value.toInt()
            else -> value
        }
    }


    /**
     * Decodes a field value based on its encoding type.
     *
     * @param encodingType The type of encoding used.
     * @param key The encoded key value.
     * @return The decoded value as a String, or null if the encoding type yields no value.
     */
    private fun decodeValue(encodingType: EncodingType, key: Int): String? {

        return when (encodingType) {

            // Yields "true" or "false", or null for the "unspecified" key 1.
            EncodingType.REQUIRED -> decodeRequired(key)?.toString()

            EncodingType.SOURCE -> decodeSource(key).value

            EncodingType.TYPE -> decodeType(key).value

            EncodingType.EVENT_TYPE -> decodeEventType(key)

            EncodingType.FIELD -> decodeField(key).value

            EncodingType.OTHER -> decodeOther(key)

            // Tracker types carry no decoded value, so callers get null.
            EncodingType.TRACKER_TYPE -> null

            else -> throw RequirementsDecodeException(
                code = ErrorCodes.AN2002,
                error = "invalidEncodingType",
                message = "Invalid EncodingType $encodingType",
            )
        }

    }


    /**
     * Decodes a field key to its corresponding Field enum value.
     */
    private fun decodeField(key: Int): Field {
        // The fixed numbering shared by every level of the payload (event types, cases and
        // properties).
        return when (key) {
            1 -> TRACKER_TYPE
            2 -> EVENT_TYPE
            3 -> PROPERTIES
            4 -> TYPE
            5 -> SOURCE
            6 -> REQUIRED
            7 -> VALID
            else -> throw RequirementsDecodeException(
                code = ErrorCodes.AN2002,
                error = "invalidKeyField",
                message = "Invalid field with key : $key"
            )
        }
    }

    /**
     * Decodes an event type key to its corresponding event type name.
     */
    private fun decodeEventType(key: Int): String =
        encodedData.decode.eventTypes[key.toString()] ?: throw RequirementsDecodeException(
            code = ErrorCodes.AN2002,
            error = "invalidKeyEventType",
            message = "Invalid EventType key : $key"
        )

    /**
     * Decodes a type key to its corresponding HelixTypes enum value.
     */
    private fun decodeType(key: Int) =
        when (key) {
            // Keys 1 to 14 map in this order, for example 9 to ARRAY_INT and 14 to
            // ARRAY_COMPONENT. Any other key throws.
            1 -> HelixTypes.STRING
            2 -> HelixTypes.INT
            3 -> HelixTypes.DOUBLE
            4 -> HelixTypes.LONG
            5 -> HelixTypes.DATETIME
            6 -> HelixTypes.BOOLEAN
            7 -> HelixTypes.MAP
            8 -> HelixTypes.ARRAY_STRING
            9 -> HelixTypes.ARRAY_INT
            10 -> HelixTypes.ARRAY_DOUBLE
            11 -> HelixTypes.ARRAY_LONG
            12 -> HelixTypes.ARRAY_DATETIME
            13 -> HelixTypes.ARRAY_MAP
            14 -> HelixTypes.ARRAY_COMPONENT
            else -> throw RequirementsDecodeException(
                code = ErrorCodes.AN2002,
                error = "invalidKeyType",
                message = "Invalid Type key : $key"
            )
        }

    /**
     * Decodes a source key to its corresponding Source enum value.
     */
    private fun decodeSource(key: Int): Source =
        when (key) {
            // Only 1 and 2 are valid source keys.
            1 -> CLIENT
            2 -> SDK
            else -> throw RequirementsDecodeException(
                code = ErrorCodes.AN2002,
                error = "invalidKeySource",
                message = "Invalid Source key : $key"
            )
        }


    /**
     * Decodes a required key to its corresponding boolean value.
     */
    private fun decodeRequired(key: Int): Boolean? =
        when (key) {
            // Three states: 1 means not specified and gives null, so Property.required stays null,
            // while 2 and 3 give false and true.
            1 -> null
            2 -> false
            3 -> true
            else -> throw RequirementsDecodeException(
                code = ErrorCodes.AN2002,
                error = "invalidKeyRequired",
                message = "Invalid Required key : $key"
            )
        }


    /**
     * Decodes a key to its corresponding string value from the keyMapping.
     */
    private fun decodeOther(key: Int) =
        keyMapping[key] ?: throw RequirementsDecodeException(
            code = ErrorCodes.AN2002,
            error = "invalidKeyOther",
            message = "decodeValue other invalid key : $key"
        )
}
