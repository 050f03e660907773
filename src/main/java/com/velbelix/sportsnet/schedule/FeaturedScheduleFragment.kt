/*
 * Shows the featured schedule as a list under a date-range title, or an empty message with a retry
 * button when there is nothing to show. The view model is shared at activity scope and built with
 * MainActivity's network exception handler. onViewCreated wires the retry button to
 * updateSchedules, attaches the list, observes featuredSchedule and also renders its current value
 * at once. renderScheduledPrograms picks list or empty state. The empty state reports one load
 * error to analytics until a non-empty list clears the shared flag.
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
import com.velbelix.sportsnet.data.ScheduledProgramJson
import com.velbelix.sportsnet.other.AppStateService
import com.velbelix.sportsnet.other.navToLiveStream
import com.velbelix.sportsnet.viewmodel.ScheduleViewModel
import java.util.Locale
import kotlinx.android.synthetic.main.schedule_featured.view.*
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.core.parameter.parametersOf
import org.threeten.bp.format.DateTimeFormatter

class FeaturedScheduleFragment : Fragment() {

    companion object {
        /**
         * Full month name and unpadded day in US English, whatever the device locale, so day 7 of
         * March reads "March 7".
         */
        val DATE_FORMATTER_TITLE: DateTimeFormatter = DateTimeFormatter.ofPattern("MMMM d", Locale.US)
    }

    private val scheduleViewModel: ScheduleViewModel by sharedViewModel {
        parametersOf((requireActivity() as MainActivity).networkExceptionHandler)
    }

    /**
     * Built once per fragment instance, so it outlives view recreation; every item click navigates
     * to the live stream.
     */
    private val featuredScheduleRecyclerViewAdapter = ScheduleViewAdapter(emptyList(), displayFlair = false, displayDate = true) {
        navToLiveStream(findNavController())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.schedule_featured, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val feedEmptyText = requireView().feedEmptyText
        feedEmptyText.text = resources.getString(R.string.exception_schedule_empty)

        requireView().feedEmptyButton.setOnClickListener {
            scheduleViewModel.updateSchedules()
        }
        requireView().featuredTitle.setAsAccessibilityHeading()

        requireView().featuredRecyclerView.layoutManager = LinearLayoutManager(context)
        requireView().featuredRecyclerView.adapter =  featuredScheduleRecyclerViewAdapter

        scheduleViewModel.featuredSchedule.observe(viewLifecycleOwner, Observer {
            renderScheduledPrograms(it)
        })
        // If the LiveData has no value yet the observer never fires, so this direct call shows the
        // empty state straight away.
        renderScheduledPrograms(scheduleViewModel.featuredSchedule.value)
    }

    private fun renderScheduledPrograms(scheduledPrograms: List<ScheduledProgramJson>?) {
        // Null and empty lists are both treated as a failed load.
        if (scheduledPrograms.isNullOrEmpty()) {
            handleEmptyScheduleException()
        } else {
            // Clearing the flag lets the next empty result be reported again.
            scheduleViewModel.analyticsScheduleFeedErrorAlreadyCalled = false

            requireView().featuredTitle.visibility = View.VISIBLE
            requireView().featuredRecyclerView.visibility = View.VISIBLE
            requireView().feedEmptyText.visibility = View.GONE
            requireView().feedEmptyButton.visibility = View.GONE

            featuredScheduleRecyclerViewAdapter.updateSchedule(scheduledPrograms)

            // The title runs from the first program's date to the view model's last featured day,
            // e.g. "March 7 - March 13"; the !! throws if that last day is null.
            requireView().featuredTitle.text = "${scheduledPrograms[0].date.format(DATE_FORMATTER_TITLE)} - ${scheduleViewModel.lastDayInFeaturedSchedule!!.format(DATE_FORMATTER_TITLE)}"
        }
    }

    private fun handleEmptyScheduleException() {
        // The flag lives in the shared view model, so repeated empty renders, even across view
        // recreation, report only once.
        if (!scheduleViewModel.analyticsScheduleFeedErrorAlreadyCalled) {
            scheduleViewModel.analyticsScheduleFeedErrorAlreadyCalled = true
            PlayerAnalytics.Stream.Feed.reportErrorLoadSchedule(AppStateService.appState)
        }

        requireView().featuredTitle.visibility = View.GONE
        requireView().featuredRecyclerView.visibility = View.GONE
        requireView().feedEmptyText.visibility = View.VISIBLE
        requireView().feedEmptyButton.visibility = View.VISIBLE
    }
}
