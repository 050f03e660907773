/*
 * Converts an ExceptionViewType to and from a Bundle under the key "exceptionViewType", in the
 * form Navigation's NavArgs uses. toBundle chooses Parcelable or Serializable storage by checking
 * the type's class at runtime. fromBundle reads the value back and throws if the key is missing,
 * the value is null, or the type supports neither form.
 */
package com.velbelix.sportsnet.other

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import java.io.Serializable

/**
 * Navigation arguments carrying the [ExceptionViewType] of an exception view.
 */
data class ExceptionFragmentArgs(
    val exceptionViewType: ExceptionViewType
): NavArgs {
    @Suppress("UNCHECKED_CAST")
    fun toBundle() = Bundle().apply {
        when {
            // An enum class implements Serializable, so ExceptionViewType takes the Serializable
            // branch. The Parcelable check comes first and would win if the type implemented both.
            Parcelable::class.java.isAssignableFrom(ExceptionViewType::class.java) -> {
                putParcelable("exceptionViewType", this@ExceptionFragmentArgs.exceptionViewType as Parcelable)
            }
            Serializable::class.java.isAssignableFrom(ExceptionViewType::class.java) -> {
                putSerializable("exceptionViewType", this@ExceptionFragmentArgs.exceptionViewType)
            }
            else -> {
                throw UnsupportedOperationException(ExceptionViewType::class.java.name
                        + " must implement Parcelable or Serializable or must be an Enum.")
            }
        }
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): ExceptionFragmentArgs {
            // The bundle needs a class loader that can find this app's classes in order to restore
            // custom values stored in it.
            bundle.classLoader = ExceptionFragmentArgs::class.java.classLoader

            val exceptionViewType: ExceptionViewType
            if (bundle.containsKey("exceptionViewType")) {
                when {
                    Parcelable::class.java.isAssignableFrom(ExceptionViewType::class.java)
                            || Serializable::class.java.isAssignableFrom(ExceptionViewType::class.java) -> {
                        // The cast is to a nullable type, so a stored null reaches the explicit
                        // IllegalArgumentException, while a value of another type fails with
                        // ClassCastException.
                        exceptionViewType = bundle.get("exceptionViewType") as ExceptionViewType?
                            ?: throw IllegalArgumentException(
                                "Argument \"exceptionViewType\" is marked as non-null but was passed a null value.")
                    }
                    else -> {
                        throw UnsupportedOperationException(ExceptionViewType::class.java.name
                                + " must implement Parcelable or Serializable or must be an Enum.")
                    }
                }
            } else {
                throw IllegalArgumentException("Required argument \"exceptionViewType\" is missing and does not have an android:defaultValue")
            }
            return ExceptionFragmentArgs(exceptionViewType)
        }
    }
}
