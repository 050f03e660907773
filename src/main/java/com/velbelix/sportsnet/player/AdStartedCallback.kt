package com.velbelix.sportsnet.player

import androidx.lifecycle.lifecycleScope
import com.velbelix.sportsnet.R
import java.util.Locale
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import timber.log.Timber
import tv.freewheel.ad.interfaces.IAdInstance
import android.widget.TextView

/**
 * New instance of ad countdown text update callback. The callback is run as a new job, and the
 * previous countdown job is cancelled first if there is one. The countdown stops when either the
 * fragment's view is lost or a new ad starts.
 */
class AdStartedCallback(private val fragment: CampFragment) : (IAdInstance) -> Unit {
    override fun invoke(adInstance: IAdInstance) {

        Timber.d("adStartedCallback")
        // Cancel first so two countdowns never write the same text view.
        fragment.adCountdownJob?.cancel()

        // Without a view there is no viewLifecycleOwner to launch on, so no countdown starts.
        if (fragment.view != null) {

            fragment.adCountdownJob = fragment.viewLifecycleOwner.lifecycleScope.launch {
                val adCountdownHeaderString: String = fragment.resources.getString(R.string.stream_ad_countdown)

                while (isActive) {
                    // Recomputed each tick from the ad's current playhead, so a paused ad shows a
                    // frozen countdown.
                    val remainingAdTime = adInstance.duration.toDuration(DurationUnit.SECONDS) -
                            adInstance.playheadTime.toDuration(DurationUnit.SECONDS)

                    val remainingMinutes = remainingAdTime.inWholeMinutes.toInt()
                    // Splits into minutes and leftover seconds, e.g. 95 seconds remaining gives 1
                    // and 35, shown as "01:35".
                    val remainingSeconds = (remainingAdTime - remainingMinutes.toDuration(DurationUnit.MINUTES)).inWholeSeconds.toInt()

                    val adCountdownDisplayString: String = String.format(Locale.US,
                            "$adCountdownHeaderString: %02d:%02d", remainingMinutes, remainingSeconds)

                    // Stops before touching the view if cancellation arrived during the previous
                    // delay.
                    ensureActive()
                    fragment.view!!.findViewById<TextView>(R.id.adCountdownText).text = adCountdownDisplayString
                    // Half-second ticks keep the displayed seconds within about half a second of
                    // the playhead.
                    delay(500)

                }
            }
        }
    }
}
