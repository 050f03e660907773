/*
 * Shows the VOD feed list and keeps it in step with view models shared across the activity. The
 * feed is refreshed on create and on every start. The view first builds an adapter from whatever
 * feed is already cached, then observes the feed, the playing VOD and the auth state to update
 * that adapter. A missing or empty feed swaps the list for a placeholder with a retry button and
 * reports a load error at most once until a non-empty feed arrives, unless the view model asks to
 * ignore it. Selecting a VOD starts playback of it and every later item in its playlist.
 */
package com.velbelix.sportsnet.stream.vod

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.velbelix.lib.common.net.NetworkService
import com.velbelix.lib.media.player.analytics.PlayerAnalytics
import com.velbelix.sportsnet.MainActivity
import com.velbelix.sportsnet.MainConfig
import com.velbelix.sportsnet.R
import com.velbelix.sportsnet.analytics.AdobeAnalytics
import com.velbelix.sportsnet.data.AuthState
import com.velbelix.sportsnet.data.VodFeedJson
import com.velbelix.sportsnet.other.AppStateService
import com.velbelix.sportsnet.viewmodel.AuthViewModel
import com.velbelix.sportsnet.viewmodel.StreamViewModel
import com.velbelix.sportsnet.viewmodel.VodFeedViewModel
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.parametersOf
import kotlin.LazyThreadSafetyMode

class VodFeedFragment : Fragment() {

    /**
     * Resolved on first use without locking; this class reads it only during view setup.
     */
    private val networkService: NetworkService by lazy(LazyThreadSafetyMode.NONE) {
        getKoin().get<NetworkService>()
    }

    /**
     * Scoped to the activity, so other fragments get the same instance; the activity must be a
     * MainActivity or the cast throws.
     */
    private val authViewModel: AuthViewModel by sharedViewModel {
        parametersOf((requireActivity() as MainActivity).networkExceptionHandler)
    }

    private val streamViewModel: StreamViewModel by sharedViewModel {
        parametersOf (MainConfig.vodStreamUrl,
            MainConfig.concurrencyEnforced,
            (requireActivity() as MainActivity).networkExceptionHandler
        )
    }

    internal val vodFeedViewModel: VodFeedViewModel by sharedViewModel {
        parametersOf((requireActivity() as MainActivity).networkExceptionHandler)
    }

    /**
     * Belongs to the current view only; onDestroyView clears it, so no adapter outlives its
     * RecyclerView.
     */
    private var vodFeedAdapter: VodFeedAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Loading starts before any view exists; results reach the screen through the vodFeeds
        // observer set up in onViewCreated.
        vodFeedViewModel.updateVodFeeds()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.vod_feed_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.feedEmptyText).text = resources.getString(R.string.exception_vod_feed_empty)
        requireView().findViewById<TextView>(R.id.feedEmptyButton).setOnClickListener {
            vodFeedViewModel.updateVodFeeds()
        }

        // Ensure that vods are properly populated
        vodFeedAdapter = vodFeedViewModel.vodFeeds.value?.let { vodFeeds ->
            if (vodFeeds.isEmpty()) {
                handleNullFeedException()
                VodFeedAdapter(emptyList(), networkService.httpClient, ::onVodSelected, ::onScrolledPlaylist)
            } else {
                analyticsFeedErrorAlreadyCalled = false
                VodFeedAdapter(vodFeeds, networkService.httpClient, ::onVodSelected, ::onScrolledPlaylist)
            }
        } ?: let {
            handleNullFeedException()
            VodFeedAdapter(emptyList(), networkService.httpClient, ::onVodSelected, ::onScrolledPlaylist)
        }

        requireView().findViewById<RecyclerView>(R.id.vodFeedsView).adapter = vodFeedAdapter

        // Add observers
        vodFeedViewModel.vodFeeds.observe(viewLifecycleOwner) { vodFeeds ->
            if (vodFeeds.isNullOrEmpty())
                handleNullFeedException()
            else {
                analyticsFeedErrorAlreadyCalled = false
                renderVodFeeds(vodFeeds)
            }
        }
        vodFeedViewModel.vodPlaying.observe(viewLifecycleOwner) {
            vodFeedAdapter?.vodPlaying = it
        }
        // Set directly too, so the adapter knows the playing VOD before the observer first
        // delivers.
        vodFeedViewModel.vodPlaying.value?.let {
            vodFeedAdapter?.vodPlaying = it
        }
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeToRefreshFeed).apply {
            setOnRefreshListener {
                // The spinner is cleared right after updateVodFeeds returns.
                viewLifecycleOwner.lifecycleScope.launch {
                    vodFeedViewModel.updateVodFeeds()
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeToRefreshFeed).isRefreshing = false
                }
            }
        }

        authViewModel.authState
            .observe(viewLifecycleOwner, { state -> renderLoginState(state) })
        authViewModel.authState.value?.let { renderLoginState(it) }
    }

    override fun onStart() {
        super.onStart()
        vodFeedViewModel.updateVodFeeds()
    }

    override fun onDestroyView() {
        // Detached before super so the RecyclerView drops the adapter while the view still exists.
        vodFeedAdapter = null
        requireView().findViewById<RecyclerView>(R.id.vodFeedsView).adapter = null
        super.onDestroyView()
    }

    private fun renderLoginState(authState: AuthState) {
        vodFeedAdapter?.showProtectedVodLocks = authState.shouldShowVodLocks()
    }

    private fun renderVodFeeds(vodFeeds: List<VodFeedJson>) {
        // Show the recycler view and hide all placeholder views
        requireView().findViewById<ConstraintLayout>(R.id.vodFeedEmptyView).visibility = View.GONE
        requireView().findViewById<RecyclerView>(R.id.vodFeedsView).visibility = View.VISIBLE

        vodFeedAdapter?.vodFeeds = vodFeeds
    }

    private fun onVodSelected(vodFeed: VodFeedJson, position: Int) {
        // For a playlist of 5 and position 2, items 2, 3 and 4 are queued, the selected one first;
        // toList copies the view so later list changes do not affect it.
        var vodSelected = vodFeed.vodList[position]
        // Starting from the index of the vod selected
        // till the rest of the vodList
        val remainingList = vodFeed.vodList.subList(
            position,
            vodFeed.vodList.size
        ).toList()

        streamViewModel.startVodStreamAndLogin(remainingList)

        AdobeAnalytics.reportVodSelected(
            appState = AppStateService.appState,
            vodTitle = vodSelected.title,
            playlistTitle = vodFeed.title,
            horizontalPosition = position,
            verticalPosition = vodFeedAdapter?.vodFeeds?.indexOf(vodFeed) ?: -1
        )
    }

    /**
     * Shows the placeholder and hides the list for a missing or empty feed.
     */
    private fun handleNullFeedException() {
        requireView().findViewById<ConstraintLayout>(R.id.vodFeedEmptyView)
            .visibility = View.VISIBLE
        requireView().findViewById<RecyclerView>(R.id.vodFeedsView).visibility =
            View.GONE

        // We should only report this once, and no reason to report
        // if the viewmodel chose to ignore this error
        if (!analyticsFeedErrorAlreadyCalled &&
            !vodFeedViewModel.analyticsIgnoreLoadException) {

            analyticsFeedErrorAlreadyCalled = true
            PlayerAnalytics.Stream.Feed.reportErrorLoadVodFeed(AppStateService.appState)
        }
    }

    /**
     * Set back to false whenever a non-empty feed is shown, so the next failure is reported again.
     */
    private var analyticsFeedErrorAlreadyCalled = false

    private fun onScrolledPlaylist(playlistTitle: String) {
        AdobeAnalytics.reportVodPlaylistScroll(
            appState = AppStateService.appState,
            playlistTitle = playlistTitle
        )
    }

}

/**
 * Any state other than LoggedIn shows locks. A logged-in user sees them while pending, unless
 * authorization is being validated, or when not pending and neither authorized nor pre-authorized;
 * for example, pending and validating gives false.
 */
fun AuthState.shouldShowVodLocks(): Boolean {
    return when (this) {
        is AuthState.LoggedIn -> when {
            isPending() && !authorizeState.isValidating() -> true
            !isPending() && !isAuthorized() && !isPreAuthorized() -> true
            else -> false
        }
        else -> true
    }
}
