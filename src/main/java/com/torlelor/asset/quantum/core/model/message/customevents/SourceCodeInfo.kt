/*
 * Records where a custom event came from in source code. It has no serialized-name annotations, so
 * its property names are used as they stand.
 */
package com.torlelor.asset.quantum.core.model.message.customevents

import com.torlelor.asset.quantum.core.model.BaseModel

data class SourceCodeInfo(
    var fileName: String? = null,
    var functionName: String? = null,
    var lineNumber: Int? = null
):BaseModel() {
    companion object {
        public fun shouldPopulate(data: Map<String, Any?>): Boolean {
            return (data.containsKey("codeFileName") ||
                    data.containsKey("codeFnName") ||
                    data.containsKey("lineNumber"))
        }
    }
    /**
     * The line number must already be an Int or null; a Long or Double value makes the cast throw.
     */
    constructor(data: Map<String, Any?>):this(
        data["codeFileName"] as String?,
        data["codeFnName"] as String?,
        data["lineNumber"] as Int?
    ) {}
}
