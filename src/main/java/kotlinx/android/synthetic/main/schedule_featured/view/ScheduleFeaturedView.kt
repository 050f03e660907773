// The views of layout schedule_featured that FeaturedScheduleFragment reads through its synthetic import, by id.
package kotlinx.android.synthetic.main.schedule_featured.view

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velbelix.sportsnet.R

/**
 * Each read looks the view up again. If the id is missing or names another view type, the read
 * fails.
 */
val View.featuredTitle: TextView get() = findViewById(R.id.featuredTitle)
val View.featuredRecyclerView: RecyclerView get() = findViewById(R.id.featuredRecyclerView)
val View.feedEmptyText: TextView get() = findViewById(R.id.feedEmptyText)
val View.feedEmptyButton: View get() = findViewById(R.id.feedEmptyButton)
