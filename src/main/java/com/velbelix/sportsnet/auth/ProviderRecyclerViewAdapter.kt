/*
 * Shows a list of providers as clickable logo images, one ImageView per row. Each bind builds the
 * logo URL from the provider's logoUrl plus a resource-dependent suffix and loads it through a
 * Picasso instance. That instance is created on first use with the shared OkHttp client and reused
 * for every row. The bound ProviderJson is stored as the view's tag so that one shared click
 * listener can read it back and pass it to onClickProvider. When the adapter is detached, Picasso
 * is shut down and cleared, so a later bind builds a new one.
 */
package com.velbelix.sportsnet.auth

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.velbelix.lib.common.getCloudImageExtension
import com.velbelix.sportsnet.R
import com.velbelix.sportsnet.data.ProviderJson
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import okhttp3.OkHttpClient

/**
 * A [RecyclerView.Adapter] that supports displaying a different logo for each MVPD.
 */
class ProviderRecyclerViewAdapter(
    private val mvpdList: List<ProviderJson>,
    private val okHttpClient: OkHttpClient,
    private val onClickProvider: (ProviderJson) -> Unit
) : RecyclerView.Adapter<ProviderRecyclerViewAdapter.ViewHolder>() {
    /**
     * One listener serves every row and relies on onBindViewHolder having set the view's tag to
     * that row's ProviderJson; a view without that tag would throw on the cast.
     */
    private val mOnClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            onClickProvider((view.tag as ProviderJson))
        }
    }

    /**
     * Null until the first bind, and again after detaching.
     */
    private var picasso: Picasso? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The layout's root must be an ImageView, or this cast throws ClassCastException.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.login_mvpd, parent, false) as ImageView
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val mvpd = mvpdList[position]
        holder.mvpdImage.apply {
            // Set the image.
            context.apply {
                val imageMetadata = getCloudImageExtension(resources)
                val logoUrl = "${mvpd.logoUrl}$imageMetadata"
                contentDescription = mvpd.displayName
                // One Picasso instance is built per adapter and reused, using the shared OkHttp
                // client for downloads.
                val loader = picasso ?: Picasso.Builder(this)
                    .downloader(OkHttp3Downloader(okHttpClient))
                    .build()
                    .also { picasso = it }
                loader
                    .load(logoUrl)
                    .into(holder.mvpdImage)
            }
            // Set the tag.
            tag = mvpd
            // Set the click listener.
            setOnClickListener(mOnClickListener)
        }
    }

    override fun getItemCount(): Int = mvpdList.size

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // Clearing the field after shutdown keeps later binds from reusing a shut-down instance.
        picasso?.shutdown()
        picasso = null
    }

    inner class ViewHolder(val mvpdImage: ImageView) : RecyclerView.ViewHolder(mvpdImage)
}
