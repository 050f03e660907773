/*
 * String constants for error types, covering analytics and application crashes.
 */
package com.torlelor.asset.quantum.constants

object ErrorType {
    const val ANALYTICS = "analytics"
    const val APPLICATION_CRASH = "applicationCrash"
}
