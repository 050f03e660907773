/*
 * Feeds a RecyclerView with schedule rows, choosing between two layouts by each program's
 * currentEvent flag. Upcoming programs get date, time, title and optional flair text, while on-air
 * programs get a progress bar, a remaining-time label and a watch-now button. Each on-air row
 * starts a runnable on the shared handler that reposts itself every minute, tagged with its holder
 * so that rebinding or replacing the schedule can cancel it. updateSchedule swaps the list, clears
 * every pending refresh and redraws all rows.
 */
package com.velbelix.sportsnet.schedule

import android.os.Handler
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.velbelix.sportsnet.R
import com.velbelix.sportsnet.data.ScheduledProgramJson
import org.threeten.bp.LocalDateTime
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.temporal.ChronoUnit
import java.util.Locale

class ScheduleViewAdapter(
    private var schedule: List<ScheduledProgramJson>,
    private val displayFlair: Boolean,
    private val displayDate: Boolean,
    private val onClickWatchNow: () -> Unit
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The two view-type constants link getItemViewType, onCreateViewHolder and onBindViewHolder,
     * so all three must use the same values.
     */
    companion object {
        const val futureEventType = 0
        const val onNowEventType = 1
        val dateFormatter = DateTimeFormatter.ofPattern("MMM d", Locale.US)
        /**
         * Formats a start time such as 7:05 PM as "7:05PM", which the bind step then lowercases to
         * "7:05pm".
         */
        val timeFormatter = DateTimeFormatter.ofPattern("h:mma", Locale.US)
    }

    /**
     * The no-argument Handler uses the looper of the thread that builds the adapter, so each
     * refresh runnable runs on that thread.
     */
    var handler = Handler()

    class FutureSportsEventViewHolder(itemView: ConstraintLayout) : RecyclerView.ViewHolder(itemView) {
        var dateText: TextView = itemView.findViewById(R.id.dateText)
        var timeText: TextView = itemView.findViewById(R.id.timeText)
        var titleText: TextView = itemView.findViewById(R.id.titleText)
        var flairText: TextView = itemView.findViewById(R.id.flairText)
    }

    class CurrentSportsEventViewHolder(itemView: ConstraintLayout) : RecyclerView.ViewHolder(itemView) {
        var watchNowText: TextView = itemView.findViewById(R.id.watchNowText)
        var programImage: ImageView = itemView.findViewById(R.id.itemImage)
        var titleText: TextView = itemView.findViewById(R.id.titleText)
        var progressBar: ProgressBar = itemView.findViewById(R.id.durationProgress)
        var timeRemaining: TextView = itemView.findViewById(R.id.timeRemaining)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == onNowEventType) {
            val layoutView = LayoutInflater.from(parent.context)
                .inflate(R.layout.schedule_on_now_item, parent, false) as ConstraintLayout
            CurrentSportsEventViewHolder(layoutView)
        } else {
            val layoutView = LayoutInflater.from(parent.context)
                .inflate(R.layout.schedule_item, parent, false) as ConstraintLayout
            FutureSportsEventViewHolder(layoutView)
        }
    }

    override fun getItemCount(): Int {
        return schedule.size
    }

    override fun getItemViewType(position: Int): Int {
        // Rows whose currentEvent is true get the on-now layout, and all other rows get the future
        // layout.
        return if (schedule[position].currentEvent) {
            onNowEventType
        } else {
            futureEventType
        }
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        // The view type was fixed when the holder was created, so each cast below matches the
        // holder's class.
        when (holder.itemViewType) {
            futureEventType -> {
                (holder as FutureSportsEventViewHolder).apply {
                    titleText.text = schedule[position].title

                    if (displayDate) {
                        dateText.text = schedule[position].date.format(dateFormatter)
                        flairText.visibility = View.VISIBLE
                    } else {
                        dateText.visibility = View.GONE
                    }

                    // Flair is shown only when the adapter allows it and the program has a flair
                    // value; otherwise the view is collapsed.
                    if (displayFlair && schedule[position].flair != null) {
                        flairText.text = schedule[position].flair!!
                        flairText.visibility = View.VISIBLE
                    } else {
                        flairText.visibility = View.GONE
                    }
                    timeText.text = schedule[position].startTime.format(timeFormatter).lowercase(Locale.getDefault())
                }
            }
            onNowEventType -> {
                (holder as CurrentSportsEventViewHolder).apply {
                    titleText.text = schedule[position].title
                    // The bar's range is the program length in whole minutes, so a two-hour
                    // program gives a max of 120.
                    progressBar.max = schedule[position].duration.toMinutes().toInt()
                    watchNowText.setOnClickListener {
                        onClickWatchNow.invoke()
                    }

                    // Refreshes the remaining time once a minute until the program has ended
                    val updateRemainingMinutes = object: Runnable {
                        override fun run() {
                            val currentTime = LocalDateTime.now()
                            // until truncates toward zero, so 59 seconds left counts as 0 and
                            // drops into the "0 m left" branch. An example of the other cases: 135
                            // minutes gives "2h 15m left", and 45 gives "45m left".
                            val minutesRemaining = currentTime.until(schedule[position].endTime, ChronoUnit.MINUTES).toInt()
                            val remainingString = if (minutesRemaining > 60) {
                                "${minutesRemaining/60}h ${minutesRemaining%60}m left"
                            } else if (minutesRemaining in 1..60) {
                                "${minutesRemaining}m left"
                            } else {
                                "0 m left"
                            }
                            timeRemaining.text = remainingString
                            // Progress counts elapsed minutes. With a max of 120 and 30 minutes
                            // left, the bar shows 90.
                            progressBar.progress = progressBar.max - minutesRemaining
                            if (schedule[position].endTime >= currentTime) {
                                // Passing the holder as the token lets
                                // removeCallbacksAndMessages(holder) cancel only this row's loop.
                                // The loop stops once the current time is past endTime.
                                handler.postAtTime(this, holder, SystemClock.uptimeMillis() + 60000)
                            }
                        }
                    }

                    // Each bind of an on-now row replaces any refresh loop queued for this
                    // holder and starts a new one.
                    handler.removeCallbacksAndMessages(holder)
                    updateRemainingMinutes.run()
                }
            }
        }

        // Rows alternate background colours by position: even rows use games_even_bg and odd rows
        // use grey_game_bg.
        holder.itemView.setBackgroundColor(ContextCompat.getColor(
            holder.itemView.context,
            if (position % 2 == 0) R.color.games_even_bg else R.color.grey_game_bg))
    }

    fun updateSchedule(schedule: List<ScheduledProgramJson>?) {
        // A null or empty input both leave the adapter with an empty list.
        this.schedule = schedule?.takeIf { it.isNotEmpty() } ?: emptyList()
        // A null token removes every queued refresh runnable, so no runnable from the old list
        // stays queued.
        handler.removeCallbacksAndMessages(null)
        notifyDataSetChanged()
    }
}
