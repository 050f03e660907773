/*
 * Maps each cellular network type to a text label, with NETWORK_TYPE_UNKNOWN carrying the
 * lowercase label "unknown".
 */
package com.torlelor.asset.quantum.constants.network

enum class NetworkCellType(val value: String) {
    NETWORK_TYPE_UNKNOWN("unknown"),
    NETWORK_TYPE_GPRS("GPRS"),
    NETWORK_TYPE_EDGE("EEDGE"),
    NETWORK_TYPE_UMTS("UMTS"),
    NETWORK_TYPE_CDMA("CDMA"),
    NETWORK_TYPE_EVDO_0("EVDO rev. 0"),
    NETWORK_TYPE_EVDO_A("EVDO revision A"),
    NETWORK_TYPE_1_RTT("1xRTT"),
    NETWORK_TYPE_HSDPA("HSDPA"),
    NETWORK_TYPE_HSUPA("HSUPA"),
    NETWORK_TYPE_HSPA("HSPA"),
    NETWORK_TYPE_IDEN("iDen"),
    NETWORK_TYPE_EVDO_B("EVDO revision B"),
    NETWORK_TYPE_LTE("LTE"),
    NETWORK_TYPE_EHRPD("eHRPD"),
    /**
     * The HSPAP constant's label is written with a plus sign.
     */
    NETWORK_TYPE_HSPAP("HSPA+"),
    NETWORK_TYPE_GSM("GSM"),
    /**
     * TD_SCDMA and LTE_CA keep underscores in their labels, while the EVDO labels use spaces.
     */
    NETWORK_TYPE_TD_SCDMA("TD_SCDMA"),
    NETWORK_TYPE_IWLAN("IWLAN"),
    NETWORK_TYPE_LTE_CA("LTE_CA"),
}
