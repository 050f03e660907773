/*
 * Holds references handed in once through init and builds a fresh AppStateImpl each time appState
 * is read. init must run before the first read of appState, because every field is lateinit and
 * reading one unset throws UninitializedPropertyAccessException.
 */
package com.velbelix.sportsnet.other

import android.app.Application
import android.content.Context
import com.torlelor.asset.quantum.Quantum
import com.velbelix.sportsnet.AppStateImpl
import com.velbelix.sportsnet.MainApplication
import com.velbelix.sportsnet.feedback.FeedbackService
import com.velbelix.sportsnet.viewmodel.AuthViewModel
import com.velbelix.sportsnet.viewmodel.ScheduleViewModel

object AppStateService {
    private lateinit var context: Context
    private lateinit var application: Application
    private lateinit var authViewModel: AuthViewModel
    private lateinit var scheduleViewModel: ScheduleViewModel
    private lateinit var feedbackService: FeedbackService
    private lateinit var mirroringService: MirroringService

    /**
     * Nothing is cached, so each read takes the current auth state, on-now program, feedback
     * values and mirroring flag, and calls getAndClearRecentTriggersBlocking again.
     */
    val appState: AppStateImpl
        get() {
            return AppStateImpl(
                context = context,
                experienceCloudId = (application as MainApplication).analyticsExperienceCloudId,
                quantumVisitId = Quantum.getVisitId(),
                authState = authViewModel.authState.value,
                currentLiveProgram = scheduleViewModel.onNowScheduledProgram.value,
                currentFeedbackScore = feedbackService.score,
                feedbackScoreChanges = feedbackService.getAndClearRecentTriggersBlocking(),
                feedbackMetricsMap = feedbackService.feedbackMetricsMap,
                isMirroring = mirroringService.isMirroring()
            )
        }

    /**
     * A second call replaces every stored reference with the new arguments.
     */
    fun init(
        context: Context,
        application: Application,
        authViewModel: AuthViewModel,
        scheduleViewModel: ScheduleViewModel,
        feedbackService: FeedbackService,
        mirroringService: MirroringService
    ) {
        this.context = context
        this.application = application
        this.authViewModel = authViewModel
        this.scheduleViewModel = scheduleViewModel
        this.feedbackService = feedbackService
        this.mirroringService = mirroringService
    }
}
