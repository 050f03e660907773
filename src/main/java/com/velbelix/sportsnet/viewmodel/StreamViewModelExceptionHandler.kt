/*
 * Decides what a failure in StreamViewModel's scope means for the stream. Every exception is
 * logged. Network failures then go to the model's network handler, stream errors stop the stream
 * with the error attached, closed-channel errors are only logged, and anything else is rethrown.
 * Handling runs in a new coroutine on the model's viewModelScope, so once the model is cleared
 * that body does not run.
 */
package com.velbelix.sportsnet.viewmodel

import androidx.lifecycle.viewModelScope
import com.velbelix.sportsnet.data.StreamException
import java.io.IOException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.channels.ClosedSendChannelException
import retrofit2.HttpException
import timber.log.Timber

/** An exception handler that is used inside [StreamViewModel]. */
internal class StreamViewModelExceptionHandler(
    private val model: StreamViewModel
) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    /**
     * Except for StreamException and the rethrown case, every branch falls through to the plain
     * stopStream at the end.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        model.viewModelScope.launch {
            Timber.e(exception)
            when (exception) {
                is IOException -> { //connectivity issues
                    Timber.e(exception, "Failed to process stream request.")
                    model.networkExceptionHandler.handleException(
                        context,
                        exception
                    )
                }
                is StreamException -> {
                    Timber.e(exception, "StreamException")
                    // Returning skips the plain stopStream below, so the stream is stopped once,
                    // with the cause attached.
                    model.streamStateInteractor.stopStream(exception)
                    return@launch
                }
                is HttpException -> { //connectivity issues
                    Timber.e(exception, "Failed to connect to stream service.")
                    model.networkExceptionHandler.handleException(
                        context,
                        exception
                    )
                }
                is ClosedSendChannelException -> {
                    // Expected after onCleared cancels the subscriptions; this case still falls
                    // through to stopStream.
                    Timber.e(exception, "Ignore this if onCleared was called")
                }
                is ClosedReceiveChannelException -> {
                    Timber.e(exception, "Ignore this if onCleared was called")
                }
                else -> {
                    Timber.e(exception, "Unhandled exception")
                    // Rethrowing leaves this launch, so the final stopStream is skipped.
                    throw exception
                }
            }

            model.streamStateInteractor.stopStream()
        }
    }
}
