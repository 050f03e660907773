/*
 * Turns the host lifecycle's start and stop callbacks into FOREGROUNDED and BACKGROUNDED events
 * pushed through lifecycleObservable.
 */
package com.torlelor.asset.quantum.os.imp

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.torlelor.asset.quantum.os.AppLifecycle
import io.reactivex.subjects.PublishSubject

/**
 * As a publish subject, it replays nothing, so a subscriber sees only events emitted after it
 * subscribes.
 */
class AndroidLifeCycleObserver (
    override val lifecycleObservable: PublishSubject<AppLifecycle.AppEvent> = PublishSubject.create()
) : AppLifecycle, LifecycleObserver {

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart() {
        lifecycleObservable.onNext(AppLifecycle.AppEvent.FOREGROUNDED)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {
        lifecycleObservable.onNext(AppLifecycle.AppEvent.BACKGROUNDED)
    }
}
