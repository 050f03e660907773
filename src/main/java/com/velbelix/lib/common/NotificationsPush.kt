package com.velbelix.lib.common

import androidx.lifecycle.LifecycleCoroutineScope
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.iid.FirebaseInstanceId
import kotlinx.coroutines.launch
import timber.log.Timber

object NotificationsPush {

    /**
     * Registers the device with Firebase so it can receive push notifications.
     *
     * @param scope  The [LifecycleCoroutineScope] from an Activity so that the coroutine this function
     *               spawns will be tied to the lifecycle of the Activity.
     */
    fun registerForNotifications(scope: LifecycleCoroutineScope) {
        // Uses the default Firebase instance; the overload below accepts any instance so a
        // different one can be passed in.
        val firebaseInstanceId = FirebaseInstanceId.getInstance()
        registerForNotifications(scope, firebaseInstanceId)
    }

    /**
     * Registers the device with Firebase so it can receive push notifications.
     *
     * @param scope  The [LifecycleCoroutineScope] from an Activity so that the coroutine this function
     *               spawns will be tied to the lifecycle of the Activity.
     */
    fun registerForNotifications(
        scope: LifecycleCoroutineScope,
        firebaseInstanceId: FirebaseInstanceId
    ) {
        // The coroutine only registers the listener; the callback itself runs when the Firebase
        // task completes, even if the scope's lifecycle has ended by then.
        scope.launch {
            firebaseInstanceId.instanceId
                .addOnCompleteListener(OnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        // A failed task logs its exception and stops, so no token is read or
                        // logged on failure.
                        Timber.e(task.exception, "Firebase getInstanceId failed")
                        return@OnCompleteListener
                    }

                    // Get new Instance ID token
                    val token = task.result?.token
                    Timber.d("Firebase Push notification token: $token")
                })
        }
    }
}
