package com.torlelor.asset.quantum.core.utils

/**
 * Extension to set value in Map using '.' string based path
 * [path] Dot separated path ex `parent.child.key`
 * [value] Associated value
 */
fun Map<*, *>.setToPath(path: String, value: Any) {
    // The receiver is passed in as is, so only maps that MapUtils can write to will take the new
    // value.
    MapUtils.setValue(this, path, value)
}

/**
 * Extension to get value from Map using '.' string based path
 * [path] Dot separated path ex `parent.child.key`
 * Returns: Value associated with given path
 */
fun Map<*, *>.getFromPath(path: String): Any? {
    // Returns whatever MapUtils finds at the dotted path, which may be null.
    return MapUtils.getValue(this, path)
}
