// Stand-in for the Adobe Media extension's offline (downloaded content) service: keeps the media state and logs the events it would upload.
package com.adobe.marketing.mobile;

import android.util.Log;

final class MediaOfflineService {
    private static final String TAG = "AdobeMediaOffline";
    private ACPMediaState mediaState = new ACPMediaState();

    MediaOfflineService(final PlatformServices platformServices) {
    }

    synchronized void notifyMobileStateChanges(final String stateOwner, final EventData data) {
        mediaState = mediaState.updateCopyWithStates(data, stateOwner);
    }

    /** An event of a downloaded-content session, logged with the media configuration it was tracked under. */
    synchronized void record(final EventData event) {
        Log.d(TAG, "offline event " + event.optString("event.name", null) + " under " + mediaState.getMediaConfig());
    }
}
