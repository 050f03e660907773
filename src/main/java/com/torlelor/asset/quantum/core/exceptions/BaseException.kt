/*
 * Exception base carrying an ErrorCodes value and optional error text alongside the standard
 * message.
 */
package com.torlelor.asset.quantum.core.exceptions

import com.torlelor.asset.quantum.constants.ErrorCodes

open class BaseException(private val code: ErrorCodes, private val error: String? = null, message: String? = null) :
    Exception(message) {

    fun getCode() = code
    fun getError() = error
}
