/*
 * Holds requirement data: event type schemas, event cases, rule strings and metadata, plus the
 * requirements source, version and an elapsed time.
 */
package com.torlelor.asset.quantum.core.model.helix

import com.torlelor.asset.quantum.constants.RequirementsSource

class Requirements(
    /**
     * Event schema, i.e.the properties of a service business event
     */
    var eventTypes: Map<String, EventType> = emptyMap(),
    var eventCases: Map<String, EventCase> = emptyMap(),
    var rules: List<String> = emptyList(),
    var metadata: Metadata = Metadata()
) {
    var requirementsSource: RequirementsSource? = null
    var requirementsVersion: String? = null
    /**
     * Elapsed milliseconds, zero until assigned.
     */
    var requiremnetsCloudElapsedMs: Long = 0L
}
