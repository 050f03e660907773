/*
 * Bridges a stream-state interactor to the UI. Three coroutines each drain their own subscription
 * to the interactor's broadcast channel: one mirrors states into LiveData, one recomputes the
 * title and one forwards states to analytics. The title LiveData is also fed by setters for live
 * and VOD titles, whose observable delegates recompute it from the last state held in LiveData.
 * Player errors are rethrown inside a scope carrying StreamViewModelExceptionHandler, so that
 * handler decides whether to stop the stream. Start, pause, resume and stop calls pass straight to
 * the interactor using that scope.
 */
package com.velbelix.sportsnet.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.exoplayer2.ExoPlaybackException
import com.velbelix.lib.media.player.StreamStateInteractor
import com.velbelix.lib.media.player.analytics.StreamAnalytics
import com.velbelix.sportsnet.data.StreamException
import com.velbelix.sportsnet.data.StreamState
import com.velbelix.sportsnet.data.Vod
import com.velbelix.sportsnet.data.VodJson
import com.quaradex.camp.common.CampPlayerException
import kotlin.properties.Delegates
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import timber.log.Timber

class StreamViewModel(
    internal val streamStateInteractor: StreamStateInteractor,
    private val streamAnalytics: StreamAnalytics,
    internal val networkExceptionHandler: CoroutineExceptionHandler
) : ViewModel() {
    private val streamStateMutable = MutableLiveData<StreamState>(StreamState.Stopped())
    /**
     * Analytics hears only about non-null values; setting null changes the property but sends
     * nothing.
     */
    var playingVod: Vod? by Delegates.observable(null) { _, _, newVod ->
        (newVod)?.let {
            streamAnalytics.onVodPlayingUpdated(it)
        }
    }
    private val streamTitleMutable = MutableLiveData<Pair<String, String?>>()

    fun getStreamState(): LiveData<StreamState> = streamStateMutable

    fun getStreamTitle(): LiveData<Pair<String, String?>> = streamTitleMutable

    /**
     * The observer fires on every assignment, even of an equal pair, and rebuilds the title from
     * the state currently held in LiveData, which can lag the channel.
     */
    private var liveTitle: Pair<String, String?> by Delegates.observable(Pair("", "")) { _, _, _ ->
        updateStreamTitle(getStreamState().value)
    }
    /**
     * Like liveTitle, any assignment rebuilds the title; updateStreamTitle also writes this
     * property from inside itself.
     */
    private var vodTitle: String by Delegates.observable("") { _, _, _ ->
        updateStreamTitle(getStreamState().value)
    }

    // Each consumer gets its own subscription to the stream state
    private val updateStreamStateReceiverChannel =
        streamStateInteractor.streamStateBroadcastChannel.openSubscription()
    private val updateStreamTitleReceiverChannel =
        streamStateInteractor.streamStateBroadcastChannel.openSubscription()
    private val updateStreamAnalyticsReceiver =
        streamStateInteractor.streamStateBroadcastChannel.openSubscription()

    /**
     * Shares viewModelScope's job and dispatcher, so work launched here ends when the view model
     * is cleared; the added element makes StreamViewModelExceptionHandler the handler for launches
     * that pass none of their own.
     */
    private val scope = CoroutineScope(viewModelScope.coroutineContext + StreamViewModelExceptionHandler(this))

    /**
     * Passing networkExceptionHandler replaces the scope's handler for this loop, so a failed
     * receive goes there instead of to StreamViewModelExceptionHandler; the two loops below do the
     * same.
     */
    private val updateStreamStateMutableJob = scope.launch(networkExceptionHandler) {
        while (isActive) {
            val streamState = updateStreamStateReceiverChannel.receive()
            Timber.d("StreamState: $streamState")
            streamStateMutable.value = streamState
        }
    }

    private val updateStreamTitleJob = scope.launch(networkExceptionHandler) {
        while (isActive) {
            val streamState = updateStreamTitleReceiverChannel.receive()

            updateStreamTitle(streamState)
        }
    }

    private val analyticsStreamStateReceiverJob = scope.launch(networkExceptionHandler) {
        while (isActive) {
            val streamState = updateStreamAnalyticsReceiver.receive()

            streamAnalytics.onStreamStateUpdated(streamState)
        }
    }

    override fun onCleared() {
        super.onCleared()

        Timber.d("onCleared")

        //the channels may already be closed
        try {
            // Cancelling each subscription ends its receive loop and detaches it from the
            // broadcast channel.
            updateStreamStateReceiverChannel.cancel()
        } catch (e: ClosedReceiveChannelException) {
        }

        try {
            updateStreamTitleReceiverChannel.cancel()
        } catch (e: ClosedReceiveChannelException) {
        }

        try {
            updateStreamAnalyticsReceiver.cancel()
        } catch (e: ClosedReceiveChannelException) {
        }

        // scope shares viewModelScope, which is cancelled when the view model is cleared, so the
        // stop is run blocking on the calling thread rather than launched.
        runBlocking {
            streamStateInteractor.stopStream()
        }
    }

    /**
     * For TYPE_SOURCE the unwrapped cause is thrown, so an IOException reaches the handler's
     * network branch and is then followed by a plain stopStream; any other type lands in the
     * handler's else branch and is rethrown.
     */
    fun handleExoPlayerException(e: ExoPlaybackException) {
        scope.launch {
            when (e.type) { //rethrown so the scope's exception handler deals with it
                ExoPlaybackException.TYPE_SOURCE -> throw e.sourceException // IOExceptions - connectivity issues
                else -> throw e //Other Exceptions
            }

        }
    }

    fun handleCampPlayerException(e: CampPlayerException) {
        scope.launch {
            // Wrapping in StreamException routes it to the handler branch that stops the stream
            // with this error attached.
            throw StreamException.PlayerException(e)
        }
    }

    fun handledException() {
        // Sets Stopped on the LiveData only; the interactor and the other two subscribers are not
        // told.
        streamStateMutable.value = StreamState.Stopped()
    }

    fun updateLiveTitle(title: String, flair: String? = null) {
        liveTitle = Pair(title, flair)
    }

    fun updateVodTitle(title: String) {
        vodTitle = title
    }

    /**
     * Passes true as the second argument, while startLiveStreamAndLogin omits it and so gets the
     * interactor's default.
     */
    fun startLiveStream() = streamStateInteractor.startLiveStream(scope, true)

    fun startLiveStreamAndLogin() = streamStateInteractor.startLiveStream(scope)

    fun startVodStreamAndLogin(vodList: List<VodJson>) {
        streamStateInteractor.startVodStream(scope = scope, vodList = vodList)

        // Taken from the first entry, so an empty list throws here after the start request has
        // already been made; the assignment also rebuilds the title.
        vodTitle = vodList[0].title
    }

    @Throws(InterruptedException::class)
    fun startVodStreamAndLogin(
        vodId: String
    ) = streamStateInteractor.startVodStream(scope, vodId)

    fun onResumeCalled() = streamStateInteractor.resumeStream()

    fun onPauseCalled() = streamStateInteractor.pauseStream()

    /**
     * Returns the launched Job; the stop runs asynchronously on scope.
     */
    fun stopStream() = scope.launch { streamStateInteractor.stopStream() }

    fun onNetworkChanged(isUserOnASpectrumModem: Boolean) {
        Timber.d("onNetworkChange")

        // Only a live stream, judged from the last state posted to LiveData, gets its session
        // updated; a null or VOD state is ignored.
        if (getStreamState().value?.isPlayingLiveStream == true) {
            streamStateInteractor.updateSessionOnNetworkChange(scope, isUserOnASpectrumModem)
        }
    }

    /**
     * Example: a Starting state with VodSingle info whose vod title is "Final", while vodTitle is
     * "", sets vodTitle to "Final" and publishes ("Final", null); a null or non-VOD state
     * publishes liveTitle with its flair.
     */
    private fun updateStreamTitle(streamState: StreamState?) {
        streamTitleMutable.value =
            if (streamState?.isVodFlow == true) {
                if ((streamState as? StreamState.Starting)?.preStreamInfo is StreamState.PreStreamInfo.VodSingleWithoutInfo) {
                    //no title while a single vod without info is starting
                    null
                } else if ((streamState as? StreamState.Starting)?.preStreamInfo is StreamState.PreStreamInfo.VodSingle) {
                    // Assigning a changed vodTitle here fires its observer, which calls
                    // updateStreamTitle again and writes a title before this assignment completes;
                    // the outer assignment then overwrites it with the same pair.
                    val singleVodTitle = (((streamState as StreamState.Starting).preStreamInfo as StreamState.PreStreamInfo.VodSingle).vod).title
                    if (vodTitle != singleVodTitle) vodTitle = singleVodTitle
                    Pair(vodTitle, null)
                } else {
                    // Any other VOD state reuses the stored vodTitle with no flair.
                    Pair(vodTitle, null)
                }
            } else {
                liveTitle
            }
    }

}
