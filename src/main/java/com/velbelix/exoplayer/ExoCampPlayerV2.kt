/*
 * Plays DASH streams through an ExoPlayer SimpleExoPlayer behind the AbstractCampPlayer contract,
 * and turns ExoPlayer callbacks into published Event objects. doPlayStream drives each start: it
 * tears down the previous player, builds a new one in createPlayer, initializes DRM on that
 * player's playback looper, applies video size caps, and builds a DashMediaSource. That source's
 * data sources tag requests with the stream session id, and its custom manifest parser feeds the
 * ad controller and license downloads. prepareAndPlay then starts it. The listener objects update
 * buffering, bitrate and dropped-frame state, and onPlayerError chooses a recovery: reload,
 * restart with forced L3, or release the license. The flags seekInProgress, isbookmarked and
 * pausedSincePrepare coordinate seeking, buffering events and the bookmark start.
 */
package com.velbelix.exoplayer

import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecList
import android.media.MediaDrm
import android.media.NotProvisionedException
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Pair
import android.view.SurfaceView
import androidx.core.view.isVisible
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation
import com.google.android.exoplayer2.drm.DrmInitData
import com.google.android.exoplayer2.drm.KeysExpiredException
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.metadata.MetadataOutput
import com.google.android.exoplayer2.metadata.emsg.EventMessage
import com.google.android.exoplayer2.source.BehindLiveWindowException
import com.google.android.exoplayer2.source.LoadEventInfo
import com.google.android.exoplayer2.source.MediaLoadData
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MediaSourceEventListener
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.source.dash.manifest.DashManifest
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser
import com.google.android.exoplayer2.source.dash.manifest.Descriptor
import com.google.android.exoplayer2.source.dash.manifest.Period
import com.google.android.exoplayer2.source.dash.manifest.ProgramInformation
import com.google.android.exoplayer2.source.dash.manifest.Representation
import com.google.android.exoplayer2.source.dash.manifest.ServiceDescriptionElement
import com.google.android.exoplayer2.source.dash.manifest.UtcTimingElement
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.BandwidthMeter
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.ResolvingDataSource
import com.google.android.exoplayer2.video.VideoSize
import com.google.android.exoplayer2.util.MimeTypes
import com.google.android.exoplayer2.util.XmlPullParserUtil
import com.google.android.exoplayer2.ParserException
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.quaradex.android.util.TwcLog
import com.quaradex.camp.common.AbstractCampListener
import com.quaradex.camp.common.AbstractCampPlayer
import com.quaradex.camp.common.CampCCStyle
import com.quaradex.camp.common.CampDRM
import com.quaradex.camp.common.CampPlayerException
import com.quaradex.camp.common.CampPlayerType
import com.quaradex.camp.common.CampStream
import com.quaradex.camp.common.CampUtil
import com.quaradex.camp.common.Event
import com.quaradex.camp.common.ExoPlayerConfiguration
import com.quaradex.camp.common.None
import com.quaradex.camp.common.getStackTraceAsString
import com.quaradex.camp.common.isCausedBy
import com.quaradex.camp.common.ads2.CampAdBreak
import com.quaradex.camp.common.config.PlayerConfigurationData
import com.quaradex.camp.common.dai.VastDAIController
import com.quaradex.camp.common.dai.XMLSerializer
import java.io.IOException
import java.io.InputStream
import java.nio.charset.Charset
import java.util.concurrent.CountDownLatch
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/**
 * Holds at most one SimpleExoPlayer at a time in exoPlayer. The view, track selector, bandwidth
 * listener and manifest parser are built once per instance and reused, while the player itself is
 * rebuilt on each doPlayStream.
 */
class ExoCampPlayerV2(private val context: Context, private val playerConfiguration: ExoPlayerConfiguration) : AbstractCampPlayer() {

    internal val log = TwcLog.Logger("ExoCampPlayerV2")
    /**
     * Shared by every player this instance creates. resetPlayer clears its size and bitrate caps
     * before each stream, and doPlayStream may then cap it to SD again.
     */
    private val abrTrackSelector: ExoPlayerTrackSelector
    private val bandwidthMeterListener: BandwidthMeter.EventListener
    internal val drmOperations = PlayerDrmOperations(this)
    override val view: PlayerView
    private var exoPlayer: SimpleExoPlayer? = null
    /**
     * Fixed at 0; seekToBookmark falls back to it when the current stream has no startTimeMs.
     */
    override val bufferStartPositionMsec = 0L
    /**
     * Refreshed from exoPlayer.bufferedPosition on each completed load; 0 when no player exists.
     */
    override var bufferEndPositionMsec = 0L
        private set
    /**
     * Holds the bitrate of the last video input format and is reset to 0 at each doPlayStream;
     * ExoPlayer reports Format.NO_VALUE (-1) when a format carries no bitrate.
     */
    override var bitRateBitsPerSecond = 0L
        private set
    /**
     * Changed only through setBuffering, which ignores changes while seekInProgress is true, so
     * buffering during a seek is neither recorded nor published.
     */
    override var isBuffering = false
        private set
    /**
     * elapsedRealtime in ms at BUFFERING_START; the matching BUFFERING_COMPLETE subtracts it to
     * get currentBufferingDuration.
     */
    private var startBufferingTime: Long = 0
    private var isCCEnabled: Boolean = false
    override var campCCStyle: CampCCStyle
        private set
    override var currentBufferingDuration: Long = 0
        private set
    /**
     * Summed across onDroppedVideoFrames callbacks rather than overwritten, and reset to 0 only
     * when a new stream starts.
     */
    override var droppedFrameCount: Long = 0
        private set
    override var isSapOn: Boolean = false
        private set
    /**
     * Set by prepareAndPlay when the stream has a startTimeMs, and cleared after the bookmark seek
     * at the first STATE_READY.
     */
    private var isbookmarked: Boolean = false
    /**
     * Set by pausePlayback and cleared by prepareAndPlay; seekToBookmark reads it to decide
     * whether to start playback after the seek.
     */
    private var pausedSincePrepare: Boolean = false


    /**
     * When no adaptiveTrackSelectionConfig is given, the track selector uses ExoPlayer's default
     * AdaptiveTrackSelection.Factory thresholds; otherwise it uses the four configured values.
     */
    init {
        val adaptiveTrackSelectionConfig = playerConfiguration.adaptiveTrackSelectionConfig
        val adaptiveTrackSelectionFactory = if (adaptiveTrackSelectionConfig != null) {
            AdaptiveTrackSelection.Factory(
                    adaptiveTrackSelectionConfig.minDurationForQualityIncreaseMs,
                    adaptiveTrackSelectionConfig.maxDurationForQualityDecreaseMs,
                    adaptiveTrackSelectionConfig.minDurationToRetainAfterDiscardMs,
                    adaptiveTrackSelectionConfig.bandwidthFraction)
        } else {
            AdaptiveTrackSelection.Factory()
        }
        abrTrackSelector = ExoPlayerTrackSelector(drmOperations, playerConfiguration.trackSelectorConfig, adaptiveTrackSelectionFactory)
        // Registered on the singleton DefaultBandwidthMeter in createPlayer and removed in
        // release; each sample is forwarded unchanged as an event.
        bandwidthMeterListener = object : BandwidthMeter.EventListener {
            override fun onBandwidthSample(elapsedMs: Int, bytes: Long, bitrate: Long) {
                publish(Event.EventBandwidthMeterUpdate(elapsedMs, bytes, bitrate))
            }
        }
        // The secure flag is read from drmConfig here and again when each stream starts.
        view = PlayerView(context).apply {
            (videoSurfaceView as? SurfaceView)?.setSecure(drmConfig?.secureSurface ?: false)
        }
        // Hides the view's built-in controls, so playback is controlled only through this class's
        // methods.
        view.setUseController(false)
        // Starts from the system caption style; setCampCCStyle later only replaces this stored
        // value.
        campCCStyle = CampCCStyle.getSystemStyle(context)
    }
    /**
     * One parser instance is created on first use in doPlayStream and is shared by all later
     * streams. It reads drmConfig and currentMediaSource at parse time, so it always acts for
     * whichever stream is current.
     */
    private val manifestParser by lazy { object : DashManifestParser() {

        /**
         * Reads the whole manifest into a string and rewrites it. The string is parsed twice: once
         * into the ad model, which is registered with VastDAIController, and once by the base DASH
         * parser. The base parser needs a new byte stream because the original input stream has
         * already been consumed. Each manifest refresh of a dynamic stream passes through here
         * again.
         */
        override fun parse(uri: Uri, inputStream: InputStream): DashManifest {
            val manifest: DashManifest;
            // Points the current source at the URI actually being parsed, so later manifest
            // refreshes reload from it.
            currentMediaSource?.replaceManifestUri(uri)
            // CEA-708 caption descriptors are rewritten as CEA-608
            val input = inputStream.bufferedReader().use {it.readText()}.replace(":cea-708:", ":cea-608:")
            // A null result from the ad-model parse skips the registration, but the DASH parse
            // below still runs.
            XMLSerializer.simpleXmlPersister.read(com.quaradex.camp.common.dai.model.DashManifest::class.java, input)?.apply {
                VastDAIController.addRecentManifest(this)
            }
            manifest = super.parse(uri, input.byteInputStream(Charset.defaultCharset()))
            return manifest
        }

        /**
         * Passes ContentProtection results through unchanged, except when drmConfig.forceCenc is
         * set. In that case any scheme other than "cenc" is relabelled "cenc" and a non-fatal
         * warning is published. For example, a scheme of "cbcs" comes back as "cenc" with the same
         * scheme data. A null scheme, or a null drmConfig, is never changed.
         */
        override fun parseContentProtection(xpp:XmlPullParser): Pair<String, DrmInitData.SchemeData> {
            var result = super.parseContentProtection(xpp)
            val scheme = result.first
            if (scheme != null) {
                drmConfig?.apply {
                    if (forceCenc && scheme != "cenc") {
                        val error = "override content protection ${result.first} -> cenc"
                        log.w(error)
                        publishPlayerWarning(CampPlayerException(error))
                        // android.util.Pair is immutable, so a Kotlin Pair copy swaps only the
                        // first element and a new android Pair is then built from it.
                        val overridden = kotlin.Pair(result.first, result.second).copy(first = "cenc")
                        result = Pair(overridden.first, overridden.second)
                    }
                }
            }
            return result
        }

        /**
         * Runs once for each Representation in the manifest, so a manifest with three
         * representations requests license downloads three times, each with that representation's
         * extra scheme data, before the representation is built.
         */
        override fun buildRepresentation(representationInfo:DashManifestParser.RepresentationInfo, label:String?, extraDrmSchemeType:String?,
                                         extraDrmSchemeDatas:ArrayList<DrmInitData.SchemeData>, extraInbandEventStreams:ArrayList<Descriptor>):Representation {
            drmOperations.downloadLicense(extraDrmSchemeDatas)
            return super.buildRepresentation(representationInfo, label, extraDrmSchemeType, extraDrmSchemeDatas, extraInbandEventStreams)
        }

        @Throws(XmlPullParserException::class, java.io.IOException::class)
        override fun parseMediaPresentationDescription(xpp:XmlPullParser, baseUrl:String):DashManifest {
            val availabilityStartTime = parseDateTime(xpp, "availabilityStartTime", C.TIME_UNSET)
            val durationMs = parseDuration(xpp, "mediaPresentationDuration", C.TIME_UNSET)
            val minBufferTimeMs = parseDuration(xpp, "minBufferTime", C.TIME_UNSET)
            val typeString = xpp.getAttributeValue(null, "type")
            // Only an explicit type="dynamic" makes the manifest dynamic; a missing type attribute
            // counts as static.
            val dynamic = typeString != null && "dynamic" == typeString
            val minUpdateTimeMs = if (dynamic) parseDuration(xpp, "minimumUpdatePeriod", C.TIME_UNSET) else C.TIME_UNSET
            val timeShiftBufferDepthMs = if (dynamic) parseDuration(xpp, "timeShiftBufferDepth", C.TIME_UNSET) else C.TIME_UNSET
            val publishTimeMs = parseDateTime(xpp, "publishTime", C.TIME_UNSET)
            var programInformation: ProgramInformation? = null
            var utcTiming: UtcTimingElement? = null
            var serviceDescription: ServiceDescriptionElement? = null
            var location: Uri? = null
            val periods = ArrayList<Period>()
            var seenEarlyAccessPeriod = false
            var seenFirstBaseUrl = false
            // A static manifest's first period defaults to start 0, while a dynamic manifest's
            // first period must resolve its own start.
            var nextPeriodStartMs: Long = if (dynamic) C.TIME_UNSET else 0
            var baseUrl = baseUrl
            // Dynamic manifests begin with a 0 offset and static ones with an unset offset; only
            // the first BaseURL can change it.
            var availabilityTimeOffsetUs: Long = if (dynamic) 0 else C.TIME_UNSET
            do {
                xpp.next()
                if (XmlPullParserUtil.isStartTag(xpp, "BaseURL")) {
                    if (!seenFirstBaseUrl) {
                        availabilityTimeOffsetUs = parseAvailabilityTimeOffsetUs(xpp, availabilityTimeOffsetUs)
                        baseUrl = parseBaseUrl(xpp, baseUrl)
                        seenFirstBaseUrl = true
                    }
                } else if (XmlPullParserUtil.isStartTag(xpp, "ProgramInformation")) {
                    programInformation = parseProgramInformation(xpp)
                } else if (XmlPullParserUtil.isStartTag(xpp, "UTCTiming")) {
                    utcTiming = parseUtcTiming(xpp)
                } else if (XmlPullParserUtil.isStartTag(xpp, "ServiceDescription")) {
                    serviceDescription = parseServiceDescription(xpp)
                } else if (XmlPullParserUtil.isStartTag(xpp, "Location")) {
                    location = Uri.parse(xpp.nextText())
                } else if (XmlPullParserUtil.isStartTag(xpp, "Period") && !seenEarlyAccessPeriod) {
                    val periodWithDurationMs = parsePeriod(
                            xpp, baseUrl, nextPeriodStartMs, availabilityTimeOffsetUs, availabilityStartTime, timeShiftBufferDepthMs)
                    val period = periodWithDurationMs.first
                    // A period whose start cannot be resolved ends period collection for a dynamic
                    // manifest, but is a parse error for a static one.
                    if (period.startMs == C.TIME_UNSET) {
                        if (dynamic) {
                            seenEarlyAccessPeriod = true
                        } else {
                            throw ParserException(
                                    "Unable to determine start of period " + periods.size)
                        }
                    } else {
                        val periodDurationMs = periodWithDurationMs.second
                        // The next period starts where this one ends: start 0 with duration 30000
                        // gives 30000. An unknown duration makes the next start unknown, so a
                        // following period with no start attribute becomes unresolvable.
                        nextPeriodStartMs = if (periodDurationMs == C.TIME_UNSET) C.TIME_UNSET else period.startMs + periodDurationMs
                        periods.add(period)
                    }
                } else {
                    maybeSkipTag(xpp)
                }
            } while (!XmlPullParserUtil.isEndTag(xpp, "MPD"))

            // An explicit mediaPresentationDuration wins. Otherwise the end of the last period is
            // used: periods 0–30000 and 30000–45000 give 45000. A dynamic manifest with neither
            // stays C.TIME_UNSET, and a static one fails to parse.
            val manifestDurationMs = if (durationMs == C.TIME_UNSET) {
                if (nextPeriodStartMs != C.TIME_UNSET) {
                    // If we know the end time of the final period, we can use it as the duration.
                    nextPeriodStartMs
                } else if (dynamic) {
                    durationMs
                } else {
                    throw ParserException("Unable to determine duration of static manifest.")
                }
            } else {
                durationMs
            }
            // Checked after the duration, so a static MPD with no periods first resolves a
            // duration of 0 from nextPeriodStartMs and then fails here.
            if (periods.isEmpty()) {
                throw ParserException("No periods found.")
            }
            // Builds the manifest with a fixed suggested presentation delay of 16000 ms in the
            // seventh argument, whatever the MPD itself declares.
            return buildMediaPresentationDescription(
                    availabilityStartTime,
                    manifestDurationMs,
                    minBufferTimeMs,
                    dynamic,
                    minUpdateTimeMs,
                    timeShiftBufferDepthMs,
                    16000L,
                    publishTimeMs,
                    programInformation,
                    utcTiming,
                    serviceDescription,
                    location,
                    periods)
        }
    }}

    /**
     * True when the first stack frame is a native method. It expects a non-null exception with at
     * least one frame; otherwise the !! or get(0) throws.
     */
    private fun isNativeException(exception: Exception?):Boolean{
        return exception?.stackTrace?.get(0)?.isNativeMethod()!!
    }
    /**
     * The order of the checks decides the code. The native-frame test runs first, so a
     * MediaCodec.CryptoException whose top frame is native maps to NATIVE_HARDWARE_FAILURE, not
     * CRYPTO_EXCEPTION.
     */
    private fun getErrorCode(exception: Exception?):String{
        return when {
            isNativeException(exception) ->NATIVE_HARDWARE_FAILURE
            exception is MediaCodec.CryptoException ->CRYPTO_EXCEPTION
            exception is MediaCodecRenderer.DecoderInitializationException ->HARDWARE_DECODER_INIT_FAILURE
            else ->EXO_UNKNOWN_ERROR_CODE
        }
    }
    override val positionMsec: Long
        get() = exoPlayer?.currentPosition ?: 0L

    /**
     * Ends any current buffering before setting seekInProgress, so that BUFFERING_COMPLETE is
     * still published. From then on, buffering changes are suppressed until onSeekProcessed clears
     * the flag.
     */
    override fun setPositionMsec(value: Long) {
        if (isBuffering) {
            setBuffering(false)
        }
        seekInProgress = true
        publish(Event.EventSeekStarted(positionMsec, value))
        exoPlayer?.seekTo(value);
    }

    /**
     * Derived from player state rather than stored: 1 only when the player is READY with
     * playWhenReady, so buffering, idle and ended all report 0.
     */
    override fun getPlayRate(): Float {
        return if (isVideoPlaying) 1f else 0f
    }

    /**
     * ExoPlayer reports C.TIME_UNSET when the duration is not yet known, so callers can see a
     * negative value here before the manifest loads.
     */
    override val durationMsec: Long get() {
        log.d("durationMsec", exoPlayer?.duration)
        return exoPlayer?.duration ?: 0L
    }

    override fun isCCEnabled(): Boolean {
        return isCCEnabled
    }

    /**
     * Only shows or hides the subtitle view; caption tracks stay selected either way. Nothing
     * happens when the view has no subtitle view.
     */
    override fun setCCEnabled(isEnabled: Boolean) {
        isCCEnabled = isEnabled;
        view.subtitleView?.isVisible = isCCEnabled
    }

    override fun getAdBreaks(): List<CampAdBreak> {
        return VastDAIController.getAdBreaks()
    }

    override fun setCampCCStyle(campCCStyle: CampCCStyle) {
        this.campCCStyle = campCCStyle
    }

    /**
     * Passes the choice to the track selector first, so the SAP audio preference is applied before
     * the flag reports it.
     */
    override fun setSapOn(isSapOn: Boolean) {
        abrTrackSelector.useSAP(isSapOn)
        this.isSapOn = isSapOn
    }

    override val isVideoPlaying: Boolean get() {
        val player = exoPlayer
        return player != null && player.playbackState == Player.STATE_READY && player.playWhenReady
    }

    /**
     * isVideoPlaying and isVideoPaused both require STATE_READY, so during buffering, idle or
     * ended neither is true.
     */
    override val isVideoPaused: Boolean get() {
        val player = exoPlayer
        return player != null && player.playbackState == Player.STATE_READY && !player.playWhenReady
    }

    fun setBitRateBitsPerSecond(value: Long) {
        bitRateBitsPerSecond = value;
    }

    /**
     * Publishes only on a real change of state and never during a seek. The duration uses
     * elapsedRealtime: a start at 10000 and an end at 12500 publish 2500 ms.
     */
    fun setBuffering(value: Boolean) {
        if (this.isBuffering != value && !seekInProgress) {
            if (value) {
                startBufferingTime = SystemClock.elapsedRealtime();
                publish(Event.EventBuffering(positionMsec, AbstractCampListener.BufferingEventType.BUFFERING_START, 0))
            } else {
                currentBufferingDuration = SystemClock.elapsedRealtime() - startBufferingTime
                publish(Event.EventBuffering(positionMsec, AbstractCampListener.BufferingEventType.BUFFERING_COMPLETE, currentBufferingDuration))
            }
            this.isBuffering = value
        }
    }

    fun setDroppedFrameCount(value: Long) {
        droppedFrameCount = value;
    }
    override val isMuted: Boolean get() {
        val player = exoPlayer
        return player != null && player.volume == 0f
    }
    /**
     * Publishes a play rate of 1 at once, even if the player is still buffering and only the
     * intent to play has been set.
     */
    override fun resumePlayback() {
        exoPlayer?.playWhenReady = true
        publish(Event.EventPlayRateChanged(positionMsec, 1f))
    }

    /**
     * Marking pausedSincePrepare stops a pending bookmark seek from restarting playback at the
     * first READY.
     */
    override fun pausePlayback() {
        pausedSincePrepare = true
        exoPlayer?.playWhenReady = false
        publish(Event.EventPlayRateChanged(positionMsec, 0f))
    }

    override fun resetDRM() {
    }

    /**
     * Detaches this class's player listener and metadata output before releasing the player, then
     * shuts down DRM, resets ad break state and clears the size and bitrate caps. The caps must be
     * cleared here because doPlayStream reapplies them afterwards.
     */
    private fun resetPlayer() {
        exoPlayer?.apply {
            stop()
            removeListener(playerListener)
            removeMetadataOutput(metadataOutput)
            release()
        }
        drmOperations.shutdown()
        VastDAIController.resetAdBreakState()
        resetVideoConstraints()
    }

    private fun resetVideoConstraints() {
        abrTrackSelector.resetMaxVideoBitrate()
        abrTrackSelector.clearVideoSizeConstraints()
    }

    /**
     * The steps must run in this order. drmConfig and the secure surface flag are set before the
     * old player is torn down and the new one is built. DRM is initialized only after
     * createPlayer, because it needs the new player's playback looper. The SD cap comes after
     * resetPlayer, which would otherwise clear it. With a null campDrmConfig, DRM initialization
     * is skipped.
     */
    override fun doPlayStream(campStream: CampStream, campDrmConfig: CampDRM?) {
        setBuffering(false)
        setBitRateBitsPerSecond(0)
        setDroppedFrameCount(0)
        drmConfig = campDrmConfig;
        (view.videoSurfaceView as? SurfaceView)?.setSecure(drmConfig?.secureSurface ?: false)
        resetPlayer()
        createPlayer(context)
        drmConfig?.let { dc ->
            drmOperations.initialize(dc, context, exoPlayer!!.playbackLooper)
        }
        // on L3 devices or without HDCP support, limit to SD unless the configured max size already is SD
        if (drmOperations.isL3() || !CampUtil.isHdcpSupported()) {
            playerConfiguration.trackSelectorConfig?.maxVideoSize?.also { maxSize ->
                if (!maxSize.isSDQuality()) {
                    abrTrackSelector.setMaxVideoSizeSd()
                }
            } ?: abrTrackSelector.setMaxVideoSizeSd()
        }
        // Each DataSource wraps a new DefaultHttpDataSource in a resolver. A URI such as
        // .../seg1.m4s gets ?streamSessionId= plus the session id appended, while a URI that
        // already has that parameter passes through unchanged.
        val dataSourceFactoryDelegate:DataSource.Factory = object : DataSource.Factory {
            override fun createDataSource():DataSource {
                val dsFactory = ResolvingDataSource.Factory(DefaultHttpDataSource.Factory(),
                    object:ResolvingDataSource.Resolver {
                        override fun resolveDataSpec(dataSpec:DataSpec): DataSpec {
                            if (dataSpec.uri.getQueryParameter(STREAM_SESSION_ID_KEYNAME) == null) {
                                val resolvedUri = dataSpec.uri.buildUpon()
                                        .appendQueryParameter(STREAM_SESSION_ID_KEYNAME, campStream.playerSessionId)
                                        .build()
                                return dataSpec.withUri(resolvedUri)
                            }
                            return dataSpec
                        }
                    }
                )
                return dsFactory.createDataSource()
            }
        }
        dashMediaSourceFactory = DashMediaSource.Factory(dataSourceFactoryDelegate)
        dashMediaSourceFactory.setManifestParser(manifestParser)
        dashMediaSourceFactory.setDrmSessionManager(drmOperations.playbackDrmSessionManager)
        // The literal key equals STREAM_SESSION_ID_KEYNAME, so the resolver finds the parameter
        // already present on the manifest request and does not add it a second time.
        val sessionUri = Uri.parse(campStream.url).buildUpon().appendQueryParameter("streamSessionId", campStream.playerSessionId).build()
        currentMediaSource = dashMediaSourceFactory.createMediaSource (sessionUri)
        // The listener is posted to the main looper, so load callbacks read exoPlayer on the main
        // thread.
        currentMediaSource?.addEventListener(Handler(Looper.getMainLooper()), mediaSourceListener)
        publish(Event.EventVideoInitializing())
        prepareAndPlay()

    }
    /**
     * Marked Volatile because doPlayStream writes it while the manifest parser, which runs during
     * manifest loading, reads it.
     */
    @Volatile
    internal var currentMediaSource: DashMediaSource? = null
    private lateinit var dashMediaSourceFactory: DashMediaSource.Factory

    override fun mute() {
        exoPlayer?.volume = 0f
    }

    override fun unMute() {
        exoPlayer?.volume = 1f
    }

    /**
     * Maps a 0–100 scale onto ExoPlayer's 0–1 volume: 50 becomes 0.5. No range check is done here.
     */
    override fun setPlayerVolume(newVolume: Int) {
        exoPlayer?.volume = newVolume.toFloat() / 100f
    }

    override val playerName: String
        get() = CampPlayerType.EXOPLAYERV2.toString()

    override fun currentStreamHasSap(): Boolean {
        return abrTrackSelector.hasSAP()
    }

    /**
     * Unregisters the bandwidth listener before the base release and then releases the player; a
     * null player is skipped by the safe call.
     */
    override fun release() {
        DefaultBandwidthMeter.getSingletonInstance(context).removeEventListener(bandwidthMeterListener)
        super.release()
        exoPlayer.apply {
            this?.release()
        }
    }

    /**
     * Stops the player without releasing it, then publishes the stop at the position read after
     * stopping.
     */
    override fun stopVideo() {
        stopPlayback()
        publish(Event.EventVideoStopped(positionMsec))
    }
    /**
     * Set by setPositionMsec and cleared by onSeekProcessed; while it is true, setBuffering makes
     * no changes.
     */
    private var seekInProgress = false
    private val mediaSourceListener = object : MediaSourceEventListener {
        // Publishes -1 for the total buffered duration when no player exists, and records the
        // buffered end position for bufferEndPositionMsec.
        override fun onLoadCompleted(windowIndex: Int, mediaPeriodId: MediaSource.MediaPeriodId?,
                                     loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData) {
            bufferEndPositionMsec = exoPlayer?.bufferedPosition ?: 0L
            publish(Event.EventLoadCompleted(
                    mediaLoadData.mediaEndTimeMs,
                    exoPlayer?.totalBufferedDuration ?: -1,
                    loadEventInfo.dataSpec.uri.toString(),
                    loadEventInfo.loadDurationMs
            ))
        }

        override fun onLoadError(windowIndex: Int, mediaPeriodId: MediaSource.MediaPeriodId?,
                                 loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData,
                                 error: IOException, wasCanceled: Boolean) {
            // The response body is decoded only for HTTP status errors; for any other IOException
            // the text "null" is reported.
            val responseBody = if (error is HttpDataSource.InvalidResponseCodeException) String(error.responseBody) else "null"
            publish(Event.EventPlayerLoadError(
                    error.toString(),
                    loadEventInfo.dataSpec.uri.toString(),
                    loadEventInfo.responseHeaders.toString(),
                    responseBody,
                    loadEventInfo.bytesLoaded,
                    loadEventInfo.loadDurationMs,
                    exoPlayer!!.totalBufferedDuration,
                    wasCanceled
            ))
            // The throughput is logged as bytes per millisecond using double division, so a load
            // with duration 0 logs Infinity, or NaN when no bytes were loaded.
            TwcLog.w("onLoadError", error.toString(), loadEventInfo.dataSpec.uri.toString(), loadEventInfo.responseHeaders.toString(), responseBody,
                    loadEventInfo.bytesLoaded.toDouble() / loadEventInfo.loadDurationMs, exoPlayer!!.totalBufferedDuration, wasCanceled)
        }
    }
    private val playerListener = object : Player.EventListener {
        // When the exception has no localized message, the event data falls back to a fixed text
        // plus the stack trace.
        private fun publishHardwareDecoderInitError(exception: Exception) {
            val localized = exception.localizedMessage
            publish(Event.EventHardwareDecoderInitFailed(CampPlayerException(exception.localizedMessage)
                    .setErrorCode(getErrorCode(exception))
                    .setData(localized ?: "Failed to init hardware decoder ${exception.getStackTraceAsString()}")))
        }
        // Unwraps the source, renderer or unexpected exception by error type; any other type keeps
        // the ExoPlaybackException itself. The branches are tried in order and the first match
        // wins. Only the key/crypto branch and the default publish a fatal error; the first three
        // recover or report without one.
        override fun onPlayerError(exception: ExoPlaybackException) {
            log.e(exception)
            exception?.apply {
                val cause = when (type) {
                    ExoPlaybackException.TYPE_SOURCE -> sourceException
                    ExoPlaybackException.TYPE_RENDERER -> rendererException
                    ExoPlaybackException.TYPE_UNEXPECTED ->unexpectedException
                    else -> this
                }
                when {
                    // fell behind the live window: reload the current item
                    cause.isCausedBy(BehindLiveWindowException::class.java) -> {
                        publishPlayerWarning(cause)
                        reinitCurrentMediaItem()
                    }
                    cause.isCausedBy(MediaCodecRenderer.DecoderInitializationException::class.java) -> {
                        publishHardwareDecoderInitError(exception = cause)
                    }
                    // DRM state or provisioning failure: restart with forced L3 provisioning
                    cause.isCausedBy(MediaDrm.MediaDrmStateException::class.java) || cause.isCausedBy(NotProvisionedException::class.java) -> {
                        publishPlayerWarning(cause)
                        restartForceL3Provision()

                    }
                    // expired keys or crypto failure: drop the current license and report the error
                    cause.isCausedBy(KeysExpiredException::class.java) || cause.isCausedBy(MediaCodec.CryptoException::class.java) -> {
                        drmOperations.releaseCurrentLicense()
                        publishPlayerError(cause)
                    }
                    else -> publishPlayerError(cause)
                }
            }
        }
        // Ends the seek window opened by setPositionMsec; the seek-completed event carries -1 as
        // its second value.
        override fun onSeekProcessed() {
            log.d("onSeekProcessed")
            seekInProgress = false
            publish(Event.EventSeekCompleted(positionMsec, -1))
        }

        // READY ends buffering and publishes EventVideoInitialized each time the player becomes
        // ready, not only the first time. The ad quartile countdown follows the paused state.
        // BUFFERING starts buffering and stops the countdown, and ENDED reports end of content.
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            when (playbackState) {
                Player.STATE_READY -> {
                    setBuffering(false)
                    publish(Event.EventVideoInitialized())
                    log.d("onPlayerStateChanged","STATE_READY")
                    if(isVideoPaused){
                        VastDAIController.stopQuartileCountDown()
                    }else{
                        VastDAIController.resumeQuartileCountDown()
                    }
                    // A pending bookmark is applied once, at the first READY after prepare, and
                    // that seek also starts playback unless a pause was asked for since prepare.
                    if(isbookmarked){
                        seekToBookmark()
                        isbookmarked=false
                    }
                }
                Player.STATE_BUFFERING -> {
                    setBuffering(true)
                    log.d("onPlayerStateChanged","STATE_BUFFERING")
                    VastDAIController.stopQuartileCountDown()
                }
                Player.STATE_IDLE -> {
                    log.d("onPlayerStateChanged","STATE_IDLE")
                }
                Player.STATE_ENDED -> {
                    publish(Event.EventEndOfContent(positionMsec))
                    log.d("onPlayerStateChanged", "STATE_ENDED")
                }
            }
        }

        override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {
            log.d("onTracksChanged")
        }

        override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
            log.d("onPlaybackParametersChanged")
        }
    }

    /**
     * Publishes a non-fatal event whose message is the exception's localized message, or an empty
     * string when it has none; the code comes from getErrorCode.
     */
    internal fun publishPlayerWarning(exception: Exception?) {
        publish(Event.EventNonFatalPlayerError(
                positionMsec,
                CampPlayerException(exception?.localizedMessage ?: "", exception)
                        .setErrorCode(getErrorCode(exception))
                        .setData("${exception?.localizedMessage} ${exception?.getStackTraceAsString()}")))
    }

    private fun publishPlayerError(exception: Exception?) {
        publish(Event.EventPlayerError(positionMsec,
                CampPlayerException(exception?.localizedMessage ?: "", exception)
                        .setErrorCode(getErrorCode(exception))
                        .setData("${exception?.localizedMessage} ${exception?.getStackTraceAsString()}")))
    }

    /**
     * Does nothing without a current source. For a live window, the player first moves to its
     * default position and then prepares the same source again.
     */
    private fun reinitCurrentMediaItem() {
        currentMediaSource?.also { source ->
            exoPlayer?.apply {
                if (isCurrentWindowLive) {
                    seekToDefaultPosition()
                }
                prepare(source)
            }
        }

    }
    /**
     * Handles only EventMessage entries; other metadata types are ignored. Each message is
     * published as timed metadata. When the ad controller knows its id, an ad-break opportunity
     * start takes precedence over an advertisement start. The break handler gets the position read
     * now, while the ad handler gets a function so it can read the position later.
     */
    @Suppress("LeakingThis")
    private val metadataOutput = object : MetadataOutput {
        override fun onMetadata(it: Metadata) {
            for (i in 0 until it.length()) {
                val entry = it.get(i)
                when (entry) {
                    is EventMessage -> {
                        val eventStream = VastDAIController.eventStreamForId(entry.id)
                        publish(Event.EventTimedMetaData(entry.schemeIdUri, entry.messageData, entry.durationMs))
                        when {
                            eventStream?.opportunityStart != null -> {
                                VastDAIController.handleAdBreakStartEvent(getPositionOnMainThread(), this@ExoCampPlayerV2::publish)
                            }
                            eventStream?.advertisement != null -> {
                                VastDAIController.handleAdStartEvent(eventStream, ::getPositionOnMainThread, this@ExoCampPlayerV2::publish)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Added to each new player in createPlayer and removed in stopPlayback. It accumulates dropped
     * frames and publishes size, bitrate and first-frame events.
     */
    private val videoRenderListener = object : AnalyticsListener {
        override fun onDroppedVideoFrames(eventTime: AnalyticsListener.EventTime, droppedFrames: Int, elapsedMs: Long) {
            droppedFrameCount += droppedFrames
        }

        override fun onVideoSizeChanged(eventTime: AnalyticsListener.EventTime, videoSize: VideoSize) {
            publish(Event.EventVideoSizeChanged(positionMsec, videoSize.width.toFloat(), videoSize.height.toFloat()))
        }

        override fun onVideoInputFormatChanged(eventTime: AnalyticsListener.EventTime, format: Format, decoderReuseEvaluation: DecoderReuseEvaluation?) {
            log.i("onVideoInputFormatChanged", "previous:", bitRateBitsPerSecond, "current:", format.bitrate)
            bitRateBitsPerSecond = format.bitrate.toLong()
            publish(Event.EventBitRateChange(positionMsec, bitRateBitsPerSecond))
        }

        override fun onRenderedFirstFrame(eventTime: AnalyticsListener.EventTime, surface: Any, renderTimeMs: Long) {
            publish(Event.EventVideoOpened(exoPlayer?.currentPosition ?: 0, renderTimeMs))
            log.d("onRenderedFirstFrame $surface $renderTimeMs")
        }

    }

    /**
     * Attaches only to the current player. Because doPlayStream builds a new player, a listener
     * must be added again after each new stream.
     */
    override fun addAnalyticsListener(listener: AnalyticsListener?) {
        listener?.let { exoPlayer?.addAnalyticsListener(it) }
    }

    override fun removeAnalyticsListener(listener: Any?) {
        (listener as? AnalyticsListener)?.let { exoPlayer?.removeAnalyticsListener(it) }
    }

    /**
     * Seeks to the stream's start time, converted by entertainmentPositionToPosition, falling back
     * to bufferStartPositionMsec. Playback starts only if no pause was requested since prepare.
     */
    private fun seekToBookmark() {
        exoPlayer.apply {
            val stream: CampStream? = this@ExoCampPlayerV2.stream
            val startPosition = stream?.startTimeMs ?: bufferStartPositionMsec
            this?.seekTo(entertainmentPositionToPosition(startPosition))
            if (!pausedSincePrepare) this?.setPlayWhenReady(true)
        }
    }

    /**
     * Frame-drop handling is set up only when its config is not None. That setup passes callbacks
     * for reload, reading the current video format, forced-L3 restart and event publishing, and
     * for a fatal path that stops playback before publishing the error. It can also turn on
     * asynchronous codec queueing and audio tunneling and install the custom decoder selector. The
     * player is then built with the shared track selector and the configured buffer sizes.
     */
    private fun createPlayer(context: Context) {

        var renderers = DefaultRenderersFactory(context)
        playerConfiguration.frameDropAlgorithmConfig.let { frameDropAlgorithmConfig ->
            if (frameDropAlgorithmConfig != None) {
                log.d("frameDropAlgorithm=${frameDropAlgorithmConfig}")
                FrameDropOperations.initialize(drmOperations, frameDropAlgorithmConfig,
                        abrTrackSelector,
                        { reinitCurrentMediaItem() },
                        { exoPlayer?.videoFormat },
                        { restartForceL3() },
                        { publish(it) },
                        { publishPlayerWarning(it) },
                        { stopPlayback(); publishPlayerError(it) })
                if (frameDropAlgorithmConfig.enableMultiThreadedCodecOperations) {
                    renderers = renderers.experimentalSetForceAsyncQueueingSynchronizationWorkaround(true)
                    renderers = renderers.experimentalSetAsynchronousBufferQueueingEnabled(true)
                    renderers = renderers.experimentalSetSynchronizeCodecInteractionsWithQueueingEnabled(true)
                }
                if (frameDropAlgorithmConfig.enableAudioTunneling) {
                    abrTrackSelector.enableAudioTunneling()
                }
                setUpMediaCodecSelection(renderers)
            }
        }
        val loadControlBuilder = DefaultLoadControl.Builder()
        PlayerConfigurationData.playerConfiguration = playerConfiguration
        // Runs on every createPlayer call, so the bandwidth listener is registered again for each
        // stream started.
        DefaultBandwidthMeter.getSingletonInstance(context).addEventListener(Handler(Looper.getMainLooper()), bandwidthMeterListener)
        val minBufferMs = playerConfiguration.bufferConfig.minBufferMs
        val maxBufferMs = playerConfiguration.bufferConfig.maxBufferMs
        val bufferForPlaybackMs = playerConfiguration.bufferConfig.bufferForPlaybackMs
        val bufferForPlaybackAfterRebufferMs = playerConfiguration.bufferConfig.bufferForPlaybackAfterRebufferMs
        // The arguments are, in order, the minimum and maximum buffer, the amount needed to start,
        // and the amount needed after a rebuffer. DefaultLoadControl.Builder rejects values where
        // the minimum is below either playback threshold or the maximum is below the minimum.
        loadControlBuilder.setBufferDurationsMs(minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs)

        SimpleExoPlayer.Builder(context, renderers)
                .setTrackSelector(abrTrackSelector)
                .setLoadControl(loadControlBuilder.createDefaultLoadControl())
                .build().also {
                    exoPlayer = it
                    it.apply { addListener(playerListener) }
                    it.apply { addMetadataOutput(metadataOutput) }
                    // Attached only when frame-drop handling is enabled, while stopPlayback
                    // removes it in every case.
                    if (playerConfiguration.frameDropAlgorithmConfig != None) {
                        it.apply { addAnalyticsListener(FrameDropOperations.frameDropListener) }
                    }
                    it.apply { addAnalyticsListener(videoRenderListener) }
                    // The logger gets a lambda rather than a value, so it reads the DRM security
                    // level each time it needs it. playerLogger is replaced with the new logger on
                    // each createPlayer.
                    it.apply { addAnalyticsListener(PlayerLogger(abrTrackSelector) { drmOperations.getCurrentSecurityLevel() }.also { playerLogger = it }) }
                }
        view.setPlayer(exoPlayer)
    }
    private lateinit var playerLogger:PlayerLogger


    /**
     * Stops playback, then replays the same stream with a copy of the DRM config that forces L3
     * security. When there is no stream or no drmConfig, it only stops.
     */
    private fun restartForceL3() {
        stopPlayback()
        stream?.apply start@{
            drmConfig?.apply cfg@{
                val drmConfig = copy(forceL3Security = true)
                doPlayStream(this@start, drmConfig)
            }
        }
    }

    /**
     * Reached from onPlayerError on DRM state or provisioning failures. It behaves like
     * restartForceL3 but also forces DRM certificate provisioning.
     */
    private fun restartForceL3Provision() {
        stopPlayback()
        stream?.apply start@{
            drmConfig?.apply cfg@{
                val drmConfig = copy(forceL3Security = true, forceDrmCertProvisioning = true)
                doPlayStream(this@start, drmConfig)
            }
        }
    }

    /**
     * Sets decoder fallback from config and seeds overrideDecoders from the frame-drop config. It
     * lists all device codecs once. The selector reads overrideDecoders on every query, so other
     * code can switch decoders for later queries. With the override on, any MIME type other than
     * H.264 finds no match: an audio query falls back to the default decoders.
     */
    private fun setUpMediaCodecSelection(renderers: DefaultRenderersFactory) {
        renderers.setEnableDecoderFallback(playerConfiguration.allowDecoderFallbacks)
        val frameDropState = FrameDropOperations.frameDropState
        frameDropState.overrideDecoders = playerConfiguration.frameDropAlgorithmConfig.initStreamWithFallbackDecoders
        val avcDecoders = MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos
        log.d("decoders available: \n${avcDecoders.map { it.name }}")
        renderers.setMediaCodecSelector(object : MediaCodecSelector {
            override fun getDecoderInfos(mimeType: String, requiresSecureDecoder: Boolean, requiresTunnelingDecoder: Boolean): MutableList<com.google.android.exoplayer2.mediacodec.MediaCodecInfo> {
                if (FrameDropOperations.frameDropState.overrideDecoders) {
                    // only the Google software H.264 decoder, when no tunneling decoder is required
                    val decoders = avcDecoders.filter {
                        mimeType == MimeTypes.VIDEO_H264 && !requiresTunnelingDecoder && it.name.contains("OMX.google.h264.decoder")
                    }.map {
                        // Below API 29 the codec flags cannot be read, so the decoder is described
                        // as not hardware accelerated, software only and vendor.
                        com.google.android.exoplayer2.mediacodec.MediaCodecInfo.newInstance(it.name,
                                mimeType,
                                mimeType,
                                it.getCapabilitiesForType(mimeType),
                                if (Build.VERSION.SDK_INT >= 29) it.isHardwareAccelerated else false,
                                if (Build.VERSION.SDK_INT >= 29) it.isSoftwareOnly else true,
                                if (Build.VERSION.SDK_INT >= 29) it.isVendor else true,
                                false,
                                requiresSecureDecoder)
                    }
                    // When the device lacks the required decoder, or the query needs tunneling,
                    // the default selection is used instead of returning an empty list.
                    if (decoders.isEmpty()) {
                        return getDefaultDecoders(mimeType, requiresSecureDecoder, requiresTunnelingDecoder)
                    }
                    log.i("decoders selected ${mimeType} ${requiresSecureDecoder} ${requiresTunnelingDecoder}: ${decoders}")
                    return decoders.toMutableList()
                } else {
                    return getDefaultDecoders(mimeType, requiresSecureDecoder, requiresTunnelingDecoder)
                }
            }
        })
    }

    /**
     * Delegates to ExoPlayer's default selector and logs the choice, so both selection paths leave
     * the same log line.
     */
    private fun getDefaultDecoders(mimeType:String, requiresSecureDecoder:Boolean, requiresTunnelingDecoder:Boolean):MutableList<com.google.android.exoplayer2.mediacodec.MediaCodecInfo> {
        val decoders = MediaCodecSelector.DEFAULT.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder)
        log.i("decoders selected ${mimeType} ${requiresSecureDecoder} ${requiresTunnelingDecoder}: ${decoders}")
        return decoders
    }

    override fun setMaxVideoSizeSD() {
        abrTrackSelector.setMaxVideoSizeSd()
    }

    override fun clearVideoSizeConstraints() {
        abrTrackSelector.clearVideoSizeConstraints()
    }

    /**
     * With a start time set, playWhenReady is not set here. Playback begins from seekToBookmark at
     * the first READY, so the stream does not play from its default position before the seek.
     * Without a start time, it plays at once.
     */
    private fun prepareAndPlay() {
        val startPositionMs = this.stream?.startTimeMs
        isbookmarked = if (startPositionMs != null) true else false
        pausedSincePrepare = false
        currentMediaSource?.apply {
            exoPlayer?.prepare(this)
        }
        if (!isbookmarked)
        exoPlayer?.setPlayWhenReady(true)

    }

    /**
     * Stops the player but keeps it, together with its player listener and metadata output. It
     * removes only the analytics listeners, then shuts down DRM and resets ad break state.
     */
    private fun stopPlayback() {
        exoPlayer?.apply {
            stop()
            removeAnalyticsListener(FrameDropOperations.frameDropListener)
            removeAnalyticsListener(videoRenderListener)
        }
        drmOperations.shutdown()
        VastDAIController.resetAdBreakState()
    }

    // reads the player position on the main thread, blocking the caller until it is available
    internal fun getPositionOnMainThread(): Long {
        // Off the main thread, the caller blocks on the latch until the posted read runs. The
        // latch makes the written pos visible after await. await has no timeout, so the caller
        // must not be a thread the main thread is waiting on.
        val isMainThread = Looper.myLooper() == Looper.getMainLooper()
        if (isMainThread) {
            return exoPlayer?.currentPosition ?: 0L
        } else {
            var pos: Long = 0;
            val waitForMain = CountDownLatch(1)
            Handler(Looper.getMainLooper()).post {
                pos = exoPlayer?.currentPosition ?: 0
                waitForMain.countDown()
            }
            waitForMain.await()
            return pos
        }
    }

    /**
     * Returns true without condition.
     */
    override fun shouldUseManualPlayStartTracking(): Boolean {
        return true
    }

    companion object {
        /**
         * Added by the resolver in doPlayStream to each request URI that lacks it.
         */
        const val STREAM_SESSION_ID_KEYNAME = "streamSessionId"
        const val SUGGESTED_PRESENTATION_DELAY_MS = 16_000L
        const val CRYPTO_EXCEPTION = "crypto_exception"
        const val NATIVE_HARDWARE_FAILURE = "DDV-1000"
        const val HARDWARE_DECODER_INIT_FAILURE = "DVP-1026"
        const val EXO_UNKNOWN_ERROR_CODE = "-999"
    }
}
