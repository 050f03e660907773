/*
 * Shows the schedule as a two-tab pager in a fragment that acts as a frameless dialog pinned to
 * the top-end corner below the action bar, or as an ordinary inline screen when the resources are
 * not a tablet's. Both view models are fetched with the activity as owner, so schedule and auth
 * state are shared with the activity's other screens. Auth state sets the toolbar icon and, while
 * pending with an MVPD list, opens login. The close button, back press and dialog cancel all pop
 * back to the main fragment.
 */
package com.velbelix.sportsnet.schedule

import android.content.DialogInterface
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.activity.addCallback
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.velbelix.lib.common.dpToPx
import com.velbelix.lib.common.isNotTablet
import com.velbelix.lib.common.setAsAccessibilityHeading
import com.velbelix.lib.common.nav.getNavController
import com.velbelix.sportsnet.MainActivity
import com.velbelix.sportsnet.MainNavGraphDirections
import com.velbelix.sportsnet.R
import com.velbelix.sportsnet.analytics.AdobeAnalytics
import com.velbelix.sportsnet.analytics.QuantumAnalytics
import com.velbelix.sportsnet.auth.LogoutDialog
import com.velbelix.sportsnet.data.AuthState
import com.velbelix.sportsnet.other.AppStateService
import com.velbelix.sportsnet.viewmodel.AuthViewModel
import com.velbelix.sportsnet.viewmodel.ScheduleViewModel
import org.koin.androidx.viewmodel.ViewModelOwner
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.parametersOf

class ScheduleFragment: DialogFragment() {

    /**
     * requireActivity() throws if the fragment is not attached, and the cast assumes the host is
     * MainActivity.
     */
    private val scheduleViewModel: ScheduleViewModel by lazy(LazyThreadSafetyMode.NONE) {
        getViewModel(owner = { ViewModelOwner.from(requireActivity(), requireActivity()) }) { parametersOf((requireActivity() as MainActivity).networkExceptionHandler) } }

    private val authViewModel: AuthViewModel by lazy(LazyThreadSafetyMode.NONE) {
        getViewModel(owner = { ViewModelOwner.from(requireActivity(), requireActivity())}) { parametersOf((requireActivity() as MainActivity).networkExceptionHandler) } }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the frameless style is in place before any dialog is built.
        setStyle(STYLE_NO_FRAME, 0)
        super.onCreate(savedInstanceState)
        // Runs on every creation, including recreation after a configuration change.
        scheduleViewModel.updateSchedules()

        // With showsDialog false the view goes into the container like a normal fragment and
        // dialog stays null, so the dialog?. calls below do nothing.
        if (resources.isNotTablet) {
            showsDialog = false
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.schedule_pager, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // childFragmentManager nests the page fragments in this one, so they go away with it.
        requireView().findViewById<ViewPager>(R.id.viewPager).adapter =
                SchedulePageAdapter(childFragmentManager)
        (requireView().findViewById<TabLayout>(R.id.tabLayout)).setupWithViewPager(requireView().findViewById<ViewPager>(R.id.viewPager))

        requireView().findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) { }
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) { }

            // Page 0 is the featured tab (see SchedulePageAdapter) and any other page is the full
            // schedule, so each selection reports one view.
            override fun onPageSelected(position: Int) {
                if (position == 0) {
                    AdobeAnalytics.Schedule.reportScheduleFeaturedView(AppStateService.appState)
                    scheduleViewModel.analyticsFutureDateAlreadyCalled = false
                }
                else {
                    AdobeAnalytics.Schedule.reportScheduleFullView(AppStateService.appState)
                }
            }
        })
        // The first page is reported here because onPageSelected does not fire for the page shown
        // at start.
        AdobeAnalytics.Schedule.reportScheduleFeaturedView(AppStateService.appState)

        requireView().findViewById<ImageView>(R.id.logoImage).setAsAccessibilityHeading()

        // Bound to viewLifecycleOwner, so the observer stops when the view is destroyed and
        // requireView() in updateLoggedInToolbarIcon stays valid.
        authViewModel.authState.observe(viewLifecycleOwner, Observer { authState ->
            updateLoggedInToolbarIcon(authState.isLoggedIn())

            if (authState is AuthState.Pending) {
                // A null MVPD list leaves the user on this screen.
                authState.mvpdList?.let {
                    MainNavGraphDirections.actionGlobalLogin(it.toTypedArray()).let {
                        getNavController(this@ScheduleFragment).navigate(it)
                    }
                }
            }
        })

        // A null state (none yet) counts as logged out.
        updateLoggedInToolbarIcon(authViewModel.authState.value?.isLoggedIn() == true)

        requireView().findViewById<ImageView>(R.id.authIcon).setOnClickListener {
            // The login result comes back through the authState observer above.
            if (authViewModel.authState.value?.isLoggedIn() == true) { LogoutDialog.show(parentFragmentManager) }
            else { authViewModel.login() }
        }

        requireView().findViewById<ImageView>(R.id.closeSchedule).setOnClickListener { navBack() }
        // Tied to the view lifecycle, so this back handling is removed when the view is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) {
            navBack()
        }

        // allow closing the dialog by touching the area outside it
        dialog?.setCanceledOnTouchOutside(true)
    }

    /**
     * Cancel comes from a tap outside or back on the dialog, and popping here keeps this
     * destination off the stack once the dialog is gone.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        navBack()
    }

    override fun onResume() {
        super.onResume()
        QuantumAnalytics.PageView.pageViewSchedule()
        // Without a dialog (non-tablet) only the page view above is reported.
        dialog?.window?.let { window ->
            window.setLayout(
                dpToPx(300),
                dpToPx(500),
            )

            window.setGravity(Gravity.TOP or Gravity.END)

            // place the dialog just below the action bar
            window.attributes.also { attrs ->
                val tv = TypedValue()
                requireContext().theme.resolveAttribute(android.R.attr.actionBarSize, tv, true)
                val actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, resources.displayMetrics)
                // For example, a 56dp action bar at density 2 gives y = 112px, which pushes the
                // window down from the top edge.
                attrs.y = actionBarHeight
                window.attributes = attrs
            }

            // Zero keeps the screen behind the dialog undimmed.
            window.setDimAmount(0f)
        }
    }

    /**
     * Non-inclusive, so mainFragment stays on top.
     */
    private fun navBack() = getNavController(this).popBackStack(R.id.mainFragment,  false)

    private fun updateLoggedInToolbarIcon(loggedIn: Boolean) {
        if (loggedIn) {
            requireView().findViewById<ImageView>(R.id.authIcon).setImageResource(R.drawable.toolbar_user_check)
            requireView().findViewById<ImageView>(R.id.authIcon).contentDescription = resources.getString(R.string.acc_toolbar_logout)
        } else {
            requireView().findViewById<ImageView>(R.id.authIcon).setImageResource(R.drawable.toolbar_user)
            requireView().findViewById<ImageView>(R.id.authIcon).contentDescription = resources.getString(R.string.acc_toolbar_login)
        }
    }
}
