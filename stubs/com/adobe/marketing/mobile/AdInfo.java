// Stand-in for the Adobe Media extension's AdInfo: the ad object of Media.createAdObject, read back from a Variant.
package com.adobe.marketing.mobile;

import java.util.Map;

final class AdInfo {
    static final String NAME = "ad.name";
    static final String ID = "ad.id";
    static final String POSITION = "ad.position";
    static final String LENGTH = "ad.length";

    private final Map<String, Variant> map;

    private AdInfo(final Map<String, Variant> map) {
        this.map = map;
    }

    /** Null unless the variant is a map holding a name, an id, a position of 1 or more and a length. */
    static AdInfo createFromVariant(final Variant variant) {
        Map<String, Variant> map = variant == null ? null : variant.optVariantMap(null);
        if (map == null || !map.containsKey(NAME) || !map.containsKey(ID) || !map.containsKey(POSITION)
                || !map.containsKey(LENGTH) || map.get(POSITION).optDouble(0) < 1) {
            return null;
        }
        return new AdInfo(map);
    }

    String getName() {
        return map.get(NAME).optString(null);
    }

    String getId() {
        return map.get(ID).optString(null);
    }

    long getPosition() {
        return (long) map.get(POSITION).optDouble(0);
    }

    double getLength() {
        return map.get(LENGTH).optDouble(0);
    }
}
