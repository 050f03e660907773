/*
 * Extends the default track selector with fixed language preferences, optional video caps from
 * configuration, and runtime adjustments driven by the player. Text selection first filters out
 * TTML groups and then remaps format support to match. Each video selection records the bitrates
 * on offer, and `playerDroppingFrames` later steps down through those bitrates. Every mutator
 * rebuilds `parameters` from the current values, so earlier constraints persist unless they are
 * overwritten. Audio language switching depends on `currentMappedTrackInfo`, which is only present
 * after a selection has been made.
 */
package com.velbelix.exoplayer

import android.util.Pair
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.source.TrackGroup
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.ExoTrackSelection
import com.quaradex.camp.common.CampUtil
import com.quaradex.camp.common.TrackSelectorConfiguration
import java.util.Locale

internal class ExoPlayerTrackSelector(
    private val drmOperations: PlayerDrmOperations,
    private val trackSelectorConfiguration: TrackSelectorConfiguration?,
    factory: ExoTrackSelection.Factory
) : DefaultTrackSelector(factory) {

    /**
     * Holds the bitrates seen in the last `selectVideoTrack` call, with duplicates kept. It is
     * empty until the first video selection.
     */
    private var bitrates: MutableList<Int> = mutableListOf()

    init {
        // Configuration caps are applied only when set. Otherwise the defaults of the base
        // parameters stay in place.
        val params = super.getParameters().buildUpon().apply {
            setSelectUndeterminedTextLanguage(true)
            setPreferredTextLanguage(DEFAULT_LANGUAGE)
            setPreferredAudioLanguage(DEFAULT_LANGUAGE)

            // setup max values for video controlled by the trackSelectorConfiguration
            trackSelectorConfiguration?.maxVideoSize?.let { maxVideoSize ->
                setMaxVideoSize(
                    maxVideoSize.width,
                    maxVideoSize.height
                )
            }
            trackSelectorConfiguration?.maxVideoBitrate?.let { maxVideoBitrate ->
                setMaxVideoBitrate(
                    maxVideoBitrate
                )
            }
            trackSelectorConfiguration?.maxVideoFrameRate?.let { maxVideoFrameRate ->
                setMaxVideoFrameRate(
                    maxVideoFrameRate
                )
            }
        }
        parameters = params.build()
    }

    /**
     * Each access starts a new builder from the current parameters, so chained changes must be
     * built and assigned in one expression.
     */
    private val parametersBuilder: ParametersBuilder
        get() = parameters.buildUpon()

    /**
     * Removes TTML text tracks and groups without format support.
     * Only used for text track selection.
     * @param groups text track groups
     * @return subset of groups for valid text track selection
     */
    private fun removeUnacceptableTracks(
        groups: TrackGroupArray?,
        formatSupport: Array<IntArray>?
    ): TrackGroupArray {
        // A null array yields an empty result rather than an error.
        if (groups == null) {
            return TrackGroupArray.EMPTY
        } else {
            val newList: MutableList<TrackGroup> = mutableListOf()
            for (i in 0 until groups.length) {
                val group = groups[i]
                // Only the first format of each group decides whether that whole group is kept.
                val format = group.getFormat(0)

                // filter out not supported TTML tracks
                val containerMimeType: String? = format.containerMimeType
                if (containerMimeType != null && containerMimeType == TTML_MIME_TYPE) {
                    continue
                } else if (formatSupport?.get(i) != null) {
                    newList.add(group)
                }
            }
            return TrackGroupArray(*newList.toTypedArray())
        }
    }

    override fun selectTextTrack(
        groups: TrackGroupArray,
        formatSupport: Array<IntArray>,
        params: Parameters,
        selectedAudioLanguage: String?
    ): Pair<ExoTrackSelection.Definition, TextTrackScore>? {
        // The filtered groups need their own support rows. Each row is looked up by the group's
        // index in the original array. For example, with groups [TTML, B], B's row is
        // formatSupport[1] and becomes row 0.
        val acceptedGroups = removeUnacceptableTracks(groups, formatSupport)
        return super.selectTextTrack(
            acceptedGroups,
            Array(acceptedGroups.length) { formatSupport[groups.indexOf(acceptedGroups[it])] },
            params,
            selectedAudioLanguage
        )
    }

    override fun selectVideoTrack(
        groups: TrackGroupArray,
        formatSupports: Array<IntArray>,
        mixedMimeTypeAdaptationSupports: Int,
        params: Parameters,
        enableAdaptiveTrackSelection: Boolean
    ): ExoTrackSelection.Definition? {
        // The list is reset on every selection, so it reflects only the current groups. Formats
        // with a zero or unknown size or bitrate are skipped.
        bitrates = mutableListOf()
        for (i in 0 until groups.length) {
            val group = groups[i]
            for (j in 0 until group.length) {
                val format = group.getFormat(j)
                if (format.height > 0 && format.width > 0 && format.bitrate > 0) {
                    bitrates.add(format.bitrate)
                }
            }
        }

        // The recorded bitrates do not influence this selection; they are only read later by
        // `playerDroppingFrames`.
        return super.selectVideoTrack(
            groups,
            formatSupports,
            mixedMimeTypeAdaptationSupports,
            params,
            enableAdaptiveTrackSelection
        )
    }

    /**
     * Worked example with bitrates [3000, 1500, 800]. A current bitrate of 1500 caps the max at
     * 800 and calls action(true, 800, false). A current bitrate of 800 calls action(false, 0,
     * true) and changes no parameters. With an empty list, or no lower bitrate, the method returns
     * without calling action.
     */
    fun playerDroppingFrames(formatBitrate: Int, action: (Boolean, Int?, Boolean) -> Unit) {
        // Already at the lowest bitrate and it is still too high, so attempt SD.
        if (bitrates.minOrNull() == formatBitrate) {
            action(false, 0, true)
        }
        // Otherwise drop to quality one step lower than the currently selected
        else {
            val lowerBitrate =
                bitrates.sortedByDescending { it }.firstOrNull { it < formatBitrate } ?: return
            parameters = parametersBuilder.setMaxVideoBitrate(lowerBitrate).build()
            action(true, lowerBitrate, false)
        }
    }

    fun setMaxVideoSizeSd() {
        parameters = parametersBuilder.setMaxVideoSizeSd().build()
    }

    fun enableAudioTunneling() {
        parameters = parametersBuilder.setTunnelingEnabled(true).build()
    }

    fun clearVideoSizeConstraints() {
        // With L3 DRM or without HDCP support, the SD cap is applied instead of lifting the size
        // limits.
        if (drmOperations.isL3() || !CampUtil.isHdcpSupported()) {
            setMaxVideoSizeSd()
        } else {
            parameters = parametersBuilder.clearVideoSizeConstraints().build()
        }
    }

    fun setMaxFrameRate(frameRate: Int) {
        parameters = parametersBuilder.setMaxVideoFrameRate(frameRate).build()
    }

    /**
     * Passes the language of the second audio track group to [ifFoundCallback],
     * or calls [ifNotFoundCallback] when there is no such group.
     */
    private fun <T> iterateThroughAudioTracks(ifFoundCallback: (String) -> T, ifNotFoundCallback: () -> T): T {
        // Groups are counted across all audio renderers combined, so the second group overall may
        // belong to a different renderer than the first.
        var foundTrackNumber = 0
        // This stays null before any selection has run, which leads to the not-found path.
        val mappedTrackInfo = currentMappedTrackInfo
        mappedTrackInfo?.takeIf {
            0 < it.rendererCount
        }?.let {
            for (i in 0 until it.rendererCount) {
                if (C.TRACK_TYPE_AUDIO == it.getRendererType(i)) {
                    val trackGroupArray: TrackGroupArray = it.getTrackGroups(i)
                    for (j in 0 until trackGroupArray.length) {
                        foundTrackNumber++
                        if (foundTrackNumber > 1) {
                            // A group without a language tag is reported as the default language.
                            return ifFoundCallback(trackGroupArray[j].getFormat(0).language ?: DEFAULT_LANGUAGE)
                        }
                    }
                }
            }
        }
        return ifNotFoundCallback()
    }

    fun useSAP(useSap: Boolean) {
        // The SAP language is only looked up when it is requested.
        val saLocaleLanguage = lazy {
            iterateThroughAudioTracks({ it }, { DEFAULT_LANGUAGE })
        }

        // Turning SAP off always returns to the default language. Turning it on picks the second
        // audio group's language, or the default if there is none.
        val language = if (useSap) saLocaleLanguage.value else DEFAULT_LANGUAGE
        parameters = parametersBuilder.setPreferredAudioLanguage(language).build()
    }

    /**
     * This is true only when at least two audio track groups are currently mapped.
     */
    fun hasSAP() = iterateThroughAudioTracks({ true }, { false })

    fun resetMaxVideoBitrate() {
        // The cap returns to the configured maximum, or to no cap when none is configured.
        val bitrate = trackSelectorConfiguration?.maxVideoBitrate ?: Int.MAX_VALUE
        parameters = parametersBuilder.setMaxVideoBitrate(bitrate).build()
    }

    companion object {
        private const val TTML_MIME_TYPE = "application/ttml+xml"
        /**
         * This evaluates to "en".
         */
        internal val DEFAULT_LANGUAGE: String = Locale.ENGLISH.language
    }
}
