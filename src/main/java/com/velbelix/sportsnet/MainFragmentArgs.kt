/*
 * Carries the two boolean flags this destination receives and converts them to and from a Bundle
 * under the keys "startStream" and "autoStartLoginFlow". fromBundle reads the keys that toBundle
 * writes, and a missing key reads as false.
 */
package com.velbelix.sportsnet

import android.os.Bundle
import androidx.navigation.NavArgs

data class MainFragmentArgs(
    val startStream: Boolean = false,
    val autoStartLoginFlow: Boolean = false
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putBoolean("startStream", this.startStream)
        result.putBoolean("autoStartLoginFlow", this.autoStartLoginFlow)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): MainFragmentArgs {
            // Sets the class loader before any value is read, so the bundle uses this class's
            // loader when it unpacks its contents.
            bundle.classLoader = MainFragmentArgs::class.java.classLoader
            return MainFragmentArgs(
                if (bundle.containsKey("startStream")) bundle.getBoolean("startStream") else false,
                if (bundle.containsKey("autoStartLoginFlow")) bundle.getBoolean("autoStartLoginFlow") else false
            )
        }
    }
}
