// Stand-in for Firebase Remote Config's value: a string and where it came from.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigValue {
    private final String value;
    private final int source;

    FirebaseRemoteConfigValue(String value, int source) {
        this.value = value;
        this.source = source;
    }

    public int getSource() {
        return source;
    }

    public String asString() {
        return value;
    }

    public boolean asBoolean() {
        // Only "true" counts here; the library also takes 1, yes, on, and throws on other text.
        return Boolean.parseBoolean(value.trim());
    }
}
