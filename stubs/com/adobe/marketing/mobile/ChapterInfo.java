// Stand-in for the Adobe Media extension's ChapterInfo: a chapter object read back from a Variant.
package com.adobe.marketing.mobile;

import java.util.Map;

final class ChapterInfo {
    static final String NAME = "chapter.name";
    static final String POSITION = "chapter.position";
    static final String LENGTH = "chapter.length";
    static final String START_TIME = "chapter.starttime";

    private final Map<String, Variant> map;

    private ChapterInfo(final Map<String, Variant> map) {
        this.map = map;
    }

    static ChapterInfo createFromVariant(final Variant variant) {
        Map<String, Variant> map = variant == null ? null : variant.optVariantMap(null);
        if (map == null || !map.containsKey(NAME) || !map.containsKey(POSITION) || !map.containsKey(LENGTH)
                || !map.containsKey(START_TIME)) {
            return null;
        }
        return new ChapterInfo(map);
    }

    String getName() {
        return map.get(NAME).optString(null);
    }

    long getPosition() {
        return (long) map.get(POSITION).optDouble(0);
    }

    double getLength() {
        return map.get(LENGTH).optDouble(0);
    }

    double getStartTime() {
        return map.get(START_TIME).optDouble(0);
    }
}
