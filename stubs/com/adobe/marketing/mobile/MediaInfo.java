// Stand-in for the Adobe Media extension's MediaInfo: the media object of Media.createMediaObject, read back from a Variant.
package com.adobe.marketing.mobile;

import java.util.Map;

final class MediaInfo {
    static final String NAME = "media.name";
    static final String ID = "media.id";
    static final String LENGTH = "media.length";
    static final String STREAM_TYPE = "media.streamtype";
    static final String MEDIA_TYPE = "media.type";
    static final String RESUMED = "media.resumed";
    static final String PREROLL_WAIT_TIME = "media.prerolltrackingwaitingtime";

    private final Map<String, Variant> map;

    private MediaInfo(final Map<String, Variant> map) {
        this.map = map;
    }

    /** Null unless the variant is a map holding a name, an id, a stream type and a length of 0 or more. */
    static MediaInfo createFromVariant(final Variant variant) {
        Map<String, Variant> map = variant == null ? null : variant.optVariantMap(null);
        if (map == null || !map.containsKey(NAME) || !map.containsKey(ID) || !map.containsKey(STREAM_TYPE)
                || !map.containsKey(LENGTH) || map.get(LENGTH).optDouble(-1) < 0) {
            return null;
        }
        return new MediaInfo(map);
    }

    String getName() {
        return map.get(NAME).optString(null);
    }

    String getId() {
        return map.get(ID).optString(null);
    }

    double getLength() {
        return map.get(LENGTH).optDouble(0);
    }

    String getStreamType() {
        return map.get(STREAM_TYPE).optString(null);
    }

    MediaType getMediaType() {
        return map.containsKey(MEDIA_TYPE) && "audio".equals(map.get(MEDIA_TYPE).optString(null))
                ? MediaType.Audio : MediaType.Video;
    }

    boolean isResumed() {
        return map.containsKey(RESUMED) && map.get(RESUMED).optBoolean(false);
    }

    long getPrerollWaitTime() {
        return map.containsKey(PREROLL_WAIT_TIME) ? (long) map.get(PREROLL_WAIT_TIME).optDouble(0) : 0L;
    }
}
