// The views of layout login_main that LoginFragment reads through its synthetic import, by id.
package kotlinx.android.synthetic.main.login_main.view

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velbelix.sportsnet.R

/**
 * Each read looks the view up again. If the id is missing or names another view type, the read
 * fails.
 */
val View.providers_list: RecyclerView get() = findViewById(R.id.providers_list)
val View.back_button: View get() = findViewById(R.id.back_button)
val View.login_title_text: TextView get() = findViewById(R.id.login_title_text)
