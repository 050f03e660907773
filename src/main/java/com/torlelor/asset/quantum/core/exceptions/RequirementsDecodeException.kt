/*
 * Decode failure exception that hands its code, required error text and optional message to
 * BaseException.
 */
package com.torlelor.asset.quantum.core.exceptions

import com.torlelor.asset.quantum.constants.ErrorCodes

class RequirementsDecodeException(code: ErrorCodes,error: String, message: String? = null) :  BaseException(code = code,error = error, message = message)
