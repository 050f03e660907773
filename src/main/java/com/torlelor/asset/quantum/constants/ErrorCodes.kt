/*
 * Lists error codes. Each constant carries its hyphenated string form in value, and UNKNOWN
 * carries unknown.
 */
package com.torlelor.asset.quantum.constants

enum class ErrorCodes(val value: String) {
    AN1001("AN-1001"),
    AN2000("AN-2000"),
    AN2001("AN-2001"),
    AN2002("AN-2002"),
    AN2003("AN-2003"),
    AN2004("AN-2004"),
    AN2100("AN-2100"),
    AN2300("AN-2300"),
    AN2500("AN-2500"),
    AN2800("AN-2800"),
    AN2801("AN-2801"),
    UNKNOWN("unknown")
}
