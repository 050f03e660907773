/*
 * Shows a vertical list of VOD feeds in which each row holds its own horizontal list of VOD items.
 * The outer adapter keeps the feed list, the currently playing VOD and the lock flag. Changing any
 * of them rebinds the rows, and each row's bind pushes all three values into that row's nested
 * HorizontalVodFeedAdapter, which refreshes itself in turn. A tap on an item calls onClickVod with
 * the row's whole feed and the item's position. The first drag a row holder sees reports that
 * feed's title through onScrolledPlaylist. Thumbnails load through a Picasso instance cached in a
 * companion object and tied to the given OkHttpClient.
 */
package com.velbelix.sportsnet.stream.vod

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.velbelix.sportsnet.R
import com.velbelix.sportsnet.data.Vod
import com.velbelix.sportsnet.data.VodFeedJson
import com.velbelix.sportsnet.data.VodJson
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso

import java.text.SimpleDateFormat
import java.util.Locale

import kotlin.properties.Delegates

import kotlinx.android.extensions.LayoutContainer

import okhttp3.OkHttpClient

class VodFeedAdapter(
    vodFeedsA: List<VodFeedJson>,
    private val okHttpClient: OkHttpClient,
    private val onClickVod: (playlistJson: VodFeedJson, position: Int) -> Unit,
    private val onScrolledPlaylist: (playlistTitle: String) -> Unit
) : RecyclerView.Adapter<VodFeedAdapter.VodFeedsViewHolder>() {

    /**
     * Assigning a list that is equal to the old one skips the refresh. Otherwise every visible row
     * is rebound, which also resets each row's nested adapter.
     */
    var vodFeeds: List<VodFeedJson> by Delegates.observable(vodFeedsA) { _, oldValue, newValue ->
        if (oldValue != newValue) notifyDataSetChanged()
    }

    /**
     * This value reaches the items only through VodFeedViewHolder.bind. There the nested adapter
     * marks the item whose pid equals this id.
     */
    var vodPlaying: Vod? by Delegates.observable<Vod?>(null) { _, oldValue, newValue->
        if (oldValue != newValue) {
            notifyDataSetChanged()
        }
    }

    /**
     * Lock icons are shown by default until this flag is set to false.
     */
    var showProtectedVodLocks: Boolean by Delegates.observable(true) { _, oldValue, newValue ->
        if (oldValue != newValue) {
            notifyDataSetChanged()
        }
    }

    companion object {
        const val VOD = 0
    }

    /**
     * The private constructor lets only classes nested here extend it, so the when in
     * onBindViewHolder has a known set of holder types.
     */
    abstract class VodFeedsViewHolder private constructor(
        itemView: View
    ): RecyclerView.ViewHolder(itemView), LayoutContainer {

        class VodFeedViewHolder(
            vodFeedContainer: View,
            private val okHttpClient: OkHttpClient,
            private val onClickVod: (playlistJson: VodFeedJson, position: Int) -> Unit,
            private val onScrolledPlaylist: (playlistTitle: String) -> Unit
        ) : VodFeedsViewHolder(vodFeedContainer) {

            /**
             * This flag belongs to the holder, not to the feed. After the first drag it stays
             * false even when a recycled holder is bound to another feed, so the callback fires at
             * most once per holder.
             */
            private var firstTimeScrolling = true

            /**
             * The view is looked up on every access. The cast holds because init always installs a
             * HorizontalVodFeedAdapter on this RecyclerView.
             */
            private val recyclerViewAdapter: HorizontalVodFeedAdapter
                get() {
                    return containerView.findViewById<RecyclerView>(R.id.vodFeedsView).adapter as HorizontalVodFeedAdapter
                }

            init {
                containerView.findViewById<RecyclerView>(R.id.vodFeedsView)
                    .apply {
                        layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false).apply {
                            // Because this list sits inside a scrolling list, the prefetch step
                            // lays out up to four items ahead before the row scrolls into view.
                            initialPrefetchItemCount = 4
                        }
                        adapter = HorizontalVodFeedAdapter(okHttpClient, onClickVod)
                    }
                    .addOnScrollListener(object: RecyclerView.OnScrollListener() {
                        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                            super.onScrollStateChanged(recyclerView, newState)
                            // DRAGGING is set only by a user touch drag, so flings that settle on
                            // their own and scrolls started in code do not count.
                            if (firstTimeScrolling && newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                                firstTimeScrolling = false
                                // The non-null assertion depends on bind having set vodFeed before
                                // a user can drag the row.
                                onScrolledPlaylist.invoke(recyclerViewAdapter.vodFeed!!.title)
                            }
                        }
                    })
            }

            override val containerView: View get() = itemView

            /**
             * Each bind can refresh the nested list two or three times. Setting vodFeed and
             * showProtectedVodLocks always notifies, while setting vodPlaying notifies only when
             * the value changes.
             */
            fun bind(vodFeed: VodFeedJson, showProtectedVodLocks: Boolean, vodPlaying: Vod?) {
                containerView.findViewById<TextView>(R.id.vodFeedTitleText)
                    .text = vodFeed.title

                recyclerViewAdapter.vodFeed = vodFeed
                recyclerViewAdapter.showProtectedVodLocks = showProtectedVodLocks
                recyclerViewAdapter.vodPlaying = vodPlaying
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VodFeedsViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.vod_feed_list_item, parent, false)
        return VodFeedsViewHolder.VodFeedViewHolder(itemView, okHttpClient, onClickVod, onScrolledPlaylist)
    }

    override fun getItemCount(): Int = vodFeeds.size

    override fun onBindViewHolder(holder: VodFeedsViewHolder, position: Int) {
        when(holder) {
            is VodFeedsViewHolder.VodFeedViewHolder -> {
                // The mapping is the identity, so adapter position 3 reads vodFeeds[3].
                val vodFeed = vodFeeds[positionToVodIndex(position)]
                holder.bind(vodFeed, showProtectedVodLocks, vodPlaying)
            }
        }
    }

    private fun positionToVodIndex(position: Int): Int {
        return position
    }

    /**
     * Every row uses this one type, so onCreateViewHolder ignores viewType.
     */
    override fun getItemViewType(position: Int): Int {
        return VOD
    }

    class HorizontalVodFeedAdapter(
        private val okHttpClient: OkHttpClient,
        private val onClickVod: (playlistJson: VodFeedJson, position: Int) -> Unit
    ) : RecyclerView.Adapter<HorizontalVodFeedAdapter.VodViewHolder>() {

        companion object {
            /**
             * These are process-wide statics shared by every nested adapter. They are built from
             * applicationContext, so they keep no Activity alive.
             */
            private var picasso: Picasso? = null
            private var picassoClient: OkHttpClient? = null

            private fun picassoFor(context: Context, client: OkHttpClient): Picasso {
                val cached = picasso
                // The check uses identity (===), so a different OkHttpClient instance builds a new
                // Picasso that replaces the cached one, even if its settings are the same.
                if (cached != null && picassoClient === client) return cached
                return Picasso.Builder(context.applicationContext)
                    .downloader(OkHttp3Downloader(client))
                    .build()
                    .also { picasso = it; picassoClient = client }
            }
        }

        /**
         * Unlike vodPlaying, this setter notifies on every assignment, even when the same feed is
         * set again.
         */
        var vodFeed: VodFeedJson? by Delegates.observable<VodFeedJson?>(null) { _, _, _ ->
            notifyDataSetChanged()
        }

        var vodPlaying: Vod? by Delegates.observable<Vod?>(null) { _, oldValue, newValue->
            if (oldValue != newValue) {
                notifyDataSetChanged()
            }
        }

        var showProtectedVodLocks: Boolean by Delegates.observable(true) { _, _, _ ->
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VodViewHolder {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.vod_feed_item, parent, false)
            return VodViewHolder(itemView)
        }

        /**
         * The count is zero until the first bind sets a feed.
         */
        override fun getItemCount(): Int = vodFeed?.vodList?.size ?: 0

        override fun onBindViewHolder(holder: VodViewHolder, position: Int) {
            // The item's pid is compared with the playing Vod's id. A null vodPlaying matches no
            // item unless pid itself is null.
            vodFeed!!.vodList[position].let { vod->
                holder.bind(vod, showProtectedVodLocks, vod.pid == vodPlaying?.id)
            }
        }

        inner class VodViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView), LayoutContainer {
            override val containerView: View get() = itemView

            init {
                containerView.findViewById<ConstraintLayout>(R.id.vodView).setOnClickListener(
                    object: View.OnClickListener{
                        override fun onClick(v: View?) {
                            // The feed is passed instead of the item, so the receiver picks the
                            // item by position. adapterPosition is passed unchecked and can be
                            // RecyclerView.NO_POSITION during a pending update.
                            onClickVod.invoke(vodFeed!!, adapterPosition)
                        }
                    }
                )
            }

            fun bind(vodItem: VodJson, showProtectedVodLocks: Boolean, isPlaying: Boolean) {
                containerView.findViewById<TextView>(R.id.vodTitleText)
                    .text = vodItem.title

                containerView.findViewById<TextView>(R.id.vodSummaryText)
                    .text = vodItem.description

                containerView.findViewById<TextView>(R.id.vodDateText)
                    .text = getDateFromString(vodItem.date)

                // A null or blank thumbnail sets the placeholder directly. Otherwise Picasso shows
                // the same placeholder until the image loads, and rebinding the same ImageView
                // replaces its earlier request.
                vodItem.thumbnail.let {
                    if (it.isNullOrBlank()) {
                        val drawable = containerView.findViewById<ImageView>(R.id.vodImage).context.resources.getDrawable(R.drawable.vod_placeholder, containerView.findViewById<ImageView>(R.id.vodImage).context.theme)
                        containerView.findViewById<ImageView>(R.id.vodImage).setImageDrawable(drawable)
                    } else {
                        // One shared Picasso instance is reused for the given OkHttpClient,
                        // which serves as the network layer.
                        picassoFor(containerView.findViewById<ImageView>(R.id.vodImage).context, okHttpClient)
                            .load(vodItem.thumbnail)
                            .placeholder(R.drawable.vod_placeholder)
                            .into(containerView.findViewById<ImageView>(R.id.vodImage))
                    }
                }

                // The lock appears only when the adapter flag and the item's own isProtected flag
                // are both true.
                if (showProtectedVodLocks && vodItem.isProtected) {
                    containerView.findViewById<ImageView>(R.id.vodLockImage).visibility = View.VISIBLE
                } else {
                    containerView.findViewById<ImageView>(R.id.vodLockImage).visibility = View.GONE
                }

                // GONE rather than INVISIBLE, so a hidden label takes up no layout space.
                if (isPlaying) {
                    containerView.findViewById<TextView>(R.id.vodPlayingText)
                        .visibility = View.VISIBLE
                } else {
                    containerView.findViewById<TextView>(R.id.vodPlayingText)
                        .visibility = View.GONE
                }
            }

            private fun getDateFromString(dateString: String): String {
                // The input must match the pattern with a numeric zone offset, or parse throws
                // ParseException. The output is month/day/two-digit year in the default locale and
                // time zone, so the shown day can differ from the day in the input's offset.
                val date = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(dateString)
                return SimpleDateFormat("MM/dd/yy").format(date)
            }
        }
    }
}
