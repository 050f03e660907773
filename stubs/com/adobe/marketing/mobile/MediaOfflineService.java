// Stand-in for the Adobe Media extension's offline (downloaded content) service: keeps the media state and the
// events of downloaded-content sessions, which the real service would upload later.
package com.adobe.marketing.mobile;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

final class MediaOfflineService {
    private static final String TAG = "AdobeMediaOffline";
    private ACPMediaState mediaState = new ACPMediaState();
    private final List<EventData> events = new ArrayList<EventData>();

    MediaOfflineService(final PlatformServices platformServices) {
    }

    synchronized void notifyMobileStateChanges(final String stateOwner, final EventData data) {
        mediaState = mediaState.updateCopyWithStates(data, stateOwner);
    }

    /** Keeps an event of a downloaded-content session, with the media configuration it was tracked under. */
    synchronized void record(final EventData event) {
        events.add(event);
        Log.d(TAG, "kept " + event.optString("event.name", null) + " under " + mediaState.getMediaConfig());
    }
}
