package com.velbelix.lib.common

/**
 * A dotted version name such as "4.0.16", ordered part by part as numbers; missing parts count as
 * 0, so "4.1" equals "4.1.0", and a part that is not a number counts as 0.
 */
class Version(val name: String) : Comparable<Version> {

    /**
     * For example, "4.0.16-beta" gives [4, 0, 0], as "16-beta" is not a number.
     */
    private val parts: List<Int> = name.trim().split(".").map { it.trim().toIntOrNull() ?: 0 }

    override fun compareTo(other: Version): Int {
        for (i in 0 until maxOf(parts.size, other.parts.size)) {
            val diff = parts.getOrElse(i) { 0 }.compareTo(other.parts.getOrElse(i) { 0 })
            if (diff != 0) return diff
        }
        return 0
    }

    override fun equals(other: Any?): Boolean = other is Version && compareTo(other) == 0

    /**
     * Trailing zeros are dropped, so equal versions such as "4.1" and "4.1.0" hash alike.
     */
    override fun hashCode(): Int = parts.dropLastWhile { it == 0 }.hashCode()

    override fun toString(): String = name
}
