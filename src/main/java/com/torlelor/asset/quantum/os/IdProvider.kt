/*
 * Generates identifiers for sessions and visits as plain strings.
 */
package com.torlelor.asset.quantum.os

interface IdProvider {

    fun generateSessionId(): String
    fun generateVisitId(): String
}
