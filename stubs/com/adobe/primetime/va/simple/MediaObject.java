// Stand-in for Adobe's video-heartbeat MediaObject: the named values of a media, ad, ad break, chapter or QoS object.
package com.adobe.primetime.va.simple;

import java.util.Map;
import java.util.TreeMap;

public class MediaObject {
    final Map<String, Object> values = new TreeMap<String, Object>();

    MediaObject() {
    }

    public void setValue(final String key, final Object value) {
        values.put(key, value);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
