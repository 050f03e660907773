// The views of layout schedule_full that FullScheduleFragment reads through its synthetic import, by id.
package kotlinx.android.synthetic.main.schedule_full

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.velbelix.sportsnet.R

/**
 * Each getter calls requireView, so it throws IllegalStateException if read before the fragment
 * has a view or after that view is destroyed. findViewById runs again on every read, since nothing
 * is cached.
 */
val Fragment.dateHeader: TextView get() = requireView().findViewById(R.id.dateHeader)
val Fragment.prevBtn: ImageView get() = requireView().findViewById(R.id.prevBtn)
val Fragment.nextBtn: ImageView get() = requireView().findViewById(R.id.nextBtn)
val Fragment.fullScheduleRecyclerView: RecyclerView get() = requireView().findViewById(R.id.fullScheduleRecyclerView)
val Fragment.feedEmptyText: TextView get() = requireView().findViewById(R.id.feedEmptyText)
val Fragment.feedEmptyButton: View get() = requireView().findViewById(R.id.feedEmptyButton)
