package com.velbelix.sportsnet.di

import android.os.Looper
import androidx.lifecycle.LiveData
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.velbelix.lib.auth.adobe.AdobeAuthManagerDeps
import com.velbelix.sportsnet.MainConfig
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Starts Koin as the app does, with every host of ModuleData on the local [server]. */
fun startAppKoin(server: MockWebServer) = startKoin {
    androidContext(RuntimeEnvironment.getApplication())
    // Every host goes to the same server, so one server's queue or dispatcher answers all calls.
    modules(AppModule.modules(ModuleData(
        servicesHost = server.url("/").toString(),
        liveStreamRequestUrl = MainConfig.liveStreamURL,
        ravenHost = server.url("/").toString(),
        vodFeedsUrl = server.url("/feed.json").toString(),
        vodInfoUrl = server.url("/videos/[pid].json").toString(),
        adobeAuthManagerDeps = AdobeAuthManagerDeps(MainConfig::getZipProviders, MainConfig::getFakeZipProviders, MainConfig::getProvidersList),
        behindModemUrl = server.url("/").toString()
    )))
}.koin

/** Runs the main looper until the value is set (the calls answer on OkHttp's threads). */
fun <T> LiveData<T>.awaitValue(): T {
    // 200 rounds of 25 ms give up after about 5 seconds; a null value counts as not yet set.
    repeat(200) {
        // Idling runs the main-looper tasks that the OkHttp callbacks posted.
        shadowOf(Looper.getMainLooper()).idle()
        value?.let { return it }
        Thread.sleep(25)
    }
    error("no value")
}

/** Points the Remote Config stand-in at a values file holding [values] (null: none) and reloads it. */
fun setRemoteValues(values: Map<String, String>?) {
    val property = FirebaseRemoteConfig.VALUES_FILE_PROPERTY
    if (values == null) System.clearProperty(property)
    else System.setProperty(property, File.createTempFile("remote", ".json").apply {
        deleteOnExit()
        // Map values are written as JSON strings, so JSON-valued keys are passed already encoded.
        writeText(JSONObject(values).toString())
    }.path)
    // The new file only takes effect once it is fetched and activated.
    FirebaseRemoteConfig.getInstance().fetchAndActivate()
}
