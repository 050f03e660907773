/*
 * Shows the current stream's title with an optional flair, plus an icon whose image and
 * accessibility text show whether the stream is in the VOD flow. Title and state come from a view
 * model shared with the host activity; each is observed with the view lifecycle, and any value it
 * already holds is rendered at once. Tapping the icon reports a back-to-live analytics event when
 * in VOD, using the last rendered title, and then starts the live stream and login whatever the
 * state.
 */
package com.velbelix.sportsnet.stream

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.velbelix.lib.common.AppState
import com.velbelix.lib.media.player.analytics.PlayerAnalytics
import com.velbelix.sportsnet.MainActivity
import com.velbelix.sportsnet.MainConfig
import com.velbelix.sportsnet.R
import com.velbelix.sportsnet.data.StreamState
import com.velbelix.sportsnet.other.AppStateService
import com.velbelix.sportsnet.viewmodel.StreamViewModel
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.core.parameter.parametersOf

/**
 * Stream flow information.
 * Shows stream title for both live and VOD flows.
 * Gets back to live flow when in VOD flow.
 */
class StreamInfoFragment : Fragment() {

    /**
     * The view model is scoped to the activity, so these parameters only matter when it is first
     * created; the cast means the host must be MainActivity or the first access throws.
     */
    private val streamViewModel: StreamViewModel by sharedViewModel(parameters = { parametersOf(
        MainConfig.vodStreamUrl,
        MainConfig.concurrencyEnforced,
        (requireActivity() as MainActivity).networkExceptionHandler
    ) })

    /**
     * Empty until a title has been rendered, so a back-to-live report made before then carries an
     * empty title.
     */
    private var analyticsTitle = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.stream_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ImageView>(R.id.playerInfoImage).setOnClickListener {

            // A null state or a live state skips reporting, but the switch to live below still
            // runs.
            streamViewModel.getStreamState().value?.let {

                if (it.isVodFlow) {

                    PlayerAnalytics.Stream.Vod.reportBackToLive(
                        AppStateService.appState as AppState,
                        analyticsTitle
                    )
                }
            }

            // user switches back to the live stream
            streamViewModel.startLiveStreamAndLogin()
        }

        // render title
        streamViewModel.getStreamTitle().observe(viewLifecycleOwner, Observer { titlePair ->
            renderStreamTitle(titlePair)
        })

        // Renders a title the view model already holds right away; rendering only overwrites view
        // properties, so a repeat from the observer is harmless.
        streamViewModel.getStreamTitle().value?.run { renderStreamTitle(this) }

        // render stream state
        streamViewModel.getStreamState().observe(viewLifecycleOwner, Observer { streamState ->
            renderStreamState(streamState)
        })

        streamViewModel.getStreamState().value?.run { renderStreamState(this) }
    }

    private fun renderStreamState(streamState: StreamState) {

        // while in VOD flow click change to 'back to live'
        if (streamState.isVodFlow) {
            requireView().findViewById<ImageView>(R.id.playerInfoImage).setImageResource(R.drawable.backtolive)
            requireView().findViewById<ImageView>(R.id.playerInfoImage).contentDescription = resources.getString(R.string.acc_main_live_back)
        }
        else {
            requireView().findViewById<ImageView>(R.id.playerInfoImage).setImageResource(R.drawable.live)
            requireView().findViewById<ImageView>(R.id.playerInfoImage).contentDescription = resources.getString(R.string.acc_main_live)
        }
    }

    /**
     * A null or blank flair hides its view with GONE, so it takes no layout space; for example,
     * ("Final", " ") shows only "Final".
     */
    private fun renderStreamTitle(titlePair: Pair<String, String?>) {

        // main title
        requireView().findViewById<TextView>(R.id.playerInfoTitle).text = titlePair.first

        // (optional) title flair
        if (titlePair.second.isNullOrBlank()) {

            requireView().findViewById<TextView>(R.id.playerInfoFlair).visibility = View.GONE
        }
        else {

            requireView().findViewById<TextView>(R.id.playerInfoFlair).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.playerInfoFlair).text = titlePair.second
        }

        // Kept for the click handler, so reports use the title currently on screen.
        analyticsTitle = titlePair.first
    }
}
