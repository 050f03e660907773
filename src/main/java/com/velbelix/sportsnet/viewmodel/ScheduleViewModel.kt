/*
 * Mirrors three schedule streams from ScheduleService (full, featured and on now) into LiveData
 * for the UI. The subscriptions open when the view model is built. updateSchedules starts one
 * coroutine per stream that copies each received value into its LiveData, then asks the service to
 * refresh both schedules. The analytics flags keep no state here; they read and write the
 * service's fields. onCleared cancels the three subscriptions.
 */
package com.velbelix.sportsnet.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.velbelix.lib.media.player.ScheduleService
import com.velbelix.sportsnet.data.ScheduledProgramJson

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.channels.ReceiveChannel

import org.threeten.bp.LocalDate

class ScheduleViewModel(
    private val scheduleService: ScheduleService,
    private val networkExceptionHandler: CoroutineExceptionHandler
) : ViewModel() {

    private val mutableFullSchedule = MutableLiveData<List<ScheduledProgramJson>>()
    private val mutableFeaturedSchedule = MutableLiveData<List<ScheduledProgramJson>>()
    private val mutableOnNowScheduledProgram = MutableLiveData<ScheduledProgramJson>()

    val fullSchedule: LiveData<List<ScheduledProgramJson>> =
        mutableFullSchedule

    val featuredSchedule: LiveData<List<ScheduledProgramJson>> =
        mutableFeaturedSchedule

    val onNowScheduledProgram: LiveData<ScheduledProgramJson> =
        mutableOnNowScheduledProgram

    /**
     * Opened at construction, before updateSchedules runs, and read only by the matching loop in
     * updateSchedules; the featured and on-now receivers follow the same pattern.
     */
    private val updateFullScheduleReceiver =
        scheduleService.fullSchedule.openSubscription()

    private val updateFeaturedScheduleReceiver =
        scheduleService.featuredSchedule.openSubscription()

    private val updateOnNowReceiver =
        scheduleService.onNowScheduledProgram.openSubscription()

    /**
     * Passes straight through to the service, as do the two flags below, so a value set here is
     * seen by every holder of that service.
     */
    var analyticsIgnoreOnNowLoadException: Boolean
        get() = scheduleService.analyticsIgnoreOnNowLoadException
        set(value) {
            scheduleService.analyticsIgnoreOnNowLoadException = value
        }

    var analyticsScheduleFeedErrorAlreadyCalled: Boolean
        get() = scheduleService.analyticsScheduleFeedErrorAlreadyCalled
        set(value) {
            scheduleService.analyticsScheduleFeedErrorAlreadyCalled =
                value
        }

    var analyticsFutureDateAlreadyCalled: Boolean
        get() = scheduleService.analyticsFutureDateAlreadyCalled
        set(value) {
            scheduleService.analyticsFutureDateAlreadyCalled =
                value
        }

    /**
     * Date of the final entry in the current full schedule; null while no list has arrived or when
     * the list is empty.
     */
    val lastDayInFullSchedule: LocalDate?
        get() =
            fullSchedule.value?.lastOrNull()?.date

    val lastDayInFeaturedSchedule: LocalDate?
        get() =
            featuredSchedule.value?.lastOrNull()?.date

    /**
     * Once launched, a job is never set back to null, so updateSchedules starts each collecting
     * loop at most once per view model.
     */
    var fullScheduleUpdateJob: Job? = null
    var featuredScheduleUpdateJob: Job? = null
    var onNowScheduleUpdateJob: Job? = null

    /**
     * Cancel any ongoing data update receivers.
     */
    override fun onCleared() {
        super.onCleared()

        // Each receiver is cancelled in its own try block, so a ClosedReceiveChannelException from
        // one still lets the others be cancelled.
        try {
            updateFullScheduleReceiver.cancel()
        } catch (e: ClosedReceiveChannelException) {
        }

        try {
            updateFeaturedScheduleReceiver.cancel()
        } catch (e: ClosedReceiveChannelException) {
        }

        try {
            updateOnNowReceiver.cancel()
        } catch (e: ClosedReceiveChannelException) {
        }
    }

    fun updateSchedules() {
        // Subscribe to the channel to wait for a schedule update.
        if (fullScheduleUpdateJob == null) {
            // receive suspends until the service publishes the next list. viewModelScope runs on
            // the main thread, so setting value directly is allowed. If receive throws, the loop
            // ends and the exception goes to networkExceptionHandler.
            fullScheduleUpdateJob = viewModelScope.launch(networkExceptionHandler) {
                while (isActive) {
                    val schedule = updateFullScheduleReceiver.receive()
                    mutableFullSchedule.value = schedule
                }
            }
        }

        if (featuredScheduleUpdateJob == null) {
            featuredScheduleUpdateJob = viewModelScope.launch(networkExceptionHandler) {
                while (isActive) {
                    val featuredSchedule = updateFeaturedScheduleReceiver.receive()
                    mutableFeaturedSchedule.value = featuredSchedule
                }
            }
        }

        // No on-now refresh is triggered below; this loop only picks up values the service
        // publishes on its own.
        if(onNowScheduleUpdateJob == null) {
            onNowScheduleUpdateJob = viewModelScope.launch(networkExceptionHandler) {
                while (isActive) {
                    val onNowSchedule = updateOnNowReceiver.receive()
                    mutableOnNowScheduledProgram.value = onNowSchedule
                }
            }
        }

        // Trigger a schedule update.
        scheduleService.updateFeaturedSchedule(viewModelScope + networkExceptionHandler)
        // The featured schedule is requested before the full one. Both calls get viewModelScope
        // plus the handler as their scope.
        scheduleService.updateFullSchedule(viewModelScope + networkExceptionHandler)
    }
}
