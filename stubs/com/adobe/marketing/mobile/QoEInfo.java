// Stand-in for the Adobe Media extension's QoEInfo: the quality object of Media.createQoEObject, read back from a Variant.
package com.adobe.marketing.mobile;

import java.util.Map;

final class QoEInfo {
    static final String BITRATE = "qoe.bitrate";
    static final String STARTUP_TIME = "qoe.startuptime";
    static final String FPS = "qoe.fps";
    static final String DROPPED_FRAMES = "qoe.droppedframes";

    private final Map<String, Variant> map;

    private QoEInfo(final Map<String, Variant> map) {
        this.map = map;
    }

    /** Null unless the variant is a map holding all four values. */
    static QoEInfo createFromVariant(final Variant variant) {
        Map<String, Variant> map = variant == null ? null : variant.optVariantMap(null);
        if (map == null || !map.containsKey(BITRATE) || !map.containsKey(STARTUP_TIME) || !map.containsKey(FPS)
                || !map.containsKey(DROPPED_FRAMES)) {
            return null;
        }
        return new QoEInfo(map);
    }

    double getBitrate() {
        return map.get(BITRATE).optDouble(0);
    }

    double getStartupTime() {
        return map.get(STARTUP_TIME).optDouble(0);
    }

    double getFPS() {
        return map.get(FPS).optDouble(0);
    }

    double getDroppedFrames() {
        return map.get(DROPPED_FRAMES).optDouble(0);
    }
}
