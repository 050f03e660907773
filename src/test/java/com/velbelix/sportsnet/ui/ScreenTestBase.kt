package com.velbelix.sportsnet.ui

import com.velbelix.exoplayer.ShadowWidevineDrm
import com.velbelix.sportsnet.AppRun
import com.velbelix.sportsnet.MainApplication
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

    companion object {
        @BeforeClass
        @JvmStatic
        fun servers() {
            AppRun.startServers()
        }
    }

    @After
    fun tearDown() = stopKoin()
}
