/*
 * Immutable event record holding an id, a type, a data map and an optional option map.
 */
package com.torlelor.asset.quantum.core.model

import com.torlelor.asset.quantum.constants.EventOptions

data class EventModel(val id: String, val type: String, val data: Map<String, Any?>, val options: Map<EventOptions, Any?>? = null)
