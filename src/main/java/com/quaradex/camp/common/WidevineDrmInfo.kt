/*
 * Immutable data class holding Widevine DRM capability strings plus HDCP level and session counts
 * as integers.
 */
package com.quaradex.camp.common

data class WidevineDrmInfo(val cdmVersion:String,
                      val maxHDCPLevelSupported:String,
                      val securityLevel:String,
                      val connectedHdcpLevel:Int,
                      val maxSessionCount:Int,
                      val openSessionCount:Int)
