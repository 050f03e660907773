/*
 * Holds the one required navigation argument, feedbackUri, and moves it into and out of a Bundle
 * under the key "feedbackUri". Because Uri implements Parcelable, toBundle stores it as a
 * Parcelable and fromBundle reads it back. fromBundle throws IllegalArgumentException when the key
 * is absent or holds null.
 */
package com.velbelix.sportsnet.feedback

import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import java.io.Serializable

data class FeedbackFragmentArgs(
  val feedbackUri: Uri
) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    // Checked at runtime on the class; since Uri is Parcelable, this first branch is the one
    // taken.
    if (Parcelable::class.java.isAssignableFrom(Uri::class.java)) {
      result.putParcelable("feedbackUri", this.feedbackUri as Parcelable)
    } else if (Serializable::class.java.isAssignableFrom(Uri::class.java)) {
      result.putSerializable("feedbackUri", this.feedbackUri as Serializable)
    } else {
      throw UnsupportedOperationException(Uri::class.java.name +
          " must implement Parcelable or Serializable or must be an Enum.")
    }
    return result
  }


  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): FeedbackFragmentArgs {
      // Sets the class loader so the stored Parcelable can be unmarshalled with the app's classes.
      bundle.setClassLoader(FeedbackFragmentArgs::class.java.classLoader)
      val `__feedbackUri`  : Uri?
      if (bundle.containsKey("feedbackUri")) {
        if (Parcelable::class.java.isAssignableFrom(Uri::class.java) ||
            Serializable::class.java.isAssignableFrom(Uri::class.java)) {
          // A value of another type under this key fails the cast with ClassCastException.
          `__feedbackUri` = bundle.get("feedbackUri") as Uri?
          if (`__feedbackUri` == null) {
            throw IllegalArgumentException("Argument \"feedbackUri\" is marked as non-null but was passed a null value.")
          }
        } else {
          throw UnsupportedOperationException(Uri::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"feedbackUri\" is missing and does not have an android:defaultValue")
      }
      // Smart-cast to non-null, because every null path above has already thrown.
      return FeedbackFragmentArgs(__feedbackUri)
    }
  }
}
