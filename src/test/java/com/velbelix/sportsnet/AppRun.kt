package com.velbelix.sportsnet

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.velbelix.stubserver.StubServers
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.time.Duration

/** Runs the program under Robolectric as Android starts it, and reads what the screen shows. */
object AppRun {

    /** The stand-in servers; started before the application so that Remote Config points at them. */
    fun startServers() = StubServers.start()

    /** The launcher intent from the manifest, optionally carrying a deep link or push extras. */
    fun launcherIntent(): Intent {
        val context = RuntimeEnvironment.getApplication()
        return checkNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName)) { "no launcher activity" }
    }

    fun launch(intent: Intent = launcherIntent()): ActivityController<MainActivity> {
        // Logging goes to stdout only when the sportsnet.log property is set. The tree is planted
        // once, since launch may be called more than once.
        if (System.getProperty("sportsnet.log") != null) {
            org.robolectric.shadows.ShadowLog.stream = System.out
            if (timber.log.Timber.treeCount() == 0) timber.log.Timber.plant(timber.log.Timber.DebugTree())
        }
        // setup() takes the activity through create, start and resume until visible.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /** Lets the main looper and the app's background work run for [millis] of wall and app time. */
    fun runFor(millis: Long, step: Long = 50) {
        var left = millis
        while (left > 0) {
            // idleFor moves the main looper's clock and runs what falls due. The sleep gives real
            // background threads the same wall time; 1000 ms is 20 rounds of 50.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            Thread.sleep(step)
            left -= step
        }
    }

    /** Runs until [condition] holds or [millis] pass; returns whether it held. */
    fun runUntil(millis: Long = 10_000, condition: () -> Boolean): Boolean {
        // Checks every 100 ms, so the default 10 s is about 100 checks, plus a last one after time
        // runs out.
        var left = millis
        while (left > 0) {
            if (condition()) return true
            runFor(100)
            left -= 100
        }
        return condition()
    }

    /** The root views of every window on screen (activity, dialogs), topmost last. */
    fun windows(): List<View> = WindowManagerGlobal.getInstance().let { wm ->
        wm.viewRootNames.mapNotNull { wm.getRootView(it) }.filter { it.isShown }
    }

    /** The shown view with [id] in any window, topmost first. */
    fun <T : View> find(id: Int): T? = windows().reversed().firstNotNullOfOrNull { it.findViewById<T>(id)?.takeIf { v -> v.isShown } }

    /** The texts of every shown TextView, window by window. */
    fun visibleTexts(): List<String> = windows().flatMap { texts(it) }

    /**
     * A hidden view's whole subtree is skipped, and blank texts are dropped.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Draws the topmost window into a PNG; false where Robolectric can't draw here. */
    fun savePng(file: File): Boolean = try {
        // last() throws on no windows; the catch turns that into false.
        val root = windows().last()
        // createBitmap rejects a zero width or height, so a view not yet laid out still gets a 1×1
        // bitmap.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        // The result is compress's result. The quality of 100 has no effect for PNG, which is
        // lossless.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    } catch (e: Throwable) {
        println("no PNG: $e")
        false
    }

    /** Marks the onboarding policy accepted, as a user who has started the app before. */
    fun acceptPolicy() = RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", android.content.Context.MODE_PRIVATE)
        .edit().putBoolean("com.velbelix.sportsnet.onboarding.KEY_POLICY_ACCEPTED", true).commit()

    /** Runs until the view with [id] is shown. */
    fun shown(id: Int) = runUntil { find<View>(id) != null }

    /**
     * Throws a NullPointerException when no shown view has this id.
     */
    fun click(id: Int) = find<View>(id)!!.performClick()
}
