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

/**
 * Reads and writes nested maps by dot separated paths ex `parent.child.key`.
 */
object MapUtils {
    /**
     * Creates the missing intermediate maps; only mutable maps take the value.
     */
    @Suppress("UNCHECKED_CAST")
    fun setValue(map: Map<*, *>, path: String, value: Any?) {
        val keys = path.split(".")
        var current = map as? MutableMap<String, Any?> ?: return
        for (key in keys.dropLast(1)) {
            current = current[key] as? MutableMap<String, Any?>
                ?: java.util.TreeMap<String, Any?>().also { current[key] = it }
        }
        current[keys.last()] = value
    }

    fun getValue(map: Map<*, *>, path: String): Any? {
        var current: Any? = map
        for (key in path.split(".")) {
            current = (current as? Map<*, *>)?.get(key) ?: return null
        }
        return current
    }

    @Suppress("UNCHECKED_CAST")
    fun delete(map: Map<*, *>, path: String) {
        val keys = path.split(".")
        val parent = if (keys.size == 1) map else getValue(map, keys.dropLast(1).joinToString("."))
        (parent as? MutableMap<String, Any?>)?.remove(keys.last())
    }
}

/**
 * Converts a list value of the event data (plain values, maps or the model's own objects) into a
 * list of T.
 */
inline fun <reified T> Any.asListOf(): List<T>? {
    if (this !is Iterable<*> && this !is Array<*>) return null
    val gson = com.google.gson.Gson()
    return gson.fromJson<List<T>>(
        gson.toJsonTree(this),
        com.google.gson.reflect.TypeToken.getParameterized(List::class.java, T::class.java).type
    )
}

/**
 * Sets the field at a persistence-rule path such as `state.playback.heartBeat` or
 * `visit.account.oauthToken` (the names are the JSON names) to value; a missing parent ends it.
 */
fun setValueForPath(path: String, value: Any?, state: com.torlelor.asset.quantum.core.model.State, visit: com.torlelor.asset.quantum.core.model.Visit) {
    val keys = path.split(".")
    var target: Any = when (keys.first()) {
        "state" -> state
        "visit" -> visit
        else -> throw IllegalArgumentException("Invalid path $path")
    }
    for ((index, key) in keys.withIndex().drop(1)) {
        val field = findField(target.javaClass, key) ?: throw IllegalArgumentException("Invalid path $path")
        field.isAccessible = true
        if (index == keys.lastIndex) {
            field.set(target, value)
        } else {
            target = field.get(target) ?: return
        }
    }
}

private fun findField(type: Class<*>, name: String): java.lang.reflect.Field? {
    var cls: Class<*>? = type
    while (cls != null) {
        cls.declaredFields.firstOrNull {
            it.name == name || it.getAnnotation(com.google.gson.annotations.SerializedName::class.java)?.value == name
        }?.let { return it }
        cls = cls.superclass
    }
    return null
}
