// Stand-in for the Adobe Media extension's core (not in the tree): runs media trackers through the project's provider classes.
package com.adobe.marketing.mobile;

import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Sets up the providers, hands them the shared states and turns each MediaTracker call into the EventData their trackers read. */
final class MediaExtension {
    private static final String TAG = "AdobeMedia";
    private static List<MediaTrackerProviderInterface> providers;

    private MediaExtension() {
    }

    /** Forwards a module's shared state to the providers once they are set up. */
    static synchronized void sharedStateChanged(final String stateOwner, final EventData data) {
        if (providers != null) {
            for (MediaTrackerProviderInterface provider : providers) {
                provider.notifyMobileStateChanges(stateOwner, data);
            }
        }
    }

    /** A tracker on the first provider that is meant for this configuration and ready; its calls are dropped when none is. */
    static synchronized MediaTracker createTracker(final Map<String, Variant> config) {
        if (providers == null) {
            providers = Arrays.asList(new MediaCollectionTrackerProvider(), new VHLTrackerProvider());
            // The providers get platform services with no members, unlike the SDK's, which hand
            // out services such as network and local storage.
            PlatformServices platformServices = new PlatformServices() {
            };
            for (MediaTrackerProviderInterface provider : providers) {
                provider.init(platformServices);
            }
            for (Map.Entry<String, EventData> state : MobileCore.getSharedStates().entrySet()) {
                sharedStateChanged(state.getKey(), state.getValue());
            }
        }
        for (MediaTrackerProviderInterface provider : providers) {
            if (provider.shouldUseForTracking(config) && provider.isReadyForTracking()) {
                Log.d(TAG, "createTracker: " + provider.getClass().getSimpleName());
                return new Tracker(provider.createTracker(ACPMediaConstants.Media.VERSION, config));
            }
        }
        Log.w(TAG, "createTracker: no provider is ready (media configuration missing); media calls are dropped");
        return new Tracker(null);
    }

    private static final class Tracker implements MediaTracker {
        private final MediaTrackerInterface tracker;

        Tracker(final MediaTrackerInterface tracker) {
            this.tracker = tracker;
        }

        private void track(final String name, final Map<String, ?> param, final Map<String, String> metadata) {
            if (tracker == null) {
                Log.w(TAG, "dropped " + name + ": no media tracker");
                return;
            }
            Map<String, Object> event = new HashMap<String, Object>();
            event.put("event.name", name);
            event.put("event.param", param);
            event.put("event.metadata", metadata);
            event.put("event.timestamp", System.currentTimeMillis());
            tracker.track(new EventData(event));
        }

        @Override
        public void trackSessionStart(final Map<String, Object> mediaInfo, final Map<String, String> contextData) {
            track("sessionstart", mediaInfo, contextData);
        }

        @Override
        public void trackPlay() {
            track("play", null, null);
        }

        @Override
        public void trackPause() {
            track("pause", null, null);
        }

        @Override
        public void trackComplete() {
            track("complete", null, null);
        }

        @Override
        public void trackSessionEnd() {
            track("sessionend", null, null);
        }

        @Override
        public void trackError(final String errorId) {
            Map<String, Object> error = new HashMap<String, Object>();
            error.put("error.id", errorId);
            track("error", error, null);
        }

        @Override
        public void trackEvent(final Media.Event event, final Map<String, Object> info, final Map<String, String> data) {
            track(event.eventName(), info, data);
        }

        @Override
        public void updateCurrentPlayhead(final double time) {
            Map<String, Object> playhead = new HashMap<String, Object>();
            playhead.put("time.playhead", time);
            track("playheadupdate", playhead, null);
        }

        @Override
        public void updateQoEObject(final Map<String, Object> qoeObject) {
            track("qoeupdate", qoeObject, null);
        }
    }
}
