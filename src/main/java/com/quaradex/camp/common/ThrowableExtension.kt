package com.quaradex.camp.common

import java.io.PrintWriter
import java.io.StringWriter

/**
 * Helper method to check if another class is contained in the causal chain of the throwable.
 */
fun <T> Throwable.isCausedBy(clazz: Class<T>): Boolean {
    // Checks this throwable itself before its causes; subclasses of clazz count as a match.
    var current: Throwable? = this

    while (current != null) {
        if (clazz.isAssignableFrom(current.javaClass)) {
            return true
        }
        // A cause chain that loops back on itself would never reach null.
        current = current.cause
    }

    return false
}

/**
 * Returns a string-representation of the throwable including its cause for more details
 */
fun Throwable.getStackTraceAsString(): String {
    val writer = StringWriter()
    PrintWriter(writer).use { stackTraceGenerator ->
        var current: Throwable? = this
        while (current != null) {
            // printStackTrace already prints "Caused by" sections, so every cause's trace shows up
            // again in each later pass.
            current.printStackTrace(stackTraceGenerator)
            current = current.cause
        }
    }

    // use closes the PrintWriter first, flushing it into writer.
    return writer.toString()
}
