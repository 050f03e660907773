/*
 * Maps field names to camel-case string keys; each constant has a same-named counterpart in
 * EncodingType.
 */
package com.torlelor.asset.quantum.constants.helix

enum class Field(val value: String) {
    TRACKER_TYPE("trackerType"),
    EVENT_TYPE("eventType"),
    PROPERTIES("properties"),
    TYPE("type"),
    SOURCE("source"),
    REQUIRED("required"),
    VALID("valid"),
}
