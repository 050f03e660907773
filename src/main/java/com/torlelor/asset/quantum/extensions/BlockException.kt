package com.torlelor.asset.quantum.extensions

/**
 * Thrown when a BLOCK rule of the requirements' extensions matches an event, so it is not sent.
 */
class BlockException(message: String) : Exception(message)
