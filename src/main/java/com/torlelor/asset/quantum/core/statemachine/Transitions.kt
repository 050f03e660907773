package com.torlelor.asset.quantum.core.statemachine

/**
 * For each event, the state it leads into from each state: `{"event": {"from": "into"}}`. The
 * from state "*" stands for any state, the into state "*" for the state the machine is in.
 */
class Transitions() : HashMap<String, Map<String, String>>(), StateTransitions {
    /**
     * Copies the outer entries only; the inner maps are shared with map.
     */
    constructor(map: Map<String, Map<String, String>>) : this() {
        putAll(map)
    }
}
