/*
 * Defines a lifecycle source that publishes app background and foreground events through a shared
 * RxJava subject.
 */
package com.torlelor.asset.quantum.os

import io.reactivex.subjects.PublishSubject

interface AppLifecycle {

    enum class AppEvent {
        BACKGROUNDED, FOREGROUNDED
    }

    val lifecycleObservable: PublishSubject<AppEvent>
}
