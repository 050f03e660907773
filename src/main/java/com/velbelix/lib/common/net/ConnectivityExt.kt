package com.velbelix.lib.common.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

fun getConnectivityManager(context: Context): ConnectivityManager =
    context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

/**
 * The active network goes through a VPN.
 */
val ConnectivityManager.isConnectedToVpn: Boolean
    get() = getNetworkCapabilities(activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true

/**
 * The active network has an HTTP proxy set.
 */
val ConnectivityManager.isConnectedToProxy: Boolean
    get() = activeNetwork?.let { getLinkProperties(it)?.httpProxy } != null

/**
 * activeNetworkInfo is null with no network, which reads as unavailable.
 */
@Suppress("DEPRECATION")
val ConnectivityManager.isNetworkAvailable: Boolean
    get() = activeNetworkInfo?.isConnected == true

/**
 * Enqueues the call and suspends until its response; cancelling the coroutine cancels the call.
 */
suspend fun Call.await(): Response = suspendCancellableCoroutine { continuation ->
    continuation.invokeOnCancellation { cancel() }
    enqueue(object : Callback {
        override fun onResponse(call: Call, response: Response) {
            // The caller owns the response and has to close it.
            continuation.resume(response)
        }

        override fun onFailure(call: Call, e: IOException) {
            // A cancelled call fails with an IOException, which is not resumed because the
            // coroutine has already ended.
            if (!continuation.isCancelled) continuation.resumeWithException(e)
        }
    })
}
