/*
 * Drives live and on-demand playback through a conflated broadcast channel of StreamState, which
 * starts as Stopped and always holds the latest step. Every start goes through startStream, which
 * reads the latest auth state and then starts a session at once, waits for a pending login, or
 * runs a login first. Live sessions hand control to an AdobeSessionManager, whose session-state
 * channel is turned into Playing or Stopped states by a listener job. The auth subscription opened
 * in startStream is shared by the login wait and the logout listener. stopStreamSession cancels
 * that subscription, the session subscription and the manager, which ends those loops.
 */
package com.velbelix.lib.media.player

import com.velbelix.lib.auth.AuthStateInteractor
import com.velbelix.lib.common.isNotNullAndIsActive
import com.velbelix.sportsnet.data.AuthState
import com.velbelix.sportsnet.data.SessionState
import com.velbelix.sportsnet.data.SessionState.Companion.toAtHome
import com.velbelix.sportsnet.data.StreamException
import com.velbelix.sportsnet.data.StreamInfo
import com.velbelix.sportsnet.data.StreamState
import com.velbelix.sportsnet.data.Vod
import com.velbelix.sportsnet.data.VodJson
import com.velbelix.sportsnet.network.LiveStreamRepository
import com.velbelix.sportsnet.network.VodStreamRepository

import kotlin.coroutines.coroutineContext
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.channels.ConflatedBroadcastChannel
import kotlinx.coroutines.channels.ReceiveChannel

import org.threeten.bp.Duration

import timber.log.Timber

/**
 * adobeSessionManagerFactory is invoked once per live session start, so each live session gets its
 * own manager; vodStreamUrl is passed to asVod when a VOD is resolved from a bare id.
 */
@Suppress("ExperimentalCoroutinesApi", "unused")
class StreamStateInteractor(
    private val authStateInteractor: AuthStateInteractor,
    private val liveStreamRepository: LiveStreamRepository,
    private val vodStreamRepository: VodStreamRepository,
    private val adobeSessionManagerFactory: () -> AdobeSessionManager,
    internal val vodStreamUrl: String
) {

    private var adobeSessionListenerJob: Job? = null
    private var networkChangeJob: Job? = null
    /**
     * A single subscription that is read in turn by startStreamAfterLogin and by the logout
     * listener; stopStreamSession cancels it and sets it to null, which is the signal both loops
     * check.
     */
    private var authStateReceiveChannel: ReceiveChannel<AuthState>? = null
    private var adobeSessionStateReceiveChannel: ReceiveChannel<SessionState>? = null

    private var logoutListenerJob: Job? = null

    /**
     * Conflated, so a new subscriber gets only the newest state. The initial Stopped value means
     * valueOrNull is non-null from the start.
     */
    val streamStateBroadcastChannel: ConflatedBroadcastChannel<StreamState> =
        ConflatedBroadcastChannel<StreamState>(StreamState.Stopped())

    /**
     * Cancelled and cleared by stopStreamSession; nothing else here assigns it.
     */
    internal var streamSessionJob: Job? = null
    /**
     * Set for live sessions only and cleared on stop, so pause, resume and network refresh do
     * nothing for VOD or when stopped.
     */
    private var adobeSessionManager: AdobeSessionManager? = null

    /**
     * Stops any running session, publishes Starting and runs the start flow, including any login
     * wait, in a job of [scope].
     */
    fun startLiveStream(scope: CoroutineScope, softStart: Boolean = false) {
        scope.launch { startLiveStreamSession(softStart, scope) }
    }

    @Throws(InterruptedException::class)
    fun startVodStream(scope: CoroutineScope, vodId: String, softStart: Boolean = false) {
        // Returns at once; the start flow runs in a new job of scope, so its exceptions propagate
        // through that scope.
        scope.launch { startVodSingleSession(softStart, vodId, scope) }
    }

    fun startVodStream(scope: CoroutineScope, vodList: List<VodJson>, softStart: Boolean = false) {
        scope.launch { startVodPlaylistSession(softStart, vodList, scope) }
    }

    /**
     * runBlocking holds the calling thread until the check finishes. A resume happens only while a
     * live stream is Playing and the manager's latest session state is valid; a missing manager or
     * state makes the == true test fail.
     */
    fun resumeStream() {
        runBlocking {
            val currentStreamState = streamStateBroadcastChannel.valueOrNull

            if (currentStreamState is StreamState.Playing && currentStreamState.streamInfo is StreamInfo.Live) {
                if (adobeSessionManager?.sessionStateBroadcastChannel?.valueOrNull?.isValid() == true) {
                    Timber.d("Stream resumed")
                    // The field is a var, so it is read again here; the check above already proved
                    // it non-null.
                    adobeSessionManager!!.resumeSession()
                }
            }
        }
    }

    /**
     * Unlike resumeStream, this does not check session validity before pausing.
     */
    fun pauseStream() {
        runBlocking {
            val currentStreamState = streamStateBroadcastChannel.valueOrNull

            if (currentStreamState is StreamState.Playing && currentStreamState.streamInfo is StreamInfo.Live) {
                Timber.d("Stream paused")
                adobeSessionManager?.pauseSession()
            }
        }
    }

    /**
     * The new job replaces the stored reference without cancelling an earlier one. When logged in,
     * the HBA refresh is skipped silently if no manager exists; otherwise the whole stream is
     * stopped.
     */
    fun updateSessionOnNetworkChange(scope: CoroutineScope, isUserOnASpectrumModem: Boolean) {

        networkChangeJob = scope.launch {

            // A channel with no value yet gives null, which takes the not-logged-in branch.
            val loginState = authStateInteractor.loginStateChannel.valueOrNull
            if (loginState != null && loginState.isLoggedIn()) {
                Timber.d("Updating concurrency session on network change ")
                adobeSessionManager?.refreshSessionHba(isUserOnASpectrumModem)
            } else {
                Timber.e("Session valid but user not logged in.")
                stopStream()
            }
        }
    }

    /**
     * Passing the current state carries its soft-start flag into the published Stopped state.
     */
    suspend fun stopStream(reason: StreamException? = null) = stopStreamSession(streamStateBroadcastChannel.valueOrNull, reason)

    /**
     * Returns true once a live session starts or a VOD playlist is published, and false when the
     * flow ends in a stop or a cancelled login wait.
     */
    internal suspend fun startStream(streamState: StreamState.Starting, softStart: Boolean): Boolean {

        val newStreamState = when (streamState.preStreamInfo) {
            is StreamState.PreStreamInfo.VodSingleWithoutInfo -> {

                // Throws VodIdNotFoundException when the repository has no VOD for the id.
                val vod = vodStreamRepository.getVod((streamState.preStreamInfo as StreamState.PreStreamInfo.VodSingleWithoutInfo).vodId)?.asVod(vodStreamUrl)
                    ?: throw StreamException.VodIdNotFoundException

                // Handed on, so the logout listener judges the VOD itself and not its bare id.
                streamState.copy(preStreamInfo = StreamState.PreStreamInfo.VodSingle(vod))
                    .also { streamStateBroadcastChannel.trySend(it) }
            }
            else -> streamState
        }

        // The previous subscription, if any, is replaced here without being cancelled.
        authStateReceiveChannel = authStateInteractor.loginStateChannel.openSubscription()

        // On a conflated broadcast the first receive yields the current value; a closed channel
        // gives null, which makes canStart false.
        val mostRecentAuthState = authStateReceiveChannel!!.receiveCatching().getOrNull()

        val canStart = if (mostRecentAuthState != null) mostRecentAuthState.canStartStream(newStreamState.preStreamInfo) else false

        // Example: logged out with softStart false falls to the last branch and logs in; pending
        // with softStart true waits; pending soft login with softStart false logs in right away.
        return when {

            canStart -> {
                // Live streams always go through loginThenStartStream, even when the auth state
                // already allows them.
                when (newStreamState.preStreamInfo) {
                    is StreamState.PreStreamInfo.Live -> loginThenStartStream(streamState = newStreamState)
                    is StreamState.PreStreamInfo.VodPlaylist,
                    is StreamState.PreStreamInfo.VodSingle -> startStreamSession(newStreamState, mostRecentAuthState!!)
                    else -> throw StreamException.VodIdNotFoundException
                }
            }

            mostRecentAuthState != null && mostRecentAuthState.isPending() -> {
                if (softStart)
                    startStreamAfterLogin(streamState = newStreamState, softStart = softStart)
                else {
                    when {
                        mostRecentAuthState.isPendingSoftLogin() -> loginThenStartStream(streamState = newStreamState)

                        else -> startStreamAfterLogin(streamState = newStreamState, softStart = softStart)
                    }
                }
            }

            else -> {
                // A soft start the user has no rights for publishes a soft Stopped state instead
                // of asking for login.
                if (softStart) {
                    stopStreamSession(newStreamState)
                    false
                } else
                    loginThenStartStream(streamState = newStreamState)
            }
        }
    }

    /**
     * Rechecks the rights so a caller that skipped the login flow gets false rather than a
     * session.
     */
    private suspend fun startStreamSession(startingStreamState: StreamState.Starting, authState: AuthState): Boolean {

        Timber.d("Login success, startStreamSession")

        if (!authState.canStartStream(startingStreamState.preStreamInfo)) {
            Timber.e("Trying to start stream when pre login flow should have been called.")
            return false
        }

        //we need to be able to stop the player when logout occur's so listen for logout event
        startLogoutListener(CoroutineScope(coroutineContext))

        // The cast throws ClassCastException if a Live start arrives with an auth state other than
        // LoggedIn.
        return when (startingStreamState.preStreamInfo) {
            is StreamState.PreStreamInfo.Live -> startLiveStreamSession(startingStreamState, authState as AuthState.LoggedIn)
            is StreamState.PreStreamInfo.VodPlaylist, is StreamState.PreStreamInfo.VodSingle -> startVodStreamSession(startingStreamState, authState)
            else -> throw StreamException.VodIdNotFoundException
        }
    }

    /**
     * A single VOD becomes a one-item list, so both cases are published as a VodPlaylist. Example:
     * three VODs, one protected, user not authorized gives a two-item playlist; an empty result is
     * still published as Playing.
     */
    private suspend fun startVodStreamSession(startingStreamState: StreamState.Starting, authState: AuthState): Boolean {

        val playlist: List<Vod> = when (val preStreamInfo = startingStreamState.preStreamInfo) {
            is StreamState.PreStreamInfo.VodPlaylist -> preStreamInfo.vodFeed
            else -> listOf((preStreamInfo as StreamState.PreStreamInfo.VodSingle).vod)
        }

        playlist.forEach {
            Timber.d("Playing ${if (it.isProtected) "Protected " else ""}vod: ${it.title}.")
        }

        val authorizedPlaylist = playlist.filter { !it.isProtected || authState.isAuthorized() }
            .map { vod ->
                addDurationToVod(vod)
            }

        streamStateBroadcastChannel.trySend(StreamState.Playing(StreamInfo.VodPlaylist(authorizedPlaylist)))

        return true
    }

    /**
     * Mutates the given Vod and returns that same object. It throws VodIdNotFoundException if the
     * repository no longer has the id, which aborts the whole playlist.
     */
    private suspend fun addDurationToVod(vod: Vod): Vod {
        val vodFromId = vodStreamRepository.getVod(vod.id) ?: throw StreamException.VodIdNotFoundException
        // The repository duration is read as seconds; a null duration leaves the VOD with none.
        vod.duration = vodFromId.duration?.seconds
        return vod
    }

    /**
     * The cast requires a Success authorize state and throws otherwise; a missing household id is
     * sent as an empty string.
     */
    private suspend fun startLiveStreamSession(startingStreamState: StreamState.Starting, authState: AuthState.LoggedIn): Boolean {
        val success = authState.authorizeState as AuthState.AuthorizeState.Success
        val householdId = authState.loggedInData.getHouseholdIdWithFallbacks() ?: ""

        val liveStreamResult =
            liveStreamRepository.validateZipGetLiveStream(
                authToken = success.token,
                householdId = householdId,
                zipCode = authState.loggedInData.zipCode
            )

        Timber.d("LiveStreamResult: $liveStreamResult")

        adobeSessionManager = adobeSessionManagerFactory.invoke()

        // Launched before startSession; because the subscription is conflated, it still sees the
        // latest session state even if it opens after the session starts.
        startAdobeSessionStateListener(CoroutineScope(coroutineContext))

        val manager = adobeSessionManager!!

        val sessionState =
            manager.startSession(
                authToken = success.token,
                session = liveStreamResult
            )

        // Playing is not published here; the session listener publishes it. Invalid is handled
        // here because that listener only stops a stream that is already Playing.
        return when (sessionState) {
            is SessionState.Invalid -> {
                stopStreamSession(startingStreamState, sessionState.reason)
                false
            }
            else -> true
        }
    }

    private suspend fun loginThenStartStream(streamState: StreamState.Starting): Boolean {

        Timber.d("Logging in before starting stream")

        // PendingLogin is published as not soft, since this path always prompts for login.
        streamStateBroadcastChannel.trySend(
            StreamState.PendingLogin(streamState.preStreamInfo, false)
        )

        //start the login process
        val loginState =
            authStateInteractor.loginAsync(CoroutineScope(coroutineContext)).await()

        val canStart = loginState.canStartStream(streamState.preStreamInfo)

        return when {
            canStart -> {
                // Starting is published again after login so observers leave PendingLogin before
                // the session starts.
                val startingState = StreamState.Starting(preStreamInfo = streamState.preStreamInfo, softStart = streamState.softStart)
                streamStateBroadcastChannel.trySend(startingState)
                startStreamSession(startingState, loginState)
            }
            else -> {
                // NotAuthorizedException is given only when the user logged in but lacks
                // authorization; any other failure stops with no reason.
                stopStreamSession(
                    streamState,
                    if (loginState.isLoggedIn() && loginState.isNotAuthorized())
                        StreamException.NotAuthorizedException
                    else
                        null
                )
                false
            }
        }

    }

    /**
     * Publishes PendingLogin, then waits on the shared subscription for the first state that is
     * not pending, and acts on it.
     */
    private suspend fun startStreamAfterLogin(streamState: StreamState.Starting, softStart: Boolean): Boolean {
        streamStateBroadcastChannel.trySend(
            StreamState.PendingLogin(streamState.preStreamInfo, softStart)
        )

        Timber.d("Login listener started")

        //wait for auth state to be fully set.
        var loginState: AuthState? = null
        // The loop also ends without a state when stopStreamSession cancels or nulls the
        // subscription, which yields false below.
        while (authStateReceiveChannel != null && !authStateReceiveChannel!!.isClosedForReceive) {
            val receivedState = authStateReceiveChannel!!.receive()
            if (!receivedState.isPending()) {
                loginState = receivedState
                break
            }
        }

        return if (loginState != null) {

            Timber.d("Login listener finished")

            // True means the new login state still does not allow this stream.
            val isCancelable: Boolean = !loginState.canStartStream(streamState.preStreamInfo)

            when {
                !isCancelable -> {
                    streamStateBroadcastChannel.trySend(
                        streamState

                    )
                    startStreamSession(streamState, loginState)
                }

                // A failed authorization after a real login stops with a reason instead of
                // retrying.
                !softStart && loginState.isLoggedIn() && loginState.didAuthorizeFail -> {
                    stopStreamSession(streamState, StreamException.NotAuthorizedException)
                    false
                }

                // Example: softStart false and logged in without a failed authorization leads to a
                // full login; softStart true is retried only if the user is authorized or
                // pre-authorized.
                !softStart || loginState.run { isAuthorized() || isPreAuthorized() } -> {

                    loginThenStartStream(streamState = streamState)
                }

                else -> {
                    stopStreamSession(streamState)
                    false
                }
            }

        } else {

            Timber.w("Login listener canceled")
            false
        }


    }

    /**
     * Cancels jobs and subscriptions before publishing Stopped, so the listener loops end. The
     * manager is stopped last. A channel is nulled only if its cancel did not throw.
     */
    private suspend fun stopStreamSession(streamState: StreamState?, reason: StreamException? = null): Unit = coroutineScope {

        Timber.d("Stopped stream.")

        streamSessionJob?.cancel()
        streamSessionJob = null

        try {
            authStateReceiveChannel?.cancel()
            authStateReceiveChannel = null
        } catch (e: ClosedReceiveChannelException) {
        }

        try {
            adobeSessionStateReceiveChannel?.cancel()
            adobeSessionStateReceiveChannel = null
        } catch (e: ClosedReceiveChannelException) {
        }

        // A null state, as passed by the listeners, gives a non-soft Stopped.
        val isSoftStart = streamState != null && streamState.isSoftStart

        val stoppedState = StreamState.Stopped(reason, isSoftStart)

        if (!streamStateBroadcastChannel.isClosedForSend) streamStateBroadcastChannel.trySend(stoppedState)
        adobeSessionManager?.stopSession()
        adobeSessionManager = null
    }

    /**
     * Replaces any active session listener, so each live start leaves only one loop feeding stream
     * states.
     */
    private fun startAdobeSessionStateListener(scope: CoroutineScope): Job {
        if (adobeSessionListenerJob.isNotNullAndIsActive()) {
            adobeSessionListenerJob?.cancel()
        }

        adobeSessionListenerJob = scope.launch {
            Timber.d("Session listener started")

            // Read when the job runs; the !! throws if a stop has already cleared the manager.
            val manager = adobeSessionManager!!

            adobeSessionStateReceiveChannel = manager.sessionStateBroadcastChannel.openSubscription()

            while (adobeSessionStateReceiveChannel != null && !adobeSessionStateReceiveChannel!!.isClosedForReceive) {
                val sessionState = adobeSessionStateReceiveChannel!!.receive()
                Timber.d("SessionState: $sessionState")

                when (sessionState) {
                    is SessionState.Valid -> {
                        // Valid and ValidConcurrencyOff are converted with toAtHome, so every
                        // Playing live state carries at-home session info.
                        val vod = StreamInfo.Live(toAtHome(sessionState))
                        streamStateBroadcastChannel.trySend(StreamState.Playing(vod))
                    }

                    is SessionState.ValidAtHome -> {
                        val vod = StreamInfo.Live(sessionState)
                        streamStateBroadcastChannel.trySend(StreamState.Playing(vod))
                    }

                    is SessionState.ValidConcurrencyOff -> {
                        val vod = StreamInfo.Live(toAtHome(sessionState))
                        streamStateBroadcastChannel.trySend(StreamState.Playing(vod))
                    }

                    // Only stop the stream when it is currently playing
                    is SessionState.Invalid -> {
                        if (streamStateBroadcastChannel.valueOrNull is StreamState.Playing) {
                            // Passing null makes this stop non-soft, whatever the original start
                            // was.
                            stopStreamSession(null, sessionState.reason)
                        }
                    }
                }
            }

            Timber.d("Session listener stopped")
        }

        return adobeSessionListenerJob!!
    }

    /**
     * Unlike the session listener, an active logout listener is kept and returned, not replaced.
     */
    private fun startLogoutListener(scope: CoroutineScope): Job {
        if (logoutListenerJob.isNotNullAndIsActive()) {
            return logoutListenerJob!!
        }

        logoutListenerJob = scope.launch {
            Timber.d("Logout listener started")

            // The loop ends on a logout while the stream requires authorization, or when the
            // subscription is cancelled or nulled. Either way it reaches stopStreamSession below.
            while ((authStateReceiveChannel != null && !authStateReceiveChannel!!.isClosedForReceive)) {
                try {
                    val authState = authStateReceiveChannel!!.receive()

                    if (authState is AuthState.NotLoggedIn) {
                        //if stream requires authorize state and we got logout, we need to kill stream;
                        //if stream does not require authorize then we simply continue to ignore this state.
                        val currentStreamState = streamStateBroadcastChannel.valueOrNull
                        // With no current state, the stream is treated as needing authorization.
                        val doesStreamRequireAuthState = currentStreamState?.requiresAuthorize ?: true

                        if (doesStreamRequireAuthState) {
                            break
                        }
                    }
                } catch (t: ClosedReceiveChannelException) {
                }
            }

            stopStreamSession(null)

            Timber.d("Logout listener stopped")
        }

        return logoutListenerJob!!
    }

    companion object {
        /**
         * Fifteen minutes in milliseconds: 15 × 60 × 1000 = 900000.
         */
        val NETWORK_CHANGE_DELAY = Duration.ofMinutes(15).toMillis()
    }
}
