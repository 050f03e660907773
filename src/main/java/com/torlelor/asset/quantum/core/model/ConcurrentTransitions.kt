/*
 * Stores a string key mapped to an array of transitions and serves as a StateTransitions table,
 * where each Transition holds source states, an optional action and an optional strict flag.
 */
package com.torlelor.asset.quantum.core.model

import com.torlelor.asset.quantum.core.statemachine.StateTransitions

class ConcurrentTransitions : HashMap<String, Array<ConcurrentTransitions.Transition>>, StateTransitions{
    constructor() : super()

    /**
     * Starts empty, then copies every entry of the given map.
     */
    constructor(map: Map<String, Array<Transition>>) : this() {
        super.putAll(map)
    }

    class Transition(from: Array<String>, action: String? = null, strict: Boolean? = null){
        val from: Array<String>
        val action: String?
        val strict: Boolean?

        init {
            this.action = action
            this.from = from
            this.strict = strict
        }
    }

}
