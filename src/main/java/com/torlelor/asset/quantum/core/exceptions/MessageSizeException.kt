/*
 * Signals a message size problem and carries no message, cause or code.
 */
package com.torlelor.asset.quantum.core.exceptions

class MessageSizeException(): Exception()
