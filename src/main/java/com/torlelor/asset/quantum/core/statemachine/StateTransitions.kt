package com.torlelor.asset.quantum.core.statemachine

/**
 * A table of the transitions a StateMachine follows, read from a raw resource.
 */
interface StateTransitions
