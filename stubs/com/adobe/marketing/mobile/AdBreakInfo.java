// Stand-in for the Adobe Media extension's AdBreakInfo: the ad break object of Media.createAdBreakObject, read back from a Variant.
package com.adobe.marketing.mobile;

import java.util.Map;

final class AdBreakInfo {
    static final String NAME = "adbreak.name";
    static final String POSITION = "adbreak.position";
    static final String START_TIME = "adbreak.starttime";

    private final Map<String, Variant> map;

    private AdBreakInfo(final Map<String, Variant> map) {
        this.map = map;
    }

    /** Null unless the variant is a map holding a name, a position of 1 or more and a start time. */
    static AdBreakInfo createFromVariant(final Variant variant) {
        Map<String, Variant> map = variant == null ? null : variant.optVariantMap(null);
        if (map == null || !map.containsKey(NAME) || !map.containsKey(POSITION) || !map.containsKey(START_TIME)
                || map.get(POSITION).optDouble(0) < 1) {
            return null;
        }
        return new AdBreakInfo(map);
    }

    String getName() {
        return map.get(NAME).optString(null);
    }

    long getPosition() {
        return (long) map.get(POSITION).optDouble(0);
    }

    double getStartTime() {
        return map.get(START_TIME).optDouble(0);
    }
}
