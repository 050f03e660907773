package com.velbelix.sportsnet

import android.app.Application
import android.content.Context
import com.adobe.marketing.mobile.MobileCore
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.velbelix.lib.auth.adobe.AdobeAuthManagerDeps
import com.velbelix.sportsnet.analytics.AdobeAnalytics
import com.velbelix.sportsnet.di.AppModule
import com.velbelix.sportsnet.di.ModuleData
import com.velbelix.sportsnet.other.ResponseAnalyticsInterceptor
import org.koin.android.ext.koin.androidContext
import org.koin.core.component.KoinComponent
import org.koin.core.context.startKoin
import timber.log.Timber
import java.util.UUID

/**
 * The application start: Koin with the app's modules built from MainConfig, Adobe Mobile Core,
 * the Experience Cloud id used by analytics and whether the last run crashed.
 */
class MainApplication : Application(), KoinComponent {

    /** Id of this install for Adobe analytics, made once and kept in the app's preferences. */
    lateinit var analyticsExperienceCloudId: String
        private set

    /** Whether the previous run of the app ended in a crash (feedback score). */
    var appPreviouslyCrashed: Boolean = false
        private set

    override fun onCreate() {
        super.onCreate()
        // Set before any other MainConfig call in this method.
        MainConfig.applicationInfo = applicationInfo
        if (MainConfig.isDebug()) Timber.plant(Timber.DebugTree())

        // Read once at start; the value stays fixed for this run.
        appPreviouslyCrashed = FirebaseCrashlytics.getInstance().didCrashOnPreviousExecution()

        val prefs = getSharedPreferences("com.velbelix.sportsnet.analytics", Context.MODE_PRIVATE)
        // Made and saved on the first run only; clearing the app data gives a new id.
        analyticsExperienceCloudId = prefs.getString(KEY_EXPERIENCE_CLOUD_ID, null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_EXPERIENCE_CLOUD_ID, it).apply() }
        // Set before Koin builds the modules.
        AdobeAnalytics.userMarketingId = analyticsExperienceCloudId
        MobileCore.setApplication(this)

        // Koin starts last, after the analytics id and Mobile Core are set up.
        startKoin {
            androidContext(this@MainApplication)
            modules(AppModule.modules(moduleData()))
        }
    }

    /**
     * MainConfig is read once here, so values changed later do not reach the modules.
     */
    private fun moduleData() = ModuleData(
        servicesHost = MainConfig.servicesHost,
        liveStreamRequestUrl = MainConfig.liveStreamURL,
        ravenHost = MainConfig.ravenHost,
        vodFeedsUrl = MainConfig.vodFeedsUrl,
        vodInfoUrl = MainConfig.vodInfoUrl,
        interceptors = listOf(ResponseAnalyticsInterceptor()),
        adobeAuthManagerDeps = AdobeAuthManagerDeps(
            MainConfig::getZipProviders,
            MainConfig::getFakeZipProviders,
            MainConfig::getProvidersList
        ),
        behindModemUrl = MainConfig.getBehindModemUrl(this)
    )

    private companion object {
        // Key in the "com.velbelix.sportsnet.analytics" preferences; renaming it gives existing
        // installs a new id.
        const val KEY_EXPERIENCE_CLOUD_ID = "experienceCloudId"
    }
}
