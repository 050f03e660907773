/*
 * Manages a playback concurrency session through SessionApi and publishes the current SessionState
 * on a conflated broadcast channel, which callers read for the latest value. Starting a session
 * loads the provider, the in-home flag and the household id from the auth interactor. It then
 * either marks the session at home, opens a remote session and starts a heartbeat loop, or falls
 * back to a concurrency-off state when a 409 violation isn't enforced. The heartbeat validates the
 * remote session repeatedly, takes its next delay from the response headers, and stops the session
 * on failure. Pause, resume, in-home changes and stop all share the heartbeatStop flag, which the
 * loop reads before each validation.
 */
package com.velbelix.lib.media.player

import android.net.Uri
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.velbelix.lib.auth.AuthStateInteractor
import com.velbelix.lib.common.AppState
import com.velbelix.lib.common.isNotNullAndIsActive
import com.velbelix.lib.media.player.analytics.PlayerAnalytics
import com.velbelix.sportsnet.data.ConcurrencyErrorContainerJson
import com.velbelix.sportsnet.data.ConcurrencyErrorJson
import com.velbelix.sportsnet.data.ProviderJson
import com.velbelix.sportsnet.data.SessionJson
import com.velbelix.sportsnet.data.SessionState
import com.velbelix.sportsnet.data.StreamException
import com.velbelix.sportsnet.network.interfaces.SessionApi
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.ConflatedBroadcastChannel
import okhttp3.Credentials
import timber.log.Timber

/**
 * concurrencyEnforced decides what a 409 violation does: when true it throws or stops the session,
 * and when false playback continues in ValidConcurrencyOff.
 */
class AdobeSessionManager(
    internal val sessionApi: SessionApi,
    private val authStateInteractor: AuthStateInteractor,
    private val appStateProvider: () -> AppState,
    private val concurrencyEnforced: Boolean
) {

    /**
     * Conflated, so valueOrNull and new subscribers see only the latest state.
     * initConcurrencySession replaces this channel after a stop has closed it, so any reference
     * held to the old one stays closed.
     */
    var sessionStateBroadcastChannel = ConflatedBroadcastChannel<SessionState>()

    /**
     * The loop reads this only at the top of each iteration, so setting it ends the loop after the
     * current validation and delay rather than cancelling the job.
     */
    private var heartbeatStop = false
    /**
     * True only when the provider enables in-home and the user is at home. While it is true, init
     * skips the remote session and validation ignores 409 responses.
     */
    private var lastHbaStatusResult = false
    /**
     * Filled by updateLocalMetadata. Every session API call needs both this value and
     * userSessionIdResult.
     */
    internal var lastSelectedProviderResult: ProviderJson? = null
    internal var userSessionIdResult: String? = null
    private var heartBeatJob: Job? = null
    /**
     * Remembered so that resumeSession can relaunch the loop in the same scope.
     */
    private var heartbeatScope: CoroutineScope? = null
    /**
     * Milliseconds between heartbeats. It starts at 5000 and is replaced by getTimeDiff after each
     * successful init or validation.
     */
    private var heartbeatDelay = 5 * 1000L
    private var encodedAuthValue: String? = null

    private val enforcementDisabled: Boolean
        get() = !concurrencyEnforced

    /**
     * The Basic credential is built on first access and then reused for every API call.
     */
    internal val encodedAuth: String
        get() {
            if (encodedAuthValue == null) {
                encodedAuthValue =
                    Credentials.basic("YOUR_CLIENT_ID", "")
            }

            return encodedAuthValue!!
        }

    suspend fun startSession(authToken: String, session: SessionJson): SessionState {
        return initConcurrencySession(authToken, session)
    }

    /**
     * Relaunches the loop only when the latest state is Valid, a scope was remembered, and no
     * heartbeat job is still active. In every other case, clearing the flag just lets an already
     * running loop continue.
     */
    fun resumeSession() {
        Timber.d("Resume heartbeat")
        heartbeatStop = false
        val state = sessionStateBroadcastChannel.valueOrNull as? SessionState.Valid
        val scope = heartbeatScope
        if (state != null && scope != null && !heartBeatJob.isNotNullAndIsActive()) {
            startHeartbeat(scope, state)
        }
    }

    /**
     * Only raises the flag. The job keeps running until the loop next checks it.
     */
    fun pauseSession() {
        Timber.d("Pause heartbeat")
        heartbeatStop = true
    }

    /**
     * Returns early when no state has been published or the provider doesn't enable in-home.
     * Moving home from Valid stops the heartbeat, publishes ValidAtHome and deletes the remote
     * session. From ValidConcurrencyOff there is no remote session, so only the state changes.
     * Leaving home from ValidAtHome opens a fresh concurrency session.
     */
    suspend fun refreshSessionHba(isUserOnASpectrumModem: Boolean) {
        val currentState = sessionStateBroadcastChannel.valueOrNull ?: return
        if (!lastSelectedProviderResult!!.enableInHome) {
            return
        }

        // Stored even when no transition follows, because validateConcurrencySession reads it to
        // decide whether to ignore 409s.
        lastHbaStatusResult = isUserOnASpectrumModem

        if (currentState is SessionState.Valid) {
            if (isUserOnASpectrumModem) {
                PlayerAnalytics.reportInHomeTransition(appStateProvider(), true)

                val newState =
                    SessionState.ValidAtHome(currentState.authToken, currentState.session)
                heartbeatStop = true
                sessionStateBroadcastChannel.trySend(newState)
                deleteConcurrencySession(currentState.concurrencySessionId)
            }
        } else if (currentState is SessionState.ValidConcurrencyOff) {
            if (isUserOnASpectrumModem) {
                PlayerAnalytics.reportInHomeTransition(appStateProvider(), true)

                val newState =
                    SessionState.ValidAtHome(currentState.authToken, currentState.session)
                heartbeatStop = true
                sessionStateBroadcastChannel.trySend(newState)
            }
        } else if (currentState is SessionState.ValidAtHome && !isUserOnASpectrumModem) {
            PlayerAnalytics.reportInHomeTransition(appStateProvider(), false)
            initConcurrencySession(currentState.authToken, currentState.session)
        }
    }

    /**
     * Only a Valid state carries a concurrency session id, so the remote delete happens only from
     * that state.
     */
    suspend fun stopSession() {
        val currentState = sessionStateBroadcastChannel.valueOrNull
        stopSession(
            reason = null,
            concurrencySessionId = (currentState as? SessionState.Valid)?.concurrencySessionId
        )
    }

    /**
     * Sends Invalid with the reason and closes the channel at most once. Later calls skip the send
     * but still delete the given session.
     */
    internal suspend fun stopSession(reason: StreamException?, concurrencySessionId: String?) {
        heartbeatStop = true

        if (!sessionStateBroadcastChannel.isClosedForSend) {
            sessionStateBroadcastChannel.trySend(SessionState.Invalid(reason))
            sessionStateBroadcastChannel.close()
        }

        if (concurrencySessionId != null) {
            deleteConcurrencySession(concurrencySessionId)
        }
    }

    internal suspend fun initConcurrencySession(
        authToken: String,
        session: SessionJson
    ): SessionState {
        // A closed channel can't carry new states, so a new one is created. Subscribers must read
        // the property again to follow it.
        if (sessionStateBroadcastChannel.isClosedForSend) {
            sessionStateBroadcastChannel = ConflatedBroadcastChannel()
        }

        // Refreshes the cached provider, in-home flag and household id before the checks below use
        // them.
        updateLocalMetadata()

        Timber.d("hba: $lastHbaStatusResult")
        // At home, no remote session is opened and the heartbeat stays stopped.
        if (lastHbaStatusResult) {
            heartbeatStop = true
            val invalidHomeSession = SessionState.ValidAtHome(authToken, session)
            sessionStateBroadcastChannel.trySend(invalidHomeSession)
            return invalidHomeSession
        }

        if (lastSelectedProviderResult == null || userSessionIdResult == null) {
            Timber.e("User info could not be found to initiate concurrency session")
            stopSession(reason = null, concurrencySessionId = null)
            return SessionState.Invalid()
        }

        val response = withContext(Dispatchers.IO) {
            sessionApi.intializeSession(
                encodedAuth,
                lastSelectedProviderResult!!.id,
                Uri.encode(userSessionIdResult!!)
            )
        }

        if (response.isSuccessful) {
            // The location header holds the concurrency session id that later validate and delete
            // calls send.
            val sessionId = response.headers()["location"]!!
            val sessionState = SessionState.Valid(authToken, session, sessionId)
            val dateHeader = response.headers()["date"]!!
            val expiresHeader = response.headers()["expires"]!!
            // For example, an expires header 60 seconds after the date header gives 60000 - 5000 =
            // 55000 ms.
            val diff = getTimeDiff(dateHeader, expiresHeader)
            sessionStateBroadcastChannel.trySend(sessionState)
            heartbeatStop = false
            heartbeatDelay = diff
            // The scope is built from the caller's coroutine context, so the heartbeat job runs
            // under the caller's Job and ends when that Job is cancelled.
            startHeartbeat(CoroutineScope(coroutineContext), sessionState)
            return sessionState
        } else if (response.code() == 409) {
            // A body that doesn't match the error schema yields null, and the analytics then
            // report N/A.
            val errorJson = try { parseSessionError(response.errorBody()!!.string()) }
            catch (ex: JsonDataException) {
                Timber.e(ex, "Unable to parse ConcurrencyErrorJson")
                null
            }

            val policyAndRule = errorJson?.let { "${it.policyName} | ${it.ruleName}" } ?: "N/A"
            val appState = appStateProvider()
            PlayerAnalytics.Stream.Live.reportConcurrencyViolation(appState, policyAndRule)

            // When enforcement is off, the violation is reported as ignored and playback goes on
            // with no heartbeat.
            if (enforcementDisabled) {
                PlayerAnalytics.Stream.Live.reportConcurrencyViolationIgnored(appState, policyAndRule)
                val sessionState = SessionState.ValidConcurrencyOff(authToken, session)
                sessionStateBroadcastChannel.trySend(sessionState)
                heartbeatStop = true
                return sessionState
            } else {
                Timber.d("Init session concurrency violation")
                // When enforced, the caller gets the violation message, or an empty message if the
                // body couldn't be parsed. The channel is left open.
                throw StreamException.ConcurrencyViolationException(errorJson?.message.orEmpty())
            }
        }
        // Any other failed response closes the channel with Invalid and sends no delete.
        stopSession(reason = null, concurrencySessionId = null)
        return SessionState.Invalid()
    }

    /**
     * If the call throws a StreamException, the session is stopped with that exception as the
     * reason and the remote session is deleted.
     */
    internal suspend fun validateConcurrencySession(sessionState: SessionState.Valid) {
        val response = try {
            withContext(Dispatchers.IO) {
                sessionApi.validateSession(
                    encodedAuth, lastSelectedProviderResult!!.id,
                    Uri.encode(userSessionIdResult!!), sessionState.concurrencySessionId
                )
            }
        } catch (e: StreamException) {
            Timber.e(e, "validateSession error")
            stopSession(reason = e, concurrencySessionId = sessionState.concurrencySessionId)
            return
        }

        if (response.isSuccessful) {
            val date = response.headers()["date"]!!
            val expires = response.headers()["expires"]!!
            heartbeatDelay = getTimeDiff(date, expires)
        } else if (response.code() == 409) {
            // While at home, a 409 is left unhandled and the heartbeat keeps running.
            if (!lastHbaStatusResult) {
                val errorJson = parseSessionError(response.errorBody()!!.string())

                if (enforcementDisabled) {
                    val policyAndRule = "${errorJson.policyName} | ${errorJson.ruleName}"
                    PlayerAnalytics.Stream.Live.reportConcurrencyViolationIgnored(appStateProvider(), policyAndRule)
                    val newState = SessionState.ValidConcurrencyOff(
                        authToken = sessionState.authToken,
                        session = sessionState.session
                    )
                    sessionStateBroadcastChannel.trySend(newState)
                } else {
                    Timber.d("Validate concurrency violation")
                    val ex = StreamException.ConcurrencyViolationException(errorJson.message)
                    stopSession(
                        reason = ex,
                        concurrencySessionId = sessionState.concurrencySessionId
                    )
                }
            }
        } else if (response.code() == 410) {
            stopSession(reason = null, concurrencySessionId = null)
        } else {
            stopSession(reason = null, concurrencySessionId = sessionState.concurrencySessionId)
        }
    }

    /**
     * An empty id skips the network call. IOException is swallowed, so cleanup never fails the
     * caller; the call runs to its end when the caller is cancelled.
     */
    internal suspend fun deleteConcurrencySession(concurrencySessionId: String) {
        try {
            if (concurrencySessionId.isNotEmpty()) {
                withContext(NonCancellable + Dispatchers.IO) {
                    sessionApi.deleteSession(
                        encodedAuth, lastSelectedProviderResult!!.id,
                        Uri.encode(userSessionIdResult!!), concurrencySessionId
                    )
                    Unit
                }
            }
        } catch (e: IOException) {
            //Ignored
        }
    }

    /**
     * Cancels any active earlier job so only one loop runs. The first validation happens at once,
     * and each later one waits heartbeatDelay.
     */
    private fun startHeartbeat(scope: CoroutineScope, sessionState: SessionState.Valid) {
        heartbeatScope = scope
        if (heartBeatJob.isNotNullAndIsActive()) {
            heartBeatJob!!.cancel()
        }

        heartBeatJob = scope.launch(Dispatchers.Default) {
            while (true) {
                if (heartbeatStop) {
                    break
                }

                heartbeat(sessionState)
                delay(heartbeatDelay)
            }
        }
    }

    internal suspend fun heartbeat(sessionState: SessionState.Valid) {
        Timber.v("heartbeat")
        validateConcurrencySession(sessionState)
    }

    /**
     * When there is no logged-in data, the previously cached values are kept. The in-home flag is
     * forced to false when the provider doesn't enable in-home.
     */
    internal suspend fun updateLocalMetadata() {
        val loggedInData = authStateInteractor.getLoggedInData()
        if (loggedInData != null) {
            lastSelectedProviderResult = loggedInData.provider
            lastHbaStatusResult =
                if (lastSelectedProviderResult!!.enableInHome) loggedInData.isAtHome else false
            userSessionIdResult = loggedInData.getHouseholdIdWithFallbacks()
        }
    }

    /**
     * Both headers are parsed in the HTTP date format with a US locale. The result is expires
     * minus date, less 5000 ms, so each heartbeat runs before expiry. Any parse failure is
     * recorded in Crashlytics and returns 0, which makes the next delay zero.
     */
    private fun getTimeDiff(current: String, expire: String): Long {
        try {
            val simpleDateFormat = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US)
            val current = simpleDateFormat.parse(current)!!
            val future = simpleDateFormat.parse(expire)!!
            val diff = future.time - current.time - (5 * 1000)
            return diff
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            return 0L
        }
    }

    /**
     * Returns the first entry of associatedAdvice. A JsonDataException from Moshi on a body that
     * doesn't match passes up to the caller.
     */
    private fun parseSessionError(errorBody: String): ConcurrencyErrorJson {
        val moshi = Moshi.Builder().build()
        val sessionErrorJsonAdapter =
            moshi.adapter<ConcurrencyErrorContainerJson>(ConcurrencyErrorContainerJson::class.java)
        return sessionErrorJsonAdapter.fromJson(errorBody)!!.associatedAdvice[0]
    }
}
