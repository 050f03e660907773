package com.velbelix.sportsnet

import com.velbelix.exoplayer.ShadowWidevineDrm
import org.junit.After
import org.junit.Assume.assumeTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command: `-Dsportsnet.run=<seconds>` starts the program from the launcher intent with the
 * stand-in servers running, lets it run, and prints what the screen shows (and target/sportsnet-screen.png).
 * Without the property it does nothing, so the normal test run skips it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = MainApplication::class, shadows = [ShadowWidevineDrm::class]) // the device's Widevine CDM
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    companion object {
        /**
         * Null when the property is missing or not a whole number; both the servers and the test
         * are then skipped.
         */
        private val seconds = System.getProperty("sportsnet.run")?.toLongOrNull()

        @BeforeClass
        @JvmStatic
        fun servers() {
            // The servers only start when a run is asked for, so the normal test run does not pay
            // for them.
            if (seconds != null) AppRun.startServers()
        }
    }

    @After
    fun tearDown() = stopKoin()

    @Test
    fun run() {
        // A failed assumption marks the test as skipped, not failed.
        assumeTrue(seconds != null)
        val controller = AppRun.launch()
        for (i in 1..seconds!!) {
            AppRun.runFor(1000)
            // The screen is printed every tenth second, and once more at the last second.
            if (i % 10 == 0L || i == seconds) {
                println("=== screen after ${i}s: ${controller.get().navController.currentDestination?.label ?: controller.get().navController.currentDestination}")
                AppRun.visibleTexts().forEach { println("  | $it") }
            }
        }
        val png = File("target/sportsnet-screen.png")
        if (AppRun.savePng(png)) println("=== screen drawn to ${png.absolutePath}")
        // The activity is taken through its end of life before tearDown stops Koin.
        controller.pause().stop().destroy()
    }
}
