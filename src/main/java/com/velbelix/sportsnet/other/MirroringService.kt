/*
 * Tracks whether screen mirroring is active by re-running an injected check whenever a MediaRouter
 * reports a provider or route event, and publishes the answer on a conflated broadcast channel
 * that starts at false. Every overridden callback first runs the base implementation, then calls
 * updateIsMirroring with its own name. That method logs the check's result and writes to the
 * channel only on a transition. Nothing updates until a MediaRouter delivers callbacks to this
 * object.
 */
package com.velbelix.sportsnet.other

import androidx.mediarouter.media.MediaRouter
import kotlinx.coroutines.channels.ConflatedBroadcastChannel
import timber.log.Timber

class MirroringService(val isScreenMirroringProvider: () -> Boolean) : MediaRouter.Callback() {
    /**
     * The initial false means isMirroring() has a value before any callback arrives, and a new
     * subscriber receives the latest state at once.
     */
    val isMirroringBroadcast = ConflatedBroadcastChannel<Boolean>(false)

    fun isMirroring(): Boolean {
        return isMirroringBroadcast.value
    }

    private fun setMirroring(value: Boolean) {
        // trySend on a conflated channel replaces the held value rather than suspending or dropping
        // it.
        isMirroringBroadcast.trySend(value)
    }

    // Each callback passes its own method name (via an anonymous object's enclosing method) as the log tag.
    override fun onProviderAdded(router: MediaRouter, provider: MediaRouter.ProviderInfo) {
        super.onProviderAdded(router, provider)
        // An anonymous object created inside a function has that function as its enclosing method,
        // so the tag here is "onProviderAdded".
        updateIsMirroring(object {}.javaClass.enclosingMethod!!.name)
    }

    override fun onProviderChanged(router: MediaRouter, provider: MediaRouter.ProviderInfo) {
        super.onProviderChanged(router, provider)
        updateIsMirroring(object {}.javaClass.enclosingMethod!!.name)
    }

    override fun onProviderRemoved(router: MediaRouter, provider: MediaRouter.ProviderInfo) {
        super.onProviderRemoved(router, provider)
        updateIsMirroring(object {}.javaClass.enclosingMethod!!.name)
    }

    override fun onRoutePresentationDisplayChanged(router: MediaRouter, route: MediaRouter.RouteInfo) {
        super.onRoutePresentationDisplayChanged(router, route)
        updateIsMirroring(object {}.javaClass.enclosingMethod!!.name)
    }

    override fun onRouteAdded(router: MediaRouter, route: MediaRouter.RouteInfo) {
        super.onRouteAdded(router, route)
        updateIsMirroring(object {}.javaClass.enclosingMethod!!.name)
    }

    override fun onRouteChanged(router: MediaRouter, route: MediaRouter.RouteInfo) {
        super.onRouteChanged(router, route)
        updateIsMirroring(object {}.javaClass.enclosingMethod!!.name)
    }

    override fun onRouteRemoved(router: MediaRouter, route: MediaRouter.RouteInfo) {
        super.onRouteRemoved(router, route)
        updateIsMirroring(object {}.javaClass.enclosingMethod!!.name)
    }

    override fun onRouteSelected(router: MediaRouter, route: MediaRouter.RouteInfo) {
        super.onRouteSelected(router, route)
        updateIsMirroring(object {}.javaClass.enclosingMethod!!.name)
    }

    override fun onRouteUnselected(router: MediaRouter, route: MediaRouter.RouteInfo) {
        super.onRouteUnselected(router, route)
        updateIsMirroring(object {}.javaClass.enclosingMethod!!.name)
    }

    // Publishes a new value only when the provider's state differs from the current one.
    fun updateIsMirroring(tag: String) {
        // With the check true and the channel false, the second branch sends true. A repeat true
        // matches neither branch, so subscribers see no duplicate value.
        val isMirroring = isScreenMirroringProvider.invoke()
        // Logged on every callback, even when the state is unchanged.
        Timber.d("$tag isMirroring: $isMirroring")
        if (isMirroring.not() && isMirroring()) {
            setMirroring(false)
        } else if (isMirroring && isMirroring().not()) {
            setMirroring(true)
        }
    }
}
