/*
 * Shows a day-by-day program schedule from a shared view model and lets the user step forward and
 * back one day at a time. Every render goes through renderScheduledPrograms. A null or empty list
 * swaps the date controls and the list for an empty-state message with a retry button. Otherwise
 * showProgramsOnDate filters the list to one date and sets up the arrow buttons. The LiveData
 * observer and the initial read both render the current selectedDate, while the arrows pass a
 * shifted date that becomes selectedDate only once it is shown. Analytics flags live on the shared
 * view model, so they hold across fragment instances.
 */
package com.velbelix.sportsnet.schedule

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.velbelix.lib.common.setAsAccessibilityHeading
import com.velbelix.lib.media.player.analytics.PlayerAnalytics
import com.velbelix.sportsnet.MainActivity
import com.velbelix.sportsnet.R
import com.velbelix.sportsnet.analytics.AdobeAnalytics
import com.velbelix.sportsnet.data.ScheduledProgramJson
import com.velbelix.sportsnet.other.AppStateService
import com.velbelix.sportsnet.other.navToLiveStream
import com.velbelix.sportsnet.viewmodel.ScheduleViewModel
import java.util.Locale
import kotlinx.android.synthetic.main.schedule_full.*
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.core.parameter.parametersOf
import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter

class FullScheduleFragment : Fragment() {
    private val scheduleViewModel by sharedViewModel<ScheduleViewModel> {
        parametersOf((requireActivity() as MainActivity).networkExceptionHandler)
    }

    /**
     * Starts at today and changes only inside showProgramsOnDate, so a date requested while the
     * schedule is empty is dropped and the old date stays.
     */
    private var selectedDate = LocalDate.now()

    private val scheduleRecyclerViewAdapter = ScheduleViewAdapter(listOf(), true, false) {
        navToLiveStream(findNavController())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.schedule_full, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        feedEmptyText.text = resources.getString(R.string.exception_schedule_empty)

        feedEmptyButton.setOnClickListener {
            // Retry when button in UI is clicked
            scheduleViewModel.updateSchedules()
        }

        fullScheduleRecyclerView.layoutManager = LinearLayoutManager(context)
        fullScheduleRecyclerView.adapter = scheduleRecyclerViewAdapter

        prevBtn.setOnClickListener {
            // Days before today are never rendered; when selectedDate equals today the click does
            // nothing.
            if (selectedDate > LocalDate.now()) {
                val dateToRender = selectedDate.minusDays(1)
                renderScheduledPrograms(scheduleViewModel.fullSchedule.value, dateToRender)
            }
        }
        dateHeader.setAsAccessibilityHeading()
        nextBtn.setOnClickListener {
            val dateToRender = selectedDate.plusDays(1)
            renderScheduledPrograms(scheduleViewModel.fullSchedule.value, dateToRender)

            // The future-date event fires at most once per shared view model, on the first next
            // click, even if that click ends up showing the empty state.
            if (!scheduleViewModel.analyticsFutureDateAlreadyCalled) {
                AdobeAnalytics.Schedule.reportScheduleFutureDateShown(
                    AppStateService.appState
                )
                scheduleViewModel.analyticsFutureDateAlreadyCalled = true
            }
        }

        fun observer() = Observer<List<ScheduledProgramJson>?> { map: List<ScheduledProgramJson>? ->
            renderScheduledPrograms(map, selectedDate)
        }
        // Observing with viewLifecycleOwner ties updates to this view, so each new fullSchedule
        // value re-renders the day that is currently selected.
        scheduleViewModel.fullSchedule.observe(viewLifecycleOwner, observer())

        // Renders whatever the view model already holds straight away, without waiting for the
        // observer.
        val fullSchedule = scheduleViewModel.fullSchedule.value
        renderScheduledPrograms(fullSchedule, selectedDate, )
    }

    private fun renderScheduledPrograms(scheduledPrograms: List<ScheduledProgramJson>?, dateToRender: LocalDate) {
        if (scheduledPrograms.isNullOrEmpty()) {
            handleEmptyScheduleException()
        } else {
            // Clearing the flag after a successful render lets a later empty result report the
            // load error again.
            scheduleViewModel.analyticsScheduleFeedErrorAlreadyCalled = false
            showProgramsOnDate(scheduledPrograms, dateToRender)
        }
    }

    private fun showProgramsOnDate(scheduledPrograms: List<ScheduledProgramJson>, dateToRender: LocalDate) {
        prevBtn.visibility = View.VISIBLE;
        dateHeader.visibility = View.VISIBLE;
        nextBtn.visibility = View.VISIBLE;
        fullScheduleRecyclerView.visibility = View.VISIBLE;

        feedEmptyText.visibility = View.GONE
        feedEmptyButton.visibility = View.GONE
        selectedDate = dateToRender
        // On today the back arrow is disabled and dimmed to an imageAlpha of 63 out of 255.
        if (selectedDate.isEqual(LocalDate.now())) {
            prevBtn.isEnabled = false
            prevBtn.imageAlpha = 63
            dateHeader.text = "Today"
        } else {
            prevBtn.isEnabled = true
            prevBtn.imageAlpha = 255
            dateHeader.text = selectedDate.format(DATE_FORMATTER_TITLE)
        }
        // Only programs whose date matches exactly are passed on, so a day with no entries shows
        // an empty list rather than the empty-state message.
        val filteredSchedule = scheduledPrograms.filter{it.date.isEqual(selectedDate)}
        // lastDayInFullSchedule must be non-null here or the !! throws. Next stays enabled only
        // while the last day is strictly after the selected day: a last day of the 12th with the
        // 11th selected enables it, and with the 12th selected disables it.
        if (scheduleViewModel.lastDayInFullSchedule!!.isAfter((selectedDate))) {
            nextBtn.isEnabled = true
            nextBtn.imageAlpha = 255
        } else {
            nextBtn.isEnabled = false
            nextBtn.imageAlpha = 63
        }
        scheduleRecyclerViewAdapter.updateSchedule(filteredSchedule)
    }

    private fun handleEmptyScheduleException() {
        // The load error is reported once and then again only after a successful render resets the
        // flag.
        if (!scheduleViewModel.analyticsScheduleFeedErrorAlreadyCalled) {
            scheduleViewModel.analyticsScheduleFeedErrorAlreadyCalled = true

            PlayerAnalytics.Stream.Feed.reportErrorLoadSchedule(
                AppStateService.appState
            )
        }

        prevBtn.visibility = View.GONE;
        dateHeader.visibility = View.GONE;
        nextBtn.visibility = View.GONE;
        fullScheduleRecyclerView.visibility = View.GONE;

        feedEmptyText.visibility = View.VISIBLE
        feedEmptyButton.visibility = View.VISIBLE
    }

    companion object {
        /**
         * Full month name and unpadded day in US English, so the fifth of March formats as "March
         * 5".
         */
        val DATE_FORMATTER_TITLE: DateTimeFormatter = DateTimeFormatter.ofPattern("MMMM d", Locale.US)
    }
}
