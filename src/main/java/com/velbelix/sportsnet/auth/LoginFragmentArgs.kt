/*
 * Holds this screen's navigation argument, a required non-null array of ProviderJson. It stores
 * the array in a Bundle under the key "providers" and rebuilds it from that key.
 */
package com.velbelix.sportsnet.auth

import android.os.Bundle
import androidx.navigation.NavArgs
import com.velbelix.sportsnet.data.ProviderJson

data class LoginFragmentArgs(
        val providers: Array<ProviderJson>
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putParcelableArray("providers", this.providers)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): LoginFragmentArgs {
            // The loader is set so the parcelable elements can be rebuilt as the app's
            // ProviderJson class.
            bundle.classLoader = LoginFragmentArgs::class.java.classLoader
            val __providers : Array<ProviderJson>
            if (bundle.containsKey("providers")) {
                // The parcelable array is mapped back to a typed array by casting each element. A
                // stored null fails here, and a missing key fails in the else branch.
                __providers = bundle.getParcelableArray("providers")?.map { it as ProviderJson }?.toTypedArray()
                        ?: throw IllegalArgumentException("Argument \"providers\" is marked as non-null but was passed a null value.")
            } else {
                throw IllegalArgumentException("Required argument \"providers\" is missing and does not have an android:defaultValue")
            }
            return LoginFragmentArgs(__providers)
        }
    }
}
