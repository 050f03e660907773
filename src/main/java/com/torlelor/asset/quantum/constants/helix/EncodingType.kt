/*
 * Enumerates bare constants with no string values, from UNKNOWN through OTHER.
 */
package com.torlelor.asset.quantum.constants.helix

enum class EncodingType {
    UNKNOWN,
    TRACKER_TYPE,
    EVENT_TYPE,
    PROPERTIES,
    TYPE,
    SOURCE,
    REQUIRED,
    VALID,
    FIELD,
    OTHER,
}
