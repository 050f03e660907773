/*
 * Maps each value type name to its string form, covering scalars and bracketed arrays.
 */
package com.torlelor.asset.quantum.constants.helix

enum class HelixTypes(val value: String) {
    STRING("string"),
    INT("int"),
    DOUBLE("double"),
    LONG("long"),
    DATETIME("datetime"),
    BOOLEAN("boolean"),
    MAP("map"),
    /**
     * Array forms wrap the element type in square brackets, e.g. ARRAY_INT is "[int]".
     */
    ARRAY_STRING("[string]"),
    ARRAY_INT("[int]"),
    ARRAY_DOUBLE("[double]"),
    ARRAY_LONG("[long]"),
    ARRAY_DATETIME("[datetime]"),
    ARRAY_MAP("[map]"),
    ARRAY_COMPONENT("[component]"),
    COMPONENT("component")
}
