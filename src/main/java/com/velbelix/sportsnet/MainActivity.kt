/*
 * Sets up the app's single host activity: it starts the app-wide services and view models, sets
 * the navigation graph with any incoming deep link, and turns connectivity changes and coroutine
 * failures into exception screens or dialogs. Connectivity arrives through two paths that both
 * lead to exception destinations: networkChangeListener, registered between onStart and onStop,
 * and networkExceptionHandler, which is handed to both view models and to the schedule broadcast.
 * Lifecycle callbacks pair registrations and removals. The appBackgrounded flag links onStop to
 * onResume. Intents from launch, deep links and push notifications all go through handleIntent.
 */
package com.velbelix.sportsnet

import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.wifi.WifiManager
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.mediarouter.media.MediaControlIntent
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter
import androidx.navigation.NavController
import androidx.navigation.Navigation
import com.adobe.marketing.mobile.MobileCore
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.iid.FirebaseInstanceId
import com.velbelix.lib.common.AppState
import com.velbelix.lib.common.NotificationsPush
import com.velbelix.lib.common.asyncGetDeviceInfo
import com.velbelix.lib.common.nav.getDeepLinkExternal
import com.velbelix.lib.common.preferences
import com.velbelix.lib.common.nav.isFromPushNotification
import com.velbelix.lib.common.net.NetworkService
import com.velbelix.lib.common.nav.resetStackWithDeepLink
import com.velbelix.lib.media.player.ScheduleService
import com.velbelix.lib.auth.adobe.AdobeIOException
import com.velbelix.lib.common.net.NetworkException
import com.velbelix.sportsnet.analytics.AdobeAnalytics
import com.velbelix.sportsnet.analytics.QuantumAnalytics
import com.velbelix.sportsnet.data.AuthAnalyticState
import com.velbelix.sportsnet.data.FeedbackMetricApp
import com.velbelix.sportsnet.data.FeedbackMetricAuth
import com.velbelix.sportsnet.feedback.FeedbackService
import com.velbelix.sportsnet.other.AppStateService
import com.velbelix.sportsnet.other.ExceptionFragment
import com.velbelix.sportsnet.other.ExceptionDialog
import com.velbelix.sportsnet.other.ExceptionViewType
import com.velbelix.sportsnet.other.MirroringService
import com.velbelix.sportsnet.viewmodel.AuthViewModel
import com.velbelix.sportsnet.viewmodel.ScheduleViewModel
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import okhttp3.internal.http2.StreamResetException
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf
import retrofit2.HttpException
import timber.log.Timber
import java.io.IOException
import javax.net.ssl.SSLException
import kotlin.coroutines.CoroutineContext

class MainActivity : FragmentActivity() {

    val networkService: NetworkService by inject()

    private val feedbackService: FeedbackService by inject()

    private val mirroringService: MirroringService by inject()

    private val scheduleService: ScheduleService by inject()

    private var appBackgrounded = false

    /**
     * Both view models are created lazily, so networkExceptionHandler, declared further down, is
     * already initialized when onCreate first reads them.
     */
    private val authViewModel by viewModel<AuthViewModel> { parametersOf(networkExceptionHandler) }

    private val scheduleViewModel by viewModel<ScheduleViewModel> { parametersOf(networkExceptionHandler) }

    var clearMainFragmentArgs = false

    var devAdsAreProduction = true

    /**
     * The controller is looked up on every read, so it can only be used after setContentView in
     * onCreate has inflated navHostContainer.
     */
    val navController: NavController
        get() = Navigation.findNavController(this, R.id.navHostContainer)

    //Register for network connectivity change callbacks
    private val networkChangeListener = object : ConnectivityManager.NetworkCallback() {
        // If an exception screen is showing, a restored network closes it. Otherwise, the new
        // network is checked against the VPN and proxy settings. All navigation goes through
        // runOnUiThread so the NavController is only touched on the main thread.
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            val fragment = supportFragmentManager.findFragmentById(R.id.navHostContainer)
                    ?.childFragmentManager?.primaryNavigationFragment as? ExceptionFragment
            if (fragment?.isVisible == true) {
                Timber.v("Network updated after exception fragment shown.")
                // Only network-type exception screens are closed here. A service error screen
                // stays up even when the connection comes back.
                if (fragment.exceptionType.isNetworkException) {
                    runOnUiThread {
                        // The state is read again on the UI thread. The exception graph is popped
                        // inclusively only when a network exists and neither a VPN nor a proxy is
                        // active.
                        if (networkService.isNetworkAvailable
                                && !networkService.isConnectedToVpn
                                && !networkService.isConnectedToProxy) {
                            navController.popBackStack(R.id.exceptionNavGraph, true)
                        }
                    }
                }
            } else {
                // VPN is checked before proxy, so a connection that is both a disallowed VPN and a
                // disallowed proxy shows only the NETWORK_VPN screen.
                if (!networkService.allowVpnConnection && networkService.isConnectedToVpn) {
                    runOnUiThread {
                        val directions = MainNavGraphDirections.actionGlobalException(ExceptionViewType.NETWORK_VPN)
                        // This guard keeps a second exception screen from being stacked on one
                        // that is already shown.
                        if (navController.currentDestination?.id != R.id.exceptionFragment) {
                            navController.navigate(directions)
                        }
                    }
                } else if (!networkService.allowProxyConnection && networkService.isConnectedToProxy) {
                    runOnUiThread {
                        val directions = MainNavGraphDirections.actionGlobalException(ExceptionViewType.NETWORK_PROXY)
                        if (navController.currentDestination?.id != R.id.exceptionFragment) {
                            navController.navigate(directions)
                        }
                    }
                }
            }
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            // launchWhenStarted holds the navigation until the activity is at least started.
            lifecycleScope.launchWhenStarted {
                if (navController.currentDestination?.id != R.id.exceptionFragment) {
                    navController.navigate(MainNavGraphDirections.actionGlobalException(ExceptionViewType.NETWORK_DISCONNECTED))
                }
            }
        }
    }

    // Registry of the different exception types mapped to each ExceptionView
    val networkExceptionHandler = object : CoroutineExceptionHandler {
        // Returning the companion key lets coroutine machinery find this handler in a context
        // built with plus, such as the one passed to startScheduleBroadcast.
        override val key = CoroutineExceptionHandler

        override fun handleException(context: CoroutineContext, exception: Throwable) {
            // Branch order matters: SSLException and StreamResetException are IOException
            // subclasses, so they are caught earlier as SERVICE_UNAVAILABLE. For example, an
            // SSLException gives SERVICE_UNAVAILABLE rather than NETWORK_DISCONNECTED.
            val exceptionType = when (exception) {
                is NetworkException -> ExceptionViewType.fromException(exception)
                is AdobeIOException -> ExceptionViewType.fromException(exception)
                is HttpException -> ExceptionViewType.SERVICE_UNAVAILABLE
                is SSLException -> ExceptionViewType.SERVICE_UNAVAILABLE
                is StreamResetException -> ExceptionViewType.SERVICE_UNAVAILABLE
                is IOException -> {
                    // An IOException that wraps a NetworkException is mapped by its cause. Any
                    // other IOException falls back to NETWORK_DISCONNECTED.
                    val networkException = exception.cause
                    if (networkException is NetworkException)
                        ExceptionViewType.fromException(networkException)
                    else {
                        Timber.e(exception, "Unhandled network exception. Showing default network error.")
                        ExceptionViewType.NETWORK_DISCONNECTED
                    }
                }
                is Exception -> ExceptionViewType.SERVICE_UNAVAILABLE
                else -> {
                    // Only Throwables that are not Exceptions, such as Errors, reach this branch,
                    // and they are rethrown.
                    Timber.e(exception, "Unhandled exception. Exception type should not be here.")
                    // This is probably an error in logic and not a relevant exception, so crash
                    throw exception
                }
            }
            // Check various settings for showing Exception UI
            if ((exceptionType == ExceptionViewType.NETWORK_PROXY && networkService.allowProxyConnection) ||
                    (exceptionType == ExceptionViewType.NETWORK_VPN && networkService.allowVpnConnection)) return
            // Dialog types wait until the activity is resumed before being shown through the
            // fragment manager. Other types navigate once the activity is started.
            if (exceptionType.isDialog) {
                lifecycleScope.launchWhenResumed {
                    // The exception's own message is passed only for types flagged with
                    // hasCustomMessage. Otherwise, the dialog gets null.
                    val msg = if (exceptionType.hasCustomMessage) exception.message else null
                    ExceptionDialog(exceptionType, msg).show(
                            supportFragmentManager,
                            "dialog")
                }
            } else {
                lifecycleScope.launchWhenStarted { navController.navigate(MainNavGraphDirections.actionGlobalException(exceptionType)) }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so it applies to the views created afterwards.
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        // AppStateService.init runs before anything reads AppStateService.appState, such as
        // reportAppState below and the handlers for analytics and intents.
        AppStateService.init(this, application, authViewModel, scheduleViewModel, feedbackService, mirroringService)
        FirebaseInstanceId.getInstance().instanceId
                .addOnCompleteListener(OnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        Timber.e(task.exception, "Firebase getInstanceId failed")
                        return@OnCompleteListener
                    }
                    // The instance id is reported only when the task succeeded and produced a
                    // non-null id.
                    task.result?.id?.let {
                        QuantumAnalytics.reportInstanceId(this@MainActivity, it)
                        Timber.d("InstanceId: $it")
                    }
                })
        (application as MainApplication).getKoin().declare(this, allowOverride = true)
        Timber.d("Registered network change BroadcastReceiver")
        // This registration is undone in onDestroy, which is why the receiver is tied to the whole
        // create-to-destroy span rather than to start and stop.
        registerReceiver(authViewModel.networkChangeBroadcastReceiver, IntentFilter("NETWORK_INTENT").apply {
            addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
            addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        })
        setContentView(R.layout.main_activity)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
        AdobeAnalytics.reportAppState(AppStateService.appState as AppState)
        // Register the app open with the feedback service
        lifecycleScope.launch { feedbackService.onAppOpen(this@MainActivity, (application as MainApplication).appPreviouslyCrashed) }
        retrieveInitialCloudData()
        // Each auth state in the match adjusts the feedback score. AUTH_Z_MANUAL also reports an
        // AuthN success first, and every other state is ignored.
        authViewModel.authAnalyticState.observe(this, Observer {
            Timber.d("authAnalyticState: $it")
            when (it) {
                AuthAnalyticState.AUTH_Z -> onAuthZ()
                AuthAnalyticState.AUTH_Z_MANUAL -> onAuthZManual()
                AuthAnalyticState.AUTH_Z_FAIL -> onAuthZFail()
                AuthAnalyticState.AUTH_CANCEL -> onAuthCancel()
                else -> Unit
            }
        })
        // The default resetStackWithDeepLink=false is used here because the graph is not set yet.
        // The deep link reaches navigation through startDest instead.
        handleIntent(intent)
        val deepLink = intent?.getDeepLinkExternal()
        // startStream is always true. The deep link is nested under the navExtras bundle key only
        // when one is present.
        val startDest = bundleOf("startStream" to true).apply {
            if (deepLink != null) putBundle("spectrum-lib:common:navExtras", bundleOf("deep_link" to deepLink))
        }
        // The intent data is cleared after the deep link has been copied into startDest.
        intent?.data = null
        navController.setGraph(R.navigation.main, startDest)
        NotificationsPush.registerForNotifications(lifecycleScope)
        // mediaRouter is a lateinit that onStart uses, so it must be assigned here in onCreate.
        mediaRouter = MediaRouter.getInstance(this)
        // The loop reports analytics only when the mirroring value changes from the last one seen.
        // For example, receiving false, false, true sends a single report. When lifecycleScope
        // ends the coroutine, the subscription channel is cancelled.
        val channel = mirroringService.isMirroringBroadcast.openSubscription()
        lifecycleScope.launch {
            while (isActive) {
                val isMirroring = channel.receive()
                if (isMirroring != this@MainActivity.isMirroring) {
                    this@MainActivity.isMirroring = isMirroring
                    AdobeAnalytics.reportIsMirroring(AppStateService.appState as AppState, this@MainActivity.isMirroring)
                }
            }
        }.invokeOnCompletion { channel.cancel() }
    }

    override fun onStart() {
        super.onStart()
        // Paired with the unregister call in onStop, so connectivity callbacks only arrive while
        // the activity is started.
        networkService.registerNetworkCallback(networkChangeListener)
        val mediaRouteSelector = MediaRouteSelector.Builder()
                .addControlCategory(MediaControlIntent.CATEGORY_LIVE_VIDEO)
                .build()
        // mirroringService is added as the router callback for live video routes and is removed
        // again in onStop.
        mediaRouter.addCallback(
                mediaRouteSelector,
                mirroringService
        )
        mirroringService.updateIsMirroring("MainActivity")
    }

    override fun onResume() {
        super.onResume()
        // Initialize the Adobe API
        MobileCore.setApplication(application)
        // lifecycleStart runs on every resume, after setApplication has set up the Adobe core.
        MobileCore.lifecycleStart(null)
        // Refresh modem status if app is active again
        if (appBackgrounded) {
            appBackgrounded = false
            authViewModel.refreshSpectrumModemStatus()
        }
    }

    override fun onStop() {
        appBackgrounded = true
        // When the policy has not been accepted, clearMainFragmentArgs is set so that state can be
        // read elsewhere through this public field.
        if (!preferences.getBoolean("com.velbelix.sportsnet.onboarding.KEY_POLICY_ACCEPTED", false)) {
            clearMainFragmentArgs = true
        }
        lifecycleScope.launch { feedbackService.saveScore(this@MainActivity) }
        // The callbacks registered in onStart are removed before super.onStop.
        networkService.unregisterNetworkCallback(networkChangeListener)
        MediaRouter.getInstance(this).removeCallback(mirroringService)
        super.onStop()
    }

    override fun onDestroy() {
        // unregisterReceiver throws IllegalArgumentException if the receiver is not registered.
        // The failure is recorded in Crashlytics instead of crashing the destroy.
        try {
            unregisterReceiver(authViewModel.networkChangeBroadcastReceiver)
            Timber.d("Unregistered network change BroadcastReceiver")
        } catch (x: Exception) {
            FirebaseCrashlytics.getInstance().recordException(x)
        }
        intent.data = null
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Timber.d("onNewIntent: $intent")
        // The graph already exists here, so a deep link or push notification may reset the back
        // stack.
        handleIntent(intent, resetStackWithDeepLink = true)
    }

    // Initial load of schedule data
    private fun retrieveInitialCloudData() {
        // The empty observers keep these LiveData instances observed for the activity's lifetime,
        // while updateSchedules starts the loads.
        scheduleViewModel.fullSchedule.observe(this, Observer {})
        scheduleViewModel.featuredSchedule.observe(this, Observer {})
        scheduleViewModel.onNowScheduledProgram.observe(this, Observer {})
        with(scheduleViewModel) { updateSchedules() }
        // Adding networkExceptionHandler to lifecycleScope sends failures in the schedule
        // broadcast to the exception screens and dialogs.
        scheduleService.startScheduleBroadcast(lifecycleScope + networkExceptionHandler)
        asyncGetDeviceInfo()
    }

    private fun onAuthZ() {
        lifecycleScope.launch { feedbackService.adjustScore(this@MainActivity, FeedbackMetricAuth.LOGIN_AUTHZ) }
    }

    private fun onAuthZManual() {
        // A manual authorization reports AuthN success and then applies the same LOGIN_AUTHZ score
        // as onAuthZ.
        AdobeAnalytics.Auth.reportAuthNSuccess(AppStateService.appState as AppState)
        onAuthZ()
    }

    private fun onAuthZFail() {
        lifecycleScope.launch { feedbackService.adjustScore(this@MainActivity, FeedbackMetricAuth.LOGIN_AUTHZ_FAIL) }
    }

    private fun onAuthCancel() {
        lifecycleScope.launch { feedbackService.adjustScore(this@MainActivity, FeedbackMetricAuth.LOGIN_CANCEL) }
    }

    /**
     * This holds the last mirroring value seen by the loop in onCreate, so analytics is only sent
     * when the value changes.
     */
    private var isMirroring = false

    private lateinit var mediaRouter: MediaRouter

    /**
     * Logs the intent and its extra keys, reports app-link and push-notification entry to
     * analytics, and, when resetStackWithDeepLink is true, rebuilds the back stack from the deep
     * link.
     */
    private fun handleIntent(intent: Intent?, resetStackWithDeepLink: Boolean = false) {
        if (intent != null) {
            with(intent) {
                Timber.v("Intent: $this")
                extras?.let { extras ->
                    extras.keySet().also { keys ->
                        Timber.v("Intent extras: keys: ${keys.toList()}")
                    }
                }
            }
        }
        val deepLink = intent?.getDeepLinkExternal()
        // App-link handling needs both a parsed deep link and non-null intent data. onCreate calls
        // this before clearing the data, so the check passes there.
        if (deepLink != null && intent?.data != null) {
            Timber.d("New deep link: %s", deepLink)
            if (resetStackWithDeepLink) {
                navController.resetStackWithDeepLink(deepLink)
            }
            AdobeAnalytics.reportEnteredFromAppLink(AppStateService.appState as AppState, deepLink)
        }
        // The push branch runs even when deepLink is null. In that case, it reports a null link
        // and still adjusts the NOTIFICATION_OPEN score.
        if (intent != null && intent.isFromPushNotification()) {
            Timber.d("New push notification deepLink: %s", deepLink)
            AdobeAnalytics.reportEnteredFromNotification(AppStateService.appState as AppState,
                    deepLink,
                    intent.extras?.getString("title"),
                    intent.extras?.getString("body"))
            lifecycleScope.launch {
                feedbackService.adjustScore(this@MainActivity, FeedbackMetricApp.NOTIFICATION_OPEN)
            }
            // The stack is reset only from onNewIntent and only when the notification carries a
            // deep link.
            if (resetStackWithDeepLink && deepLink != null) {
                navController.resetStackWithDeepLink(deepLink)
            }
        }
    }
}
