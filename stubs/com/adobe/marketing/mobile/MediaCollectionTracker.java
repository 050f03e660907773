// Stand-in for the Adobe Media extension's tracker for downloaded content (used through MediaCollectionTrackerProvider).
package com.adobe.marketing.mobile;

import java.util.Map;

final class MediaCollectionTracker implements MediaTrackerInterface {
    private final MediaOfflineService offlineService;

    MediaCollectionTracker(final MediaOfflineService offlineService, final Map<String, Variant> config) {
        this.offlineService = offlineService;
    }

    @Override
    public boolean track(final EventData eventData) {
        if (eventData == null || eventData.optString("event.name", null) == null) {
            return false;
        }
        offlineService.record(eventData);
        return true;
    }
}
