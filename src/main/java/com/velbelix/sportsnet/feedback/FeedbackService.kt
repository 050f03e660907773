/*
 * Keeps a running feedback score in shared preferences and decides when to ask the user for
 * feedback. App launches, crashes and live stream outcomes go through adjustScore. adjustScore
 * adds each metric's configured weight under scoringMutex, persists the new total and queues the
 * metric for getAndClearRecentTriggers. shouldRequestFeedback compares the score with the
 * configured thresholds and with the request history kept by FeedbackRepo. getFeedbackUi then
 * builds a positive or negative dialog and, in the background, records the request and zeroes the
 * score and visit counter. onAppOpen must run on each launch before scoring, because it loads or
 * resets the cached score.
 */
package com.velbelix.sportsnet.feedback

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import androidx.core.content.edit
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.velbelix.lib.common.addDeviceInfoQueryParams
import com.velbelix.lib.common.nav.navController
import com.velbelix.lib.common.preferences
import com.velbelix.sportsnet.MainActivity
import com.velbelix.sportsnet.MainFragment
import com.velbelix.sportsnet.MainFragmentDirections
import com.velbelix.sportsnet.R
import com.velbelix.sportsnet.analytics.AdobeAnalytics
import com.velbelix.sportsnet.data.FeedbackMetric
import com.velbelix.sportsnet.data.FeedbackMetricApp
import com.velbelix.sportsnet.data.FeedbackMetricVideo
import com.velbelix.sportsnet.data.FeedbackMetricsConfigJson
import com.velbelix.sportsnet.data.FeedbackMetricsMap
import com.velbelix.sportsnet.data.FeedbackUiEvent
import com.velbelix.sportsnet.network.FeedbackRepo
import com.velbelix.sportsnet.other.AppStateService
import com.velbelix.sportsnet.other.openAppInPlayStore
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.threeten.bp.OffsetDateTime
import timber.log.Timber

/**
 * Holds the in-memory score for one process. The same value is kept on disk under PREF_SCORE_CACHE
 * so it survives restarts.
 */
class FeedbackService(
    private val feedbackRepo: FeedbackRepo,
    private val configProvider: () -> FeedbackMetricsConfigJson,
) {

    /**
     * Calls the provider on every access, so a config refreshed elsewhere applies without
     * rebuilding the service.
     */
    private val feedbackConfig get() = configProvider()

    /**
     * Rebuilt from the current config on each read; it supplies the weight that each metric
     * returns from getScore.
     */
    val feedbackMetricsMap: FeedbackMetricsMap get() = feedbackConfig.feedbackMetricsMap.getAsFeedbackMetricsMap()

    /**
     * Written only while scoringMutex is held; the public score getter reads it without the lock.
     */
    private var scoreMutable: Int = 0
    val score get() = scoreMutable
    /**
     * kotlinx Mutex is not reentrant, so code already inside withLock must call
     * saveScoreWithoutLock rather than saveScore.
     */
    private val scoringMutex: Mutex = Mutex()

    /** Thread landmine: blocks the calling thread until the triggers are collected. */
    fun getAndClearRecentTriggersBlocking(): List<FeedbackMetric>? = runBlocking { getAndClearRecentTriggers() }

    /**
     * Returns the metrics applied since the last call and empties the queue, so each trigger is
     * handed out once; it returns null rather than an empty list when nothing is queued.
     */
    suspend fun getAndClearRecentTriggers(): List<FeedbackMetric>? {
        if (_analyticsRecentTriggers.isEmpty()) {
            return null
        }
        scoringMutex.withLock {
            // The copy is taken before clear, so the caller keeps the triggers after the shared
            // list is emptied.
            val recent = _analyticsRecentTriggers.toList()
            _analyticsRecentTriggers.clear()
            return recent
        }
    }

    /**
     * Filled by adjustScore only for metrics that actually changed the score; the synchronized
     * wrapper guards single calls such as isEmpty and add.
     */
    private val _analyticsRecentTriggers: MutableList<FeedbackMetric> = Collections.synchronizedList(mutableListOf())

    suspend fun onAppOpen(
        activity: FragmentActivity,
        appPreviouslyCrashed: Boolean,
    ) = withContext(Dispatchers.Default) {
        // Counts every launch, even before the policy is accepted; shouldRequestFeedback reads
        // this count to space out negative requests.
        incVisitCounter(activity)

        // Reset the score once per build when the configured reset version reaches this build;
        //  a negative reset version re-enables feedback requests.
        val configResetVersion = feedbackConfig.versionReset.toIntOrNull()
        // no reset version configured:
        if (configResetVersion == null) {
            loadScore(activity)
        }
        // reset version configured:
        else {
            // Example: versionReset "40290" parses to 40290, and stored build-reset 0 differs from
            // 40290, so the score is reset and 40290 is stored. On the next launch the stored
            // value matches and the score is loaded. "abc" gives null and "40000" falls to the
            // last branch; both just load the score.
            if (configResetVersion >= 40290) {
                val alreadyResetScoresOnThisBuild =
                    activity.preferences.getInt(
                        PREF_SCORE_LAST_RESET_BUILD,
                        0,
                    ) == 40290

                if (!alreadyResetScoresOnThisBuild) {
                    resetScore(activity)
                    activity.preferences.edit {
                        putInt(
                            PREF_SCORE_LAST_RESET_BUILD,
                            40290,
                        )
                    }
                } else {
                    loadScore(activity)
                }
            } else if (configResetVersion < 0) {
                // Example: versionReset "-1" clears the never-ask flag, then the cached score
                // loads as usual.
                resetRequestDisabled(activity)
                loadScore(activity)
            } else {
                loadScore(activity)
            }
        }

        // Increment based on app launch only after TOS has been accepted
        val policyHasBeenAccepted =
            activity.preferences.getBoolean("com.velbelix.sportsnet.onboarding.KEY_POLICY_ACCEPTED", false)
        // Launches before acceptance still load or reset the score and count the visit, but add no
        // points.
        if (!policyHasBeenAccepted) return@withContext

        if (appPreviouslyCrashed) {
            adjustScore(activity, FeedbackMetricApp.EXCEPTION_CRASH)
        } else {
            adjustScore(activity, FeedbackMetricApp.APP_LAUNCH_NO_ERROR)
        }

        // Determine video start outcome if exists:
        val startResultPreferenceExists = activity.preferences.contains(PREF_STREAM_STARTED)
        if (!startResultPreferenceExists) return@withContext

        // Default true matters only if the key vanished between the contains check and this read;
        // a stored false means the last stream never reached onLiveStreamPlaying.
        val videoStartSuccess = activity.preferences.getBoolean(PREF_STREAM_STARTED, true)
        if (!videoStartSuccess) {
            adjustScore(activity, FeedbackMetricVideo.LIVE_START_FAIL)
        }

        // Clear the stored video start outcome once handled:
        activity.preferences.edit { remove(PREF_STREAM_STARTED) }
    }

    /**
     * Checks shouldScore first, so a once-only metric already on record leaves the score, the
     * queue and the saved value untouched.
     */
    suspend fun adjustScore(
        activity: Activity,
        feedbackMetric: FeedbackMetric,
    ) = withContext(Dispatchers.Default) {
        if (!shouldScore(activity, feedbackMetric)) {
            Timber.d("Already scored $feedbackMetric: score=${score}")
            return@withContext
        }

        scoringMutex.withLock {
            val oldScore = scoreMutable
            // The weight comes from the current config map and may be negative, for example for a
            // crash, which pulls the score toward the negative threshold.
            scoreMutable += feedbackMetric.getScore(feedbackMetricsMap)
            _analyticsRecentTriggers.add(feedbackMetric)
            Timber.d("Adjusted with $feedbackMetric: oldScore=$oldScore; newScore=$score")

            // The lock is still held here, which is why the lock-free save is used.
            saveScoreWithoutLock(activity)
        }
    }

    /**
     * The score is captured before the lock is taken, so an adjustScore that finishes in between
     * can be overwritten by this older value.
     */
    suspend fun saveScore(activity: Activity) = withContext(Dispatchers.Default) {
        val prefs = activity.getPreferences(Context.MODE_PRIVATE)
        val scoreToSave = score

        scoringMutex.withLock {
            prefs.edit { putInt(PREF_SCORE_CACHE, scoreToSave) }
        }

        Timber.d("Saved score=$scoreToSave")
    }

    private suspend fun saveScoreWithoutLock(activity: Activity) = withContext(Dispatchers.Default) {
        val prefs = activity.getPreferences(Context.MODE_PRIVATE)
        val scoreToSave = score
        prefs.edit { putInt(PREF_SCORE_CACHE, scoreToSave) }
        Timber.d("Saved score=$scoreToSave")
    }

    /**
     * Missing key yields 0, the same start value as a reset score.
     */
    private suspend fun loadScore(activity: Activity) = withContext(Dispatchers.Default) {
        scoringMutex.withLock {
            scoreMutable = activity.preferences.getInt(PREF_SCORE_CACHE, 0)
            Timber.d("Loaded score=$score")
        }
    }

    suspend fun devResetScore(activity: Activity) = resetScore(activity)

    /**
     * Also removes the set of once-only metrics, so those metrics can score again after a reset.
     */
    private suspend fun resetScore(activity: Activity) = withContext(Dispatchers.Default) {
        scoringMutex.withLock {
            activity.preferences.edit { remove(PREF_SCORED_METRICS_SET) }
            scoreMutable = 0
            saveScoreWithoutLock(activity)
            Timber.d("Reset score: score=$score")
        }
    }

    /**
     * Has side effects: for a once-only metric it records the metric's toString as scored before
     * the caller applies it. So the first call returns true and later calls return false until
     * resetScore clears the set.
     */
    private fun shouldScore(activity: Activity, feedbackMetric: FeedbackMetric): Boolean {
        if (feedbackMetric.scoreOnce) {
            val prefs = activity.getPreferences(Context.MODE_PRIVATE)
            val metricId = feedbackMetric.toString()
            val previouslyScoredMetrics = prefs
                .getStringSet(PREF_SCORED_METRICS_SET, null)

            // copy the stored set: the instance returned by SharedPreferences must not be modified
            val scoredMetricsSetForSaving = if (previouslyScoredMetrics?.contains(metricId) == true) {
                return false
            } else previouslyScoredMetrics?.toMutableSet()?.apply {
                add(metricId)
            } ?: setOf(metricId)

            prefs.edit {
                putStringSet(PREF_SCORED_METRICS_SET, scoredMetricsSetForSaving)
            }
        } else if (feedbackMetric == FeedbackMetricVideo.EXCEPTION_CONCURRENCY) {
            // The key holds false only while a stream start is pending; removing it keeps
            // onAppOpen from also adding LIVE_START_FAIL for the same stream.
            val startResultPreferenceExists = activity.preferences.getBoolean(PREF_STREAM_STARTED, true)
            if (!startResultPreferenceExists) {
                // reset the pref so that the failed start metric doesn't trigger later:
                activity.preferences.edit { remove(PREF_STREAM_STARTED) }
            }
        }
        return true
    }

    suspend fun shouldRequestFeedback(activity: Activity): Boolean {
        // Example with thresholds 10 and -10: a score of 3 returns false without touching the
        // repo. A score of -12 or 15 goes on to the history checks.
        if (score >= feedbackConfig.thresholdPositive || score <= feedbackConfig.thresholdNegative) {
            if (feedbackConfig.promptUserDisabled) {
                return false
            }

            val savedReports = feedbackRepo.getFeedbackUiEvents()
            // No saved requests at all means the user has never been asked, so the prompt is
            // allowed at once.
            if (savedReports.isNullOrEmpty()) {
                return true
            } else {
                Timber.d("Loaded reports: $savedReports")
            }

            if (score <= 0) {
                val requestDisabledPreference = activity.preferences.getBoolean(PREF_REQUEST_NEVER, false)
                // Takes the first matching report in the order the repo returns them.
                val negativeRequest = savedReports.find { it.isNegativeRequest }
                Timber.d("Most recent negative request: $negativeRequest")

                return if (requestDisabledPreference) {
                    Timber.i("Feedback request blocked: user said never in dialog previously.")
                    false
                } else if (negativeRequest == null) {
                    true
                } else {
                    // Strictly greater than 4: four launches since the last request still block,
                    // and the fifth allows it. Example: a last negative request 20 days ago with 5
                    // visits returns true, but at 14 days it is still blocked.
                    val minimumVisits = visitsSinceLastRequest(activity) > REQUEST_NEGATIVE_WAIT_VISITS
                    if (!minimumVisits) {
                        Timber.i("Feedback request blocked: not enough app visits.")
                        false
                    } else if (negativeRequest.daysSince <= REQUEST_NEGATIVE_WAIT_DAYS) {
                        Timber.i("Feedback request blocked: last request was too soon.")
                        false
                    } else {
                        true
                    }
                }
            } else {
                val positiveRequestMostRecent = savedReports.find { it.isPositiveRequest }
                if (positiveRequestMostRecent != null) {
                    // The stored build number comes from onRequestedFeedback, so one positive
                    // prompt is allowed per build.
                    return if (positiveRequestMostRecent.buildNumber == 40290) {
                        Timber.i("Feedback request blocked: last request was on same build.")
                        false
                    } else if (requestsInPastYear(savedReports) > REQUEST_POSITIVE_YEAR_MAX) {
                        Timber.i("Feedback request blocked: too many requests this year.")
                        false
                    } else {
                        true
                    }
                } else {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Returns the dialog without showing it. The launched coroutine records the request and zeroes
     * the score, regardless of which button the user later taps.
     */
    suspend fun getFeedbackUi(
        mainFragment: MainFragment,
        activity: MainActivity,
        currentProvider: String,
    ): FeedbackDialog {
        val dialog: FeedbackDialog
        if (score > 0) {
            AdobeAnalytics.Feedback.reportFeedbackPositiveShown(AppStateService.appState)
            val title = activity.resources.getString(R.string.feedback_dialog_title_positive)
            val message = activity.resources.getString(R.string.feedback_dialog_message_positive)
            val clickHandler =
                DialogInterface.OnClickListener { _, which ->
                    when (which) {
                        DialogInterface.BUTTON_POSITIVE -> {
                            activity.openAppInPlayStore()
                        }
                    }
                    AdobeAnalytics.Feedback.reportFeedbackPositiveDialogClick(AppStateService.appState, which)
                }
            dialog = FeedbackDialog(dialogTitle = title, dialogMessage = message, clickAction = clickHandler, shouldShowNegativeButton = false)
        } else {
            // The score is captured now because onRequestedFeedback resets it before the user can
            // tap, and the form must carry the value that triggered the prompt.
            val scoreForForm = score
            AdobeAnalytics.Feedback.reportFeedbackNegativeShown(AppStateService.appState)
            val title = activity.resources.getString(R.string.feedback_dialog_title_negative)
            val message = activity.resources.getString(R.string.feedback_dialog_message_negative)
            val clickHandler =
                DialogInterface.OnClickListener { _, which ->
                    when (which) {
                        DialogInterface.BUTTON_POSITIVE -> {
                            showNegativeFeedbackForm(mainFragment, currentProvider, scoreForForm)
                        }
                        DialogInterface.BUTTON_NEGATIVE -> {
                            // Choosing the negative button sets the flag that makes every later
                            // negative request return false, until a negative versionReset or
                            // devResetRequestDisabled clears it.
                            activity.preferences.edit { putBoolean(PREF_REQUEST_NEVER, true) }
                        }
                    }
                    AdobeAnalytics.Feedback.reportFeedbackNegativeDialogClick(AppStateService.appState, which)
                }
            dialog = FeedbackDialog(dialogTitle = title, dialogMessage = message, clickAction = clickHandler, shouldShowNegativeButton = true)
        }

        activity.lifecycleScope.launch {
            onRequestedFeedback(activity)
        }

        return dialog
    }

    private fun showNegativeFeedbackForm(
        mainFragment: MainFragment,
        currentProvider: String,
        currentScore: Int,
    ) {
        val marketingCloudId = AdobeAnalytics.userMarketingId
        // The configured form address is extended with device details, the provider, the pre-reset
        // score and the analytics marketing id, then opened through navigation.
        val feedbackUri =
            Uri.parse(feedbackConfig.jotFormUrl)
                .addDeviceInfoQueryParams(
                    mainFragment.requireActivity(),
                    "4.0.16",
                    currentProvider,
                    currentScore,
                    marketingCloudId,
                )

        val directions =
            MainFragmentDirections.actionGlobalFeedback(
                feedbackUri = feedbackUri,
            )
        mainFragment.navController.navigate(directions)
    }

    private suspend fun onRequestedFeedback(activity: Activity) {
        // Built before resetScore so the saved event keeps the score that caused the request.
        val event =
            FeedbackUiEvent(
                score = score,
                dateTime = OffsetDateTime.now(),
                buildNumber = 40290,
            )

        resetScore(activity)
        // Zeroing the counter makes visitsSinceLastRequest count launches since this prompt.
        resetVisitCounter(activity)

        feedbackRepo.saveFeedbackUiEvent(event)
        Timber.d("Saved report=$event")
    }

    /**
     * Missing key counts as 0 visits.
     */
    private fun visitsSinceLastRequest(activity: Activity): Int = activity.preferences.getInt(PREF_REQUEST_VISITS_SINCE, 0)

    private fun incVisitCounter(activity: Activity) {
        val previousCounter = visitsSinceLastRequest(activity)
        val newCounter = previousCounter + 1
        activity.preferences.edit { putInt(PREF_REQUEST_VISITS_SINCE, newCounter) }
        Timber.d("Increment visit counter: $newCounter")
    }

    private fun resetVisitCounter(activity: Activity) {
        Timber.d("Reset visit counter")
        activity.preferences.edit { remove(PREF_REQUEST_VISITS_SINCE) }
    }

    private fun requestsInPastYear(requestReports: List<FeedbackUiEvent>): Int =
        requestReports.fold(
            0,
        ) {
                sum,
                report,
            ->
            if (report.daysSince <= 365) {
                sum + 1
            } else {
                sum
            }
        }

    private fun resetRequestDisabled(activity: Activity) {
        // commit = true writes synchronously before returning, unlike the apply used by default.
        activity.preferences.edit(commit = true) { putBoolean(PREF_REQUEST_NEVER, false) }
    }

    fun devResetBuildReset(activity: Activity) {
        // After removal, the next onAppOpen with a reset version of at least 40290 resets the
        // score again.
        activity.preferences.edit { remove(PREF_SCORE_LAST_RESET_BUILD) }
    }

    fun devResetRequestDisabled(activity: Activity) = resetRequestDisabled(activity)

    suspend fun devResetRequestReportsDatabase(): Int = feedbackRepo.clearSavedReports()

    /**
     * Writes false only if no outcome is pending, so an unhandled outcome from an earlier stream
     * is kept. commit = true persists it before returning, so a later launch can still see the
     * pending start.
     */
    fun onLiveStreamStartRequested(activity: Activity) {
        val prefs = activity.preferences

        val preferenceValueSet = prefs.contains(PREF_STREAM_STARTED)
        if (preferenceValueSet) {
            return
        }

        prefs.edit(commit = true) {
            val streamStarted = false
            putBoolean(PREF_STREAM_STARTED, streamStarted)
        }
    }

    /**
     * Overwrites any pending false. onAppOpen then sees true, adds no failure and removes the key.
     */
    fun onLiveStreamPlaying(activity: Activity) {
        val prefs = activity.preferences
        prefs.edit(commit = true) {
            val streamStarted = true
            putBoolean(PREF_STREAM_STARTED, streamStarted)
        }
    }

    companion object {
        // keys for shared prefs
        const val PREF_SCORED_METRICS_SET = "com.velbelix:feedback:metrics-saved"
        const val PREF_SCORE_CACHE = "com.velbelix:feedback:score"
        const val PREF_SCORE_LAST_RESET_BUILD = "com.velbelix:feedback:build-reset"

        const val PREF_REQUEST_NEVER = "com.velbelix:feedback:request-never"
        const val PREF_REQUEST_VISITS_SINCE = "com.velbelix:feedback:request-visits-since"
        const val PREF_STREAM_STARTED = "com.velbelix:feedback:stream-started"
        const val PREF_STREAM_CONCURRENCY = "com.velbelix:feedback:stream-concurrency"

        // constants for request rules
        const val REQUEST_NEGATIVE_WAIT_DAYS: Int = 14
        /**
         * A negative prompt also needs more than this many launches since the last prompt.
         */
        const val REQUEST_NEGATIVE_WAIT_VISITS: Int = 4
        /**
         * A positive prompt is blocked when more than this many prompts of any kind fall within
         * 365 days.
         */
        const val REQUEST_POSITIVE_YEAR_MAX: Int = 3
    }
}
