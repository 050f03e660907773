/*
 * Supplies the schedule tabs: position 0 is the featured schedule titled "FEATURED", and any other
 * position is the full schedule titled "ALL". The count is fixed at two, and only the visible page
 * is resumed.
 */
package com.velbelix.sportsnet.schedule

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class SchedulePageAdapter(fm: FragmentManager): FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    override fun getItem(position: Int): Fragment =
        when (position) {
            0 -> FeaturedScheduleFragment()
            else -> FullScheduleFragment()
        }

    override fun getPageTitle(position: Int): CharSequence? =
        if (position == 0) "FEATURED" else "ALL"

    override fun getCount(): Int = 2
}
