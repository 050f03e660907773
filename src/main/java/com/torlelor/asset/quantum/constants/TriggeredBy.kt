/*
 * Three trigger sources as plain string constants: user, application and analytics.
 */
package com.torlelor.asset.quantum.constants

object TriggeredBy {
    const val USER = "user"
    const val APPLICATION = "application"
    const val ANALYTICS = "analytics"
}
