/*
 * Manages Widevine licenses for one CampPlayer: it builds three DefaultDrmSessionManager instances
 * that share one ExoMediaDrm provider and one HttpMediaDrmCallback, downloads offline licenses
 * from manifest PSSH data, restores them by key set id, and releases them. Key set ids are stored
 * per content id in a Room database as URL-safe Base64 and are trimmed to
 * licenseConfig.maxSavedLicenses. initialize must run before any other call, because it sets the
 * lateinit fields, opens the database and builds the managers. shutdown releases the playback
 * session, closes the database and resets the flags. License reuse is on only when
 * maxSavedLicenses is above zero; otherwise initialize releases every saved license.
 */
package com.velbelix.exoplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import androidx.room.Room
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager
import com.google.android.exoplayer2.drm.DrmInitData
import com.google.android.exoplayer2.drm.DrmSession
import com.google.android.exoplayer2.drm.DrmSessionEventListener
import com.google.android.exoplayer2.drm.ExoMediaDrm
import com.google.android.exoplayer2.drm.FrameworkMediaDrm
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback
import com.google.android.exoplayer2.drm.WidevineUtil
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.quaradex.android.util.TwcLog
import com.quaradex.camp.common.CampDRM
import com.quaradex.camp.common.CampLicenseConfiguration
import com.quaradex.camp.common.CampPlayer
import com.quaradex.camp.common.CampPlayerException
import com.quaradex.camp.common.Event
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

class PlayerDrmOperations(private val player: CampPlayer) {
    private val log = TwcLog.Logger("PlayerDrmOperations")

    /**
     * Built by withLicenseUrl during initialize, before the managers that use it. All three
     * managers and provisioning share it.
     */
    private lateinit var httpMediaDrmCallback: HttpMediaDrmCallback

    /**
     * Key set id of the current content's license. It is set when a saved id is restored or new
     * offline keys load, and cleared when the license is released or all licenses are released.
     */
    @Volatile
    private var currentDrmKey: ByteArray? = null

    @Volatile
    private lateinit var drmConfig: CampDRM

    private lateinit var licenseConfig: CampLicenseConfiguration

    private lateinit var playbackLooper: Looper
    private lateinit var handlerPlaybackLooper: Handler

    /**
     * Together with playbackDrmSessionPrepared, this flag keeps downloadLicense from acting more
     * than once between initialize and shutdown. resetState clears both.
     */
    @Volatile
    private var licenseDownloadAttempted = false

    @Volatile
    private var playbackDrmSessionPrepared = false

    /**
     * Set by either acquireDrmSession overload. onDrmKeysLoaded reads it for the offline key set
     * id, and releaseDrm releases it.
     */
    private var playbackDrmSession: DrmSession? = null

    var playbackDrmSessionManager: DefaultDrmSessionManager? = null
        private set

    /**
     * The query and releasing managers are each prepared and released around a single operation,
     * so their mode changes never touch the playback manager.
     */
    private var queryDrmSessionManager: DefaultDrmSessionManager? = null
    private var releasingDrmSessionManager: DefaultDrmSessionManager? = null
    /**
     * The provider overwrites this on every acquisition by any of the three managers. forceL3,
     * provisioning and the security-level reads all act on the most recently acquired instance.
     */
    private var widevineExoMediaDrm: ExoMediaDrm? = null

    /**
     * Set after the first forced provisioning attempt, whether it succeeds or fails, so
     * provisioning runs at most once. resetState does not clear it.
     */
    var provisionAttempted = false

    private var offlineKeyIdDatabase: OfflineKeyIdDatabase? = null

    /**
     * Releases the playback session and manager first, then closes the database, then clears the
     * flags, the key and the token so a later initialize starts fresh.
     */
    fun shutdown() {
        releaseDrm()
        closeDb()
        resetState()
    }

    /**
     * Registered on drmEventDispatcher with a handler on the playback looper, so these callbacks
     * run on that looper.
     */
    private val drmEventListener = object : DrmSessionEventListener {
        override fun onDrmKeysRestored(windowIndex: Int, mediaPeriodId: MediaSource.MediaPeriodId?) {
            log.d("onDrmKeysRestored")
        }

        override fun onDrmKeysLoaded(windowIndex: Int, mediaPeriodId: MediaSource.MediaPeriodId?) {
            log.d("onDrmKeysLoaded")
            // With reuse enabled, keys loaded in download mode carry an offline key set id. It is
            // saved under the current content id, which may release older entries beyond the cap,
            // and it becomes the current key.
            if (licenseReuseEnabled()) {
                playbackDrmSession?.also {
                    it.offlineLicenseKeySetId?.let { keySetId ->
                        log.d("license for ${drmConfig.contentId} downloaded")
                        logLicenseTimeRemaining(it)

                        saveKeyId(drmConfig.contentId, keySetId)
                        currentDrmKey = keySetId
                    }
                } ?: log.e("Keys loaded without drm session")
            }
        }

        override fun onDrmKeysRemoved(windowIndex: Int, mediaPeriodId: MediaSource.MediaPeriodId?) {
            log.d("onDrmKeysRemoved")
        }

        // Any session manager error first releases the current license and deletes its saved id,
        // so the failing license is not restored by a later initialize.
        override fun onDrmSessionManagerError(windowIndex: Int, mediaPeriodId: MediaSource.MediaPeriodId?, exception: Exception) {
            log.d("onDrmSessionManagerError", exception)
            releaseCurrentLicense()
            val error = Event.EventDrmSessionManagerError(
                    CampPlayerException(exception.localizedMessage ?: "", exception).setData(exception.localizedMessage))
            // Only an HTTP 403 whose request URL contains "license", ignoring case, sets
            // isIrdeto403. All other errors are published without it.
            if (exception is HttpDataSource.InvalidResponseCodeException && exception.responseCode == 403) {
                val url = exception.dataSpec.uri.toString()
                if (url.contains("license", ignoreCase = true)) {
                    // mark 403 responses coming from the license server
                    error.isIrdeto403 = true
                }
            }
            player.publish(error)
        }
    }

    /**
     * Only playback session acquisitions receive this dispatcher. Query and release sessions are
     * given null, so their events never reach the listener.
     */
    private val drmEventDispatcher: DrmSessionEventListener.EventDispatcher = DrmSessionEventListener.EventDispatcher()

    /**
     * Logs only the first value of the pair, the license's remaining seconds. A failure is logged
     * and otherwise ignored.
     */
    private fun logLicenseTimeRemaining(session: DrmSession) {
        try {
            val pair = WidevineUtil.getLicenseDurationRemainingSec(session)
            log.d("license time remaining: ${pair?.first}")
        } catch (e: Exception) {
            log.w(e)
        }
    }

    /**
     * The order of steps matters: drmConfig and licenseConfig must be set before withLicenseUrl
     * reads the token, the callback must exist before the managers are built, and the managers
     * must exist before restoreLicense or releaseAllLicenses uses them.
     */
    fun initialize(drm: CampDRM, context: Context, exoPlaybackLooper: Looper) {
        this.drmConfig = drm
        licenseConfig = drm.licenseConfig
        playbackLooper = exoPlaybackLooper
        handlerPlaybackLooper = Handler(exoPlaybackLooper)

        // resetState sets this back to null.
        DrmData.initialToken = licenseConfig.drmToken

        drmEventDispatcher.addEventListener(handlerPlaybackLooper, drmEventListener)

        // fallbackToDestructiveMigration drops the stored ids on a schema change instead of
        // failing, so those licenses are then no longer tracked.
        offlineKeyIdDatabase = Room.databaseBuilder(context.applicationContext, OfflineKeyIdDatabase::class.java, "k_ids.db")
                .fallbackToDestructiveMigration()
                .build()

        withLicenseUrl(licenseConfig.licenseUrl)

        buildDrmSessionManagers()

        if (licenseReuseEnabled()) {
            restoreLicense()
        } else {
            releaseAllLicenses()
        }
    }

    /**
     * Each data source the callback creates is a DrmHttpDataSource for the current drmConfig and
     * player. Every key request carries an Authorization header whose Bearer token is fixed when
     * this runs.
     */
    private fun withLicenseUrl(url: String) {
        httpMediaDrmCallback = HttpMediaDrmCallback(url, false, object: HttpDataSource.BaseFactory() {
            override fun createDataSourceInternal(defaultRequestProperties: HttpDataSource.RequestProperties): HttpDataSource {
                return DrmHttpDataSource(drmConfig, player).also {
                    setDefaultRequestProperties(defaultRequestProperties.snapshot)
                }
            }
        }).apply {
            setKeyRequestProperty(DRM_TOKEN_HEADER_KEYNAME, "Bearer ${drmConfig.licenseConfig.drmToken}")
        }
    }

    private fun buildDrmSessionManagers() {
        // Each acquisition replaces widevineExoMediaDrm, applies L3 when forceL3Security is set,
        // and runs forced provisioning once.
        val provider = object : ExoMediaDrm.Provider {
            override fun acquireExoMediaDrm(uuid: UUID): ExoMediaDrm {
                widevineExoMediaDrm = FrameworkMediaDrm.DEFAULT_PROVIDER.acquireExoMediaDrm(uuid)

                if (drmConfig.forceL3Security) {
                    forceL3()
                }

                if (drmConfig.forceDrmCertProvisioning && !provisionAttempted) {
                    provisionDrmCertificate()
                }

                return widevineExoMediaDrm!!
            }
        }

        playbackDrmSessionManager = DefaultDrmSessionManager.Builder()
                .setUuidAndExoMediaDrmProvider(C.WIDEVINE_UUID, provider)
                .setUseDrmSessionsForClearContent(C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO)
                .setSessionKeepaliveMs(if (licenseReuseEnabled()) 300000L else C.TIME_UNSET) // 5 minutes
                .build(httpMediaDrmCallback)

        queryDrmSessionManager = DefaultDrmSessionManager.Builder()
                .setUuidAndExoMediaDrmProvider(C.WIDEVINE_UUID, provider)
                .build(httpMediaDrmCallback)

        releasingDrmSessionManager = DefaultDrmSessionManager.Builder()
                .setUuidAndExoMediaDrmProvider(C.WIDEVINE_UUID, provider)
                .build(httpMediaDrmCallback)
    }

    /**
     * Leaves provisionAttempted and the session managers untouched.
     */
    private fun resetState() {
        DrmData.initialToken = null
        licenseDownloadAttempted = false
        playbackDrmSessionPrepared = false
        currentDrmKey = null
    }

    private fun closeDb() {
        offlineKeyIdDatabase?.close()
        offlineKeyIdDatabase = null
    }

    /**
     * Only the first Widevine scheme data is used. If it has no PSSH data, nothing is downloaded
     * but the attempt is still recorded. If no Widevine entry exists at all, the flag stays false,
     * so a later call can still try.
     */
    fun downloadLicense(schemeDatas: ArrayList<DrmInitData.SchemeData>) {
        if (shouldDownload()) {
            val drmInitData = extractDrmInitData(schemeDatas)
            if (drmInitData != null) {
                // Index 0 is the single scheme data that extractDrmInitData wrapped.
                if (drmInitData[0].data != null) {
                    acquireDrmSession(drmInitData)
                } else {
                    log.w("license download for ${drmConfig.contentId} skipped - matching uuid in manifest found but no pssh")
                }
                licenseDownloadAttempted = true
            } else {
                log.w("license download for ${drmConfig.contentId} skipped - no matching uuid in manifest found")
            }
        }
    }

    /**
     * The prepared flag is set before acquiring, so releaseDrm cleans up even if acquireSession
     * throws. MODE_DOWNLOAD with a null id requests a new offline license, and its key set id
     * arrives later through onDrmKeysLoaded. Thrown errors and session error states are only
     * logged. The established event carries false here and true on the restore path.
     */
    private fun acquireDrmSession(drmInitData: DrmInitData) {
        playbackDrmSessionManager?.let {
            it.prepare()
            playbackDrmSessionPrepared = true
            it.setMode(DefaultDrmSessionManager.MODE_DOWNLOAD, null)

            var error: Exception? = null
            try {
                playbackDrmSession = it.acquireSession(playbackLooper, drmEventDispatcher,
                        Format.Builder().setDrmInitData(drmInitData).build())
                if (playbackDrmSession != null) {
                    playbackDrmSession?.error?.let { drmError ->
                        error = drmError
                    } ?: run {
                        player.publish(Event.EventDrmSessionEstablished(false))
                    }
                }
            } catch (e: Exception) {
                error = e
            }

            error?.let { throwable ->
                log.w("failed to download license for ${drmConfig.contentId}", throwable)
            }

            return
        }

        log.e("Unable to acquire drm session")
    }

    /**
     * A download needs reuse to be enabled, no earlier attempt, and an unprepared playback
     * manager. A restore during initialize prepares that manager, which then blocks any download.
     */
    private fun shouldDownload(): Boolean {
        return (!licenseDownloadAttempted && !playbackDrmSessionPrepared && licenseReuseEnabled())
    }

    /**
     * For example, maxSavedLicenses 0 disables saving and restoring, and initialize then releases
     * every stored license.
     */
    private fun licenseReuseEnabled(): Boolean {
        return licenseConfig.maxSavedLicenses > 0
    }

    private fun extractDrmInitData(extraDrmSchemeDatas: ArrayList<DrmInitData.SchemeData>): DrmInitData? {
        return extraDrmSchemeDatas.firstOrNull { it.matches(C.WIDEVINE_UUID) }?.let {
            DrmInitData(C.CENC_TYPE_cenc, it)
        }
    }

    /**
     * The saved id becomes current before the expiry check, so releaseCurrentLicense can release
     * and delete it when it has expired.
     */
    private fun restoreLicense() {
        getSavedKeyIdFor(drmConfig.contentId)?.let { ksid ->
            currentDrmKey = ksid

            if (isLicenseExpired(ksid)) {
                log.d("license for ${drmConfig.contentId} expired")
                releaseCurrentLicense()
            } else {
                acquireDrmSession(ksid)
            }
        }
    }

    /**
     * A query-mode session reports the remaining seconds, and the license counts as expired when
     * that value is 0 or less, or missing. For example, 0 means expired and 120 means valid. An
     * exception, a null session or a missing query manager also returns true, which leads to the
     * license being released.
     */
    private fun isLicenseExpired(ksid: ByteArray): Boolean {
        queryDrmSessionManager?.let { drmSessionManager ->
            drmSessionManager.prepare()
            drmSessionManager.setMode(DefaultDrmSessionManager.MODE_QUERY, ksid)
            try {
                drmSessionManager.acquireSession(playbackLooper, null,
                        Format.Builder().setDrmInitData(DrmInitData()).build())?.let { session ->
                    val pair = WidevineUtil.getLicenseDurationRemainingSec(session)
                    session.release(null)
                    return (pair?.first ?: 0L) <= 0
                }
            } catch (e: Exception) {
                log.w(e)
            } finally {
                // Pairs every prepare with a release, even when the query throws or returns early.
                drmSessionManager.release()
            }
        }

        return true
    }

    /**
     * Playback mode with a saved key set id loads the stored keys without a new download, so the
     * format carries empty DrmInitData.
     */
    private fun acquireDrmSession(ksid: ByteArray) {
        playbackDrmSessionManager?.let {
            it.prepare()
            playbackDrmSessionPrepared = true
            it.setMode(DefaultDrmSessionManager.MODE_PLAYBACK, ksid)
            var error: Exception? = null
            try {
                playbackDrmSession = it.acquireSession(playbackLooper, drmEventDispatcher,
                        Format.Builder().setDrmInitData(DrmInitData()).build())
                if (playbackDrmSession != null) {
                    playbackDrmSession?.error?.let { drmError ->
                        error = drmError
                    } ?: run {
                        log.d("license for ${drmConfig.contentId} restored")
                        player.publish(Event.EventDrmSessionEstablished(true))
                        logLicenseTimeRemaining(playbackDrmSession!!)
                    }
                }
            } catch (e: Exception) {
                error = e
            }

            error?.let { throwable ->
                log.w("failed to restore license for ${drmConfig.contentId}", throwable)
            }

            return
        }

        log.e("Unable to acquire drm session")
    }

    /**
     * Release mode asks for the offline license to be released. The acquired session is released
     * immediately, and an Exception is logged rather than passed on.
     */
    private fun releaseLicense(ksid: ByteArray) {
        releasingDrmSessionManager?.let { drmSessionManager ->
            drmSessionManager.prepare()
            drmSessionManager.setMode(DefaultDrmSessionManager.MODE_RELEASE, ksid)
            try {
                drmSessionManager.acquireSession(playbackLooper, null,
                        Format.Builder().setDrmInitData(DrmInitData()).build())?.let { session ->
                    session.release(null)
                }
            } catch (e: Exception) {
                log.w(e)
            } finally {
                drmSessionManager.release()
            }
        }
    }

    /**
     * The finally block deletes the saved id and clears the current key even when the release
     * throws.
     */
    fun releaseCurrentLicense() {
        try {
            currentDrmKey?.let { ksid ->
                releaseLicense(ksid)
                log.d("license for ${drmConfig.contentId} released")
            }
        } catch (throwable: Throwable) {
            log.e(throwable)
        } finally {
            clearCurrentKeyId()
        }
    }

    /**
     * Deletes only the database record and the in-memory key. It does not release the license
     * itself.
     */
    fun clearCurrentKeyId() {
        deleteSavedKeyIdFor(drmConfig.contentId)
        currentDrmKey = null
    }

    /**
     * Blocks the caller until done. Each row is deleted even when its release fails.
     */
    private fun releaseAllLicenses() {
        runBlocking(Dispatchers.Default) {
            offlineKeyIdDatabase?.keyIdDao()?.let {
                it.getAllSavedKeyIds().forEach { entity ->
                    try {
                        releaseLicense(base64DecodeKeySetIdString(entity.keyIdBase64))
                        log.d("license for ${entity.contentId} released")
                    } catch (throwable: Throwable) {
                        log.e(throwable)
                    } finally {
                        it.deleteSavedKeyIdFor(entity.contentId)
                    }
                }
            }
        }
        currentDrmKey = null
        log.d("all licenses released")
    }

    /**
     * For example, with maxSavedLicenses 3 and 5 saved ids, toRelease is 2, and the first two rows
     * returned by getAllSavedKeyIds are released and deleted. The DAO query decides which rows
     * come first.
     */
    private fun releaseOldestLicenses() {
        offlineKeyIdDatabase?.keyIdDao()?.let {
            val entries = it.countSavedKeyIds()
            val toRelease = entries - licenseConfig.maxSavedLicenses
            if (toRelease > 0) {
                it.getAllSavedKeyIds().take(toRelease).forEach { entity ->
                    try {
                        releaseLicense(base64DecodeKeySetIdString(entity.keyIdBase64))
                        log.d("license for ${entity.contentId} released")
                    } catch (throwable: Throwable) {
                        log.e(throwable)
                    } finally {
                        it.deleteSavedKeyIdFor(entity.contentId)
                    }
                }
                log.d("first $toRelease licenses released")
            }
        }
    }

    /**
     * The new id is saved before trimming runs, so it counts toward the cap.
     */
    private fun saveKeyId(contentId: String, byteArray: ByteArray) {
        runBlocking(Dispatchers.Default) {
            offlineKeyIdDatabase?.keyIdDao()?.let { keyIdDao ->
                keyIdDao.saveKeyId(OfflineKeyIdEntity(contentId, base64EncodeKeySetIdBytes(byteArray)))
            }

            releaseOldestLicenses()
        }
    }

    /**
     * Returns null when the database is closed or no row exists for contentId.
     */
    private fun getSavedKeyIdFor(contentId: String): ByteArray? {
        return runBlocking(Dispatchers.Default) {
            offlineKeyIdDatabase?.keyIdDao()?.getSavedKeyIdFor(contentId)?.let { encodedKeySetId ->
                base64DecodeKeySetIdString(encodedKeySetId)
            }
        }
    }

    private fun deleteSavedKeyIdFor(contentId: String) {
        runBlocking(Dispatchers.Default) {
            offlineKeyIdDatabase?.keyIdDao()?.deleteSavedKeyIdFor(contentId)
        }
    }

    /**
     * The listener is removed first, so events from this release do not reach it. The finally
     * block drops the references even if a release throws. Nothing is released unless a playback
     * acquisition prepared the manager.
     */
    private fun releaseDrm() {
        drmEventDispatcher.removeEventListener(drmEventListener)

        if (playbackDrmSessionPrepared) {
            try {
                playbackDrmSession?.release(drmEventDispatcher)
                playbackDrmSessionManager?.release()
            } catch (throwable: Throwable) {
                log.e(throwable)
            } finally {
                playbackDrmSession = null
                playbackDrmSessionManager = null
                widevineExoMediaDrm = null
            }
        }
    }

    /**
     * Decoding and encoding use the same flags, so stored strings round-trip to the same bytes.
     */
    private fun base64DecodeKeySetIdString(keyIdBase64: String): ByteArray {
        return Base64.decode(keyIdBase64, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }

    /**
     * A null id is stored as the encoding of an empty array.
     */
    private fun base64EncodeKeySetIdBytes(keyIdBytes: ByteArray?): String {
        return Base64.encodeToString(if (keyIdBytes != null) keyIdBytes else byteArrayOf(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }

    /** Clears all saved key ids and provisions a new device certificate. */
    private fun provisionDrmCertificate() {
        // Deletes the database rows without calling releaseLicense for them.
        clearAllKeyIds()

        try {
            // The request is executed on the IO dispatcher while the calling thread blocks, and
            // the response is handed back to the DRM. The return skips the warning below, and the
            // finally block marks the attempt in every case.
            widevineExoMediaDrm?.let {
                it.provisionRequest?.run {
                    provideProvisionResponse(runBlocking(Dispatchers.IO) {
                        httpMediaDrmCallback.executeProvisionRequest(C.WIDEVINE_UUID, this@run)
                    })

                    return
                }
            }

            log.w("Unable to execute provision request. isNullMediaDrm=${widevineExoMediaDrm == null} isNullRequest=${widevineExoMediaDrm?.provisionRequest == null}")
        } catch (e: Exception) {
            log.w("Provision request failed", e)
        } finally {
            provisionAttempted = true
        }
    }

    private fun clearAllKeyIds() {
        runBlocking(Dispatchers.Default) {
            offlineKeyIdDatabase?.keyIdDao()?.let {
                it.getAllSavedKeyIds().forEach { entity ->
                    it.deleteSavedKeyIdFor(entity.contentId)
                }
            }
        }
    }

    /**
     * A null response or a failure to apply the response is only logged.
     */
    private fun provideProvisionResponse(response: ByteArray?) {
        response?.let {
            widevineExoMediaDrm?.let { drm ->
                try {
                    drm.provideProvisionResponse(it)
                } catch (t: Throwable) {
                    log.e(t)
                }
            } ?: run {
                log.w("Unable to provide provision response to null drm obj")
            }
            return
        }

        log.w("No provision response to provide")
    }

    /**
     * Runs right after the provider acquires the DRM, before any session opens on it. Failures are
     * only logged.
     */
    private fun forceL3() {
        try {
            widevineExoMediaDrm?.setPropertyString(KEYNAME_SECURITY_LEVEL, SECURITY_LEVEL_L3)
        } catch (e: Exception) {
            log.w(e)
        }
    }

    fun isL3(): Boolean {
        return getCurrentSecurityLevel() == SECURITY_LEVEL_L3
    }

    /**
     * Returns an empty string when no DRM has been acquired yet or the property read fails, so
     * isL3 is then false.
     */
    fun getCurrentSecurityLevel(): String {
        return try {
            widevineExoMediaDrm?.getPropertyString(KEYNAME_SECURITY_LEVEL) ?: ""
        } catch (e: Exception) {
            log.w(e)
            ""
        }
    }

    companion object {
        const val DRM_TOKEN_HEADER_KEYNAME = "Authorization"
        private const val KEYNAME_SECURITY_LEVEL = "securityLevel"
        private const val SECURITY_LEVEL_L3 = "L3"
    }
}
