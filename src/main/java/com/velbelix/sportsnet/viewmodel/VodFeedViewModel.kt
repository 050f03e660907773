/*
 * Loads VOD feeds from VodStreamRepository into LiveData, running the load in a scope that pairs
 * viewModelScope with a local exception handler. The handler sorts failures: HTTP errors are only
 * logged, I/O errors are logged and passed on to networkExceptionHandler, and anything else is
 * logged and rethrown.
 */
package com.velbelix.sportsnet.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.velbelix.lib.common.isNotNullAndIsActive
import com.velbelix.sportsnet.data.Vod
import com.velbelix.sportsnet.data.VodFeedJson
import com.velbelix.sportsnet.network.VodStreamRepository

import java.io.IOException

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import retrofit2.HttpException

import timber.log.Timber

class VodFeedViewModel (
    private val vodStreamRepository: VodStreamRepository,
    private val networkExceptionHandler: CoroutineExceptionHandler
) : ViewModel() {

    private var updateVodFeedsJob: Job? = null

    /**
     * Starts true and becomes false once a load either succeeds or fails through the handler
     * below.
     */
    var analyticsIgnoreLoadException = true

    /**
     * For example, a dropped connection that surfaces as an IOException is forwarded to the shared
     * network handler, while an error response raised as HttpException stops here after logging.
     */
    private val exceptionHandler =
        object :
            AbstractCoroutineContextElement(CoroutineExceptionHandler),
            CoroutineExceptionHandler {

            override fun handleException(
                context: CoroutineContext,
                exception: Throwable) {
                analyticsIgnoreLoadException = false
                when (exception) {
                    is HttpException -> {
                        Timber.e(exception,
                            "Failed to connect to VodFeed service.")
                    }

                    is IOException -> {
                        Timber.e(exception,
                            "Failed to retrieve vod feed.")
                        networkExceptionHandler.handleException(context, exception)
                    }
                    else -> {
                        Timber.e(exception,
                            "Unhandled exception")
                        throw exception
                    }
                }
            }
        }

    /**
     * Jobs launched here are cancelled with the view model, and their uncaught failures go to the
     * handler above.
     */
    private val scope =
        CoroutineScope(
            viewModelScope.coroutineContext
            + exceptionHandler)

    private val vodFeedsMutable = MutableLiveData<List<VodFeedJson>>()

    val vodFeeds: LiveData<List<VodFeedJson>>
        get() = vodFeedsMutable

    val vodPlayingMutable = MutableLiveData<Vod>()

    val vodPlaying: LiveData<Vod>
        get() = vodPlayingMutable

    fun updateVodFeeds() {
        if(updateVodFeedsJob.isNotNullAndIsActive()) {
            return
        }

        // The feed is published on the main thread through viewModelScope's dispatcher. If
        // getVodFeeds throws, the assignment is skipped and the previous list stays in place.
        updateVodFeedsJob = scope.launch {
            val feeds = vodStreamRepository.getVodFeeds()
            analyticsIgnoreLoadException = false
            vodFeedsMutable.value = feeds
        }
    }

}
