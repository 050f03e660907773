/*
 * Holds the video player's fullscreen and playback state and passes both to PlayerAnalytics. The
 * event handlers launch their work on one single-thread dispatcher, one coroutine at a time.
 * Playback state goes into a conflated broadcast channel, and a viewModelScope loop reads its
 * subscription and forwards each state to the analytics. Fullscreen is stored in LiveData on the
 * main thread, and the back-press callback is enabled only while fullscreen is on. onCleared
 * cancels the channel and the subscription and closes the dispatcher.
 */
package com.velbelix.sportsnet.viewmodel

import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.velbelix.lib.common.presentation.OrientationLockListener
import com.velbelix.lib.media.player.PlayerState
import com.velbelix.lib.media.player.analytics.PlayerAnalytics
import com.velbelix.sportsnet.data.Vod

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.channels.ConflatedBroadcastChannel

import timber.log.Timber

/**
 * isTablet decides whether fullscreen locks orientation and whether rotation toggles fullscreen;
 * on tablets, onRotate changes nothing.
 */
class PlayerViewModel(
    val playerAnalytics: PlayerAnalytics,
    private val isTablet: Boolean
) : ViewModel() {
    //region Communication
    companion object {
        private val PLAYER_STATE_DEFAULT = PlayerState.DEFAULT
    }

    /**
     * Conflated, so value holds only the latest state, starting at PLAYER_STATE_DEFAULT; states
     * sent quickly may reach the analytics loop as just the last one.
     */
    val playerStateBroadcast = ConflatedBroadcastChannel<PlayerState>(PLAYER_STATE_DEFAULT)

    /**
     * Assigned from outside; while it is null, setFullscreen skips locking the orientation.
     */
    var orientationLock: OrientationLockListener? = null

    val requestDebugBroadcast = MutableLiveData<Boolean>(false)

    //endregion

    //region Observables

    private val updatePlayerAnalyticsReceiver = playerStateBroadcast.openSubscription()

    // Forwards every player state change to the analytics
    private val updateStreamStateMutableJob =
        viewModelScope.launch {
            // receive suspends until a state arrives; the loop ends when the scope or the
            // subscription is cancelled.
            while (isActive) {
                val state = updatePlayerAnalyticsReceiver.receive()
                Timber.d("PlayerState: $state")
                playerAnalytics.onPlayerStateUpdated(state)
            }
        }

    private val _isFullscreenObservable = MutableLiveData<Boolean>()
    /**
     * A single thread, so reading value and then sending, as onBitrateChange does, cannot
     * interleave with another handler.
     */
    internal val playerStateDispatcher : ExecutorCoroutineDispatcher  = newSingleThreadContext("playerStateThread")

    /**
     * Starts disabled; once setFullscreen enables it, back press is consumed and leaves
     * fullscreen.
     */
    val onBackPressedCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            if (isFullscreen()) viewModelScope.launch(playerStateDispatcher) { setFullscreen(false) }
        }
    }

    val isFullscreenObservable: LiveData<Boolean> = _isFullscreenObservable

    //endregion

    //region Computed vals

    fun isPlaying() = playerStateBroadcast.value is PlayerState.Playing

    /**
     * Null before the first setFullscreen counts as not fullscreen.
     */
    fun isFullscreen() = isFullscreenObservable.value ?: false

    //endregion

    //region Internal functions

    /*
    * fullscreen state changed:
    * - user clicked the fullscreen button
    * - device rotated, and fullscreen state changed
    * - user clicked the back button on landscape (in fullscreen mode)
    *
    * sets the _isFullscreenObservable
    * working with Dispatchers.Main right now
    *
    *  */
    internal fun setFullscreen(fullscreen: Boolean) {
        //If the device is a phone, lock the orientation
        if (!isTablet) {
            // The lock runs at once on the calling thread, before the main-thread LiveData update
            // below.
            if (fullscreen) orientationLock?.lockLandscape() else orientationLock?.lockPortrait()
        }

        // LiveData.value must be set on the main thread, and the callback state changes in the
        // same step.
        viewModelScope.launch(Dispatchers.Main) {
            _isFullscreenObservable.value = fullscreen
            onBackPressedCallback.isEnabled = fullscreen
        }
    }
    //endregion

    override fun onCleared() {
        super.onCleared()
        // Cancelling the channel stops new states from reaching the analytics loop, and close
        // releases the dispatcher's thread.
        playerStateBroadcast.cancel()
        playerStateDispatcher.close()
        updatePlayerAnalyticsReceiver.cancel()
    }

    //region Public event handlers
    fun onFullscreenButtonClick(fullscreen: Boolean, vod: Vod?) {
        viewModelScope.launch(playerStateDispatcher) {
            setFullscreen(fullscreen)
            playerAnalytics.onClickFullscreenButton(fullscreen, vod?.title)
        }
    }

    fun onRotate(isLandscape: Boolean, vod: Vod?) {
        viewModelScope.launch(playerStateDispatcher) {
            if (!isTablet) { //If not on a tablet.  phone
                // Acts only on a mismatch; for example, rotating to landscape when already
                // fullscreen reports nothing.
                if (isFullscreen() != isLandscape) {
                    setFullscreen(isLandscape)
                    playerAnalytics.onFullscreenFromRotation(isLandscape, vod?.title)
                }
            }
        }
    }

    fun onVideoPlaying(isPlaying: Boolean, bitrate: Long?) {
        Timber.d("onVideoPlaying: $isPlaying")
        viewModelScope.launch(playerStateDispatcher) {
            val wasPlaying = playerStateBroadcast.value is PlayerState.Playing
            // For example, isPlaying=true and bitrate=3000 sends Playing(3000), which the
            // analytics loop then forwards.
            val state = if (isPlaying) PlayerState.Playing(bitrate = bitrate) else PlayerState.Stopped
            playerStateBroadcast.trySend(state)
        }
    }

    fun onVideoBuffering(isBuffering: Boolean) {
        viewModelScope.launch(playerStateDispatcher) {
            playerAnalytics.onIsBuffering(isBuffering)
        }
    }

    fun onVideoPaused(isPaused: Boolean) {
        viewModelScope.launch(playerStateDispatcher) {
            // Resuming sends Playing with a null bitrate until onBitrateChange supplies one.
            playerStateBroadcast.trySend(if (isPaused) PlayerState.Paused else PlayerState.Playing(bitrate = null))
            playerAnalytics.onIsPaused(isPaused)
        }
    }

    fun onBitrateChange(bitrate: Long?) {
        viewModelScope.launch(playerStateDispatcher) {
            // Dropped unless playing, so a bitrate change while Paused or Stopped cannot switch
            // the state to Playing.
            if (playerStateBroadcast.value is PlayerState.Playing) {
                playerStateBroadcast.trySend(PlayerState.Playing(bitrate = bitrate))
            }
        }
    }

    fun onSeekBarScrubbedTo(startPosition: Int, endPosition: Int) {
        viewModelScope.launch(playerStateDispatcher) {
            playerAnalytics.reportSeekBarScrubbedTo(startPosition, endPosition)
        }
    }

    //endregion
}
