/*
 * Holds the category names for events as compile-time string constants. Most values are one
 * lowercase word, but CONTENT_DISCOVERY uses the camelCase string contentDiscovery.
 */
package com.torlelor.asset.quantum.constants

/**
 * [Category] contains all standard event categories
 */
object Category {
    const val AD = "ad"
    const val API = "api"
    const val APPLICATION = "application"
    const val AUTHENTICATION = "authentication"
    const val CONTENT_DISCOVERY = "contentDiscovery"
    const val CUSTOM = "custom"
    const val ERROR = "error"
    const val FAILURE = "failure"
    const val LOGIN = "login"
    const val NAVIGATION = "navigation"
    const val PLAYBACK = "playback"
    const val SEARCH = "search"
    const val SELECT = "select"
    const val SESSION = "session"
}
