// Stand-in for the Adobe Media extension's provider interface (implemented by VHLTrackerProvider, MediaCollectionTrackerProvider).
package com.adobe.marketing.mobile;

import java.util.Map;

interface MediaTrackerProviderInterface {
    boolean init(PlatformServices platformServices);

    boolean shutdown();

    void notifyMobileStateChanges(String sharedStateName, EventData data);

    boolean isReadyForTracking();

    boolean shouldUseForTracking(Map<String, Variant> configuration);

    MediaTrackerInterface createTracker(String version, Map<String, Variant> configuration);
}
