package com.velbelix.sportsnet.ui

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.velbelix.exoplayer.ShadowWidevineDrm
import com.velbelix.sportsnet.AppRun
import com.velbelix.sportsnet.MainApplication
import com.velbelix.stubserver.StubServers
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The screen tests' set-up: the program's own application, the stand-in servers started once per sandbox.
 * Subclasses keep `@GraphicsMode(NATIVE)`, so that all of them (and StartApp) share one sandbox and server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = MainApplication::class, shadows = [ShadowWidevineDrm::class]) // the device's Widevine CDM
abstract class ScreenTestBase {

    /**
     * The servers belong to the sandbox that all subclasses share, so they are started before
     * every subclass.
     */
    companion object {
        @BeforeClass
        @JvmStatic
        fun servers() {
            AppRun.startServers()
        }
    }

    /**
     * MainApplication starts Koin again in the next test, which Koin refuses while an instance is
     * still running.
     */
    @After
    fun tearDown() = stopKoin()

    /** Runs [block] with the stand-in's Remote Config values and [values] over them. */
    fun withRemoteValues(vararg values: Pair<String, String>, block: () -> Unit) {
        val file = File.createTempFile("remote", ".json").apply { deleteOnExit() }
        file.writeText(JSONObject(StubServers.remoteConfigValues.readText()).apply { values.forEach { (k, v) -> put(k, v) } }.toString())
        System.setProperty(FirebaseRemoteConfig.VALUES_FILE_PROPERTY, file.path)
        try {
            block()
        } finally {
            System.setProperty(FirebaseRemoteConfig.VALUES_FILE_PROPERTY, StubServers.remoteConfigValues.path)
        }
    }
}
