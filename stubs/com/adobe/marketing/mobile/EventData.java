// Stand-in for Adobe Mobile Core's EventData: the named values of an event or a shared state.
package com.adobe.marketing.mobile;

import java.util.HashMap;
import java.util.Map;

public final class EventData {
    private final Map<String, Variant> values = new HashMap<String, Variant>();

    EventData(final Map<String, ?> values) {
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            if (entry.getValue() != null) {
                this.values.put(entry.getKey(), Variant.fromObject(entry.getValue()));
            }
        }
    }

    public boolean containsKey(final String key) {
        return values.containsKey(key);
    }

    public String optString(final String key, final String defaultValue) {
        return values.containsKey(key) ? values.get(key).optString(defaultValue) : defaultValue;
    }

    public boolean optBoolean(final String key, final boolean defaultValue) {
        return values.containsKey(key) ? values.get(key).optBoolean(defaultValue) : defaultValue;
    }

    public Variant optVariant(final String key, final Variant defaultValue) {
        return values.containsKey(key) ? values.get(key) : defaultValue;
    }

    public Map<String, String> optStringMap(final String key, final Map<String, String> defaultValue) {
        return values.containsKey(key) ? values.get(key).optStringMap(defaultValue) : defaultValue;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
