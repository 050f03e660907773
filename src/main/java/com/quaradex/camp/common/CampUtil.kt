/*
 * Collects stateless helpers for playback: formatting millisecond positions and byte counts,
 * storing a DRM session cookie for a license server, and querying the device's Widevine MediaDrm
 * for HDCP level, security level, CDM version and session counts. Each Widevine query builds its
 * own MediaDrm through buildMediaDrm, reads one value inside try, and closes it in finally through
 * closeMediaDrm. No DRM instance outlives a call, and a failure falls back to "Unavailable",
 * HDCP_LEVEL_UNKNOWN or 0. getDrmInfo runs six such queries in turn, logs them and packs them into
 * a WidevineDrmInfo.
 */
package com.quaradex.camp.common

import android.media.MediaDrm
import android.os.Build.VERSION.SDK_INT
import com.google.android.exoplayer2.C
import com.quaradex.android.util.TwcLog
import java.net.CookieHandler
import java.net.CookieManager
import java.net.HttpCookie
import java.net.URL
import org.json.JSONObject

/**
 * Top-level tag, "CampUtil", shared by every log call here.
 */
val LOG_TAG: String = CampUtil::class.java.simpleName

private const val HDCP_NON_COMPLIANT = "detectedHdcpNoncompliant"
private const val HDCP_NON_COMPLIANT_DROPPED_FRAMES = "detectedHdcpNoncompliant_droppedFrames"
private const val HDCP_COMPLIANT = "detectedHdcpCompliant"
private const val HDCP_COMPLIANT_DROPPED_FRAMES = "detectedHdcpCompliant_droppedFrames"

private const val SECURITY_LEVEL = "securityLevel"
private const val MAX_HDCP_LEVEL = "maxHdcpLevel"

private const val UNAVAILABLE = "Unavailable"
/**
 * Fallback when no HDCP version can be parsed; it is below MIN_HDCP_LEVEL, so it reads as
 * unsupported.
 */
private const val NULL_HDCP_LEVEL: Float = 0.0f
private const val MIN_HDCP_LEVEL = 1.4f

object CampUtil {

    /**
     * Splits the position by repeated division: 3723004 ms gives 4 ms, 3 s, 2 min and 1 h,
     * formatted as "1:02:03.004". Hours are not wrapped, so they can run past two digits.
     */
    fun formatPositionMsec(positionMsec: Long): String {
        val msec = (positionMsec % 1000).toInt()
        var time = positionMsec / 1000
        val second = (time % 60).toInt()
        time /= 60
        val minute = (time % 60).toInt()
        time /= 60
        val hour = time.toInt()
        return String.format("%d:%02d:%02d.%03d", hour, minute, second, msec)
    }

    /**
     * Puts sessionId and ticketId from the DRM JSON into a cookie named MAN. The cookie is scoped
     * to the license server host and root path and added to the default CookieManager's store, so
     * later requests to that URI can carry it. Any exception is logged and nothing is stored,
     * whether it comes from a malformed URL, a missing key, or a default handler that is absent or
     * not a CookieManager.
     */
    fun storeDrmLicenseInCookies(licenseServerUrl: String, drmDataString: String) {
        try {
            val licenseURL = URL(licenseServerUrl)

            val json = JSONObject(drmDataString)
            val sessionId = json.getString("sessionId")
            val ticketId = json.getString("ticketId")

            val data = "SessionId=$sessionId&Ticket=$ticketId"
            val cookie = HttpCookie("MAN", data)
            cookie.domain = licenseURL.host
            cookie.path = "/"
            // Version 0 selects the original Netscape cookie format rather than RFC 2965.
            cookie.version = 0
            (CookieHandler.getDefault() as CookieManager).cookieStore.add(
                    licenseURL.toURI(),
                    cookie)
        } catch (e: Exception) {
            TwcLog.e(LOG_TAG, "onDRMMetadata() error", e)
        }
    }

    /**
     * Parses the number out of getWidevineHdcpLevel's text and compares it with MIN_HDCP_LEVEL.
     * "HDCP-2.2" gives 2.2, so the result is true. "Unavailable", or any string not exactly of the
     * form HDCP-d.d, gives 0.0, so the result is false.
     */
    fun isHdcpSupported(): Boolean {
        val hdcpLevel = getWidevineHdcpLevel()
        val patternString = """^HDCP-(\d\.\d)$"""
        val regex = Regex(patternString)

        val match = regex.find(hdcpLevel)

        val matchTwo = match?.groups?.get(1)

        val hdcpDoubleValue =  matchTwo?.value?.toFloat() ?: NULL_HDCP_LEVEL
        return (hdcpDoubleValue >= MIN_HDCP_LEVEL)
    }

    private fun getWidevineHdcpLevel(): String {
        var result = UNAVAILABLE
        val mediaDrm = buildMediaDrm()
        try {
            // From API 28 the numeric maxHdcpLevel is mapped to a label. Earlier releases return
            // the raw maxHdcpLevel property string.
            if (SDK_INT >= 28) {
                // Only the five listed versions set a label. Any other level, or a null MediaDrm,
                // leaves "Unavailable".
                when (mediaDrm?.maxHdcpLevel) {
                    MediaDrm.HDCP_V1 -> result = "HDCP-1.0"
                    MediaDrm.HDCP_V2 -> result = "HDCP-2.0"
                    MediaDrm.HDCP_V2_1 -> result = "HDCP-2.1"
                    MediaDrm.HDCP_V2_2 -> result = "HDCP-2.2"
                    MediaDrm.HDCP_V2_3 -> result = "HDCP-2.3"
                }
            } else
                result = mediaDrm?.getPropertyString(MAX_HDCP_LEVEL) ?: UNAVAILABLE
        } catch (throwable: Throwable) {
            TwcLog.e(LOG_TAG, throwable)
        } finally {
            mediaDrm?.let {
                closeMediaDrm(it)
            }
        }
        return result
    }

    /**
     * Each helper opens and closes its own MediaDrm, so six instances are created one after
     * another. Unavailable values come back as their fallbacks rather than as exceptions.
     */
    fun getDrmInfo(): WidevineDrmInfo {
        val cdmVersion = getCdmVersion()

        val maxHdcpLevel = getWidevineHdcpLevel()

        val securityLevel = getSecurityLevel()

        val connectedHdcpLevel = getConnectedHdcpLevel()

        val maxSessionCount = getMaxSessionCount()

        val openSessionCount = getOpenSessionCount()

        TwcLog.i(
                LOG_TAG,
                "CDM Version = $cdmVersion",
                "Max HDCP Level Supported = $maxHdcpLevel",
                "Security Level = $securityLevel",
                "Connected HDCP Level = $connectedHdcpLevel",
                "Max Session Count = $maxSessionCount",
                "Open Session Count = $openSessionCount"
        )

        return WidevineDrmInfo(
                cdmVersion,
                maxHdcpLevel,
                securityLevel,
                connectedHdcpLevel,
                maxSessionCount,
                openSessionCount
        )
    }

    private fun getCdmVersion(): String {
        var result = UNAVAILABLE
        val mediaDrm = buildMediaDrm()
        try {
            result = mediaDrm?.getPropertyString("version") ?: UNAVAILABLE
        } catch (throwable: Throwable) {
            TwcLog.e(LOG_TAG, throwable)
        } finally {
            mediaDrm?.let {
                closeMediaDrm(it)
            }
        }

        return result
    }

    private fun getSecurityLevel(): String {
        var result = UNAVAILABLE
        val mediaDrm = buildMediaDrm()
        try {
            result = mediaDrm?.getPropertyString(SECURITY_LEVEL) ?: UNAVAILABLE
        } catch (throwable: Throwable) {
            TwcLog.e(LOG_TAG, throwable)
        } finally {
            mediaDrm?.let {
                closeMediaDrm(it)
            }
        }
        return result
    }

    /**
     * Reads the connected level only on API 28 and later. Below that, or without a MediaDrm, it
     * returns HDCP_LEVEL_UNKNOWN.
     */
    private fun getConnectedHdcpLevel(): Int {
        var result = MediaDrm.HDCP_LEVEL_UNKNOWN
        val mediaDrm = buildMediaDrm()
        try {
            mediaDrm?.let {
                if (SDK_INT >= 28)
                    result = mediaDrm.connectedHdcpLevel
            }
        } catch (throwable: Throwable) {
            TwcLog.e(LOG_TAG, throwable)
        } finally {
            mediaDrm?.let {
                closeMediaDrm(it)
            }
        }
        return result
    }

    /**
     * Returns 0 below API 28 or when no MediaDrm can be built; getOpenSessionCount behaves the
     * same way.
     */
    private fun getMaxSessionCount(): Int {
        var mediaDrm: MediaDrm? = null
        var result = 0
        try {
            mediaDrm = buildMediaDrm()
            mediaDrm?.let {
                if (SDK_INT >= 28)
                    result = mediaDrm.maxSessionCount
            }
        } catch (throwable: Throwable) {
            TwcLog.e(LOG_TAG, throwable)
        } finally {
            mediaDrm?.let {
                closeMediaDrm(it)
            }
        }
        return result
    }

    private fun getOpenSessionCount(): Int {
        var result = 0
        val mediaDrm = buildMediaDrm()
        try {
            mediaDrm?.let {
                if (SDK_INT >= 28)
                    result = mediaDrm.openSessionCount
            }
        } catch (throwable: Throwable) {
            TwcLog.e(LOG_TAG, throwable)
        } finally {
            mediaDrm?.let {
                closeMediaDrm(it)
            }
        }
        return result
    }

    /**
     * Returns null instead of throwing when a Widevine MediaDrm cannot be created, for example on
     * a device without the scheme. Callers treat null as unavailable.
     */
    private fun buildMediaDrm(): MediaDrm? {
        var mediaDrm: MediaDrm? = null
        try {
            mediaDrm = MediaDrm(C.WIDEVINE_UUID)
        } catch (throwable: Throwable) {
            TwcLog.e(LOG_TAG, throwable)
        }
        return mediaDrm
    }

    private fun closeMediaDrm(mediaDrm: MediaDrm) {
        try {
            // MediaDrm.close() exists only from API 28, so older releases use release(). Errors
            // here are logged only as warnings.
            if (SDK_INT < 28)
                mediaDrm.release()
            else
                mediaDrm.close()
        } catch (exception: Exception) {
            TwcLog.w(LOG_TAG, exception)
        }
    }

    /**
     * exp is the floor of log base 1024 and picks the unit letter. For 1536 bytes, exp is 1,
     * giving 'k', and 1536/1024 is formatted as "1.5 kb".
     */
    fun humanReadableByteCount(bytes: Long): String {
        val unit = 1024
        if (bytes < unit) return "$bytes KB"
        val exp = (Math.log(bytes.toDouble()) / Math.log(unit.toDouble())).toInt()
        val pre = "kMGTPE"[exp - 1]
        return String.format("%.1f %sb", bytes / Math.pow(unit.toDouble(), exp.toDouble()), pre)
    }

}
