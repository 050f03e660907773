// Stand-in for Adobe Mobile Core's Variant: one value (string, number, boolean or map) with typed reads.
package com.adobe.marketing.mobile;

import java.util.HashMap;
import java.util.Map;

public final class Variant {
    private final Object value;

    private Variant(final Object value) {
        this.value = value;
    }

    /** Wraps a plain value; a map's values are wrapped in turn. */
    static Variant fromObject(final Object value) {
        if (value instanceof Variant) {
            return (Variant) value;
        }
        if (value instanceof Map) {
            Map<String, Variant> map = new HashMap<String, Variant>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(entry.getKey()), fromObject(entry.getValue()));
            }
            return new Variant(map);
        }
        return new Variant(value);
    }

    public boolean optBoolean(final boolean defaultValue) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String && ("true".equals(value) || "false".equals(value))) {
            return Boolean.parseBoolean((String) value);
        }
        return defaultValue;
    }

    public String optString(final String defaultValue) {
        return value instanceof String ? (String) value : defaultValue;
    }

    public double optDouble(final double defaultValue) {
        return value instanceof Number ? ((Number) value).doubleValue() : defaultValue;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Variant> optVariantMap(final Map<String, Variant> defaultValue) {
        return value instanceof Map ? (Map<String, Variant>) value : defaultValue;
    }

    /** A map of strings; other values are written out as text and null values left out. */
    public Map<String, String> optStringMap(final Map<String, String> defaultValue) {
        Map<String, Variant> map = optVariantMap(null);
        if (map == null) {
            return defaultValue;
        }
        Map<String, String> strings = new HashMap<String, String>();
        for (Map.Entry<String, Variant> entry : map.entrySet()) {
            if (entry.getValue().value != null) {
                strings.put(entry.getKey(), String.valueOf(entry.getValue().value));
            }
        }
        return strings;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
