/*
 * Holds an exception view's title, optional description and button labels.
 */
package com.velbelix.sportsnet.other

data class ExceptionViewData(
    val title: String,
    val description: String?,
    val positiveButton: String?,
    val neutralButton: String?,
)
