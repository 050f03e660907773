// Stand-in for Adobe Pass AccessEnabler's metadata request key: a key type and named arguments.
package com.adobe.adobepass.accessenabler.models;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class MetadataKey {
    private final List<Pair<String, String>> arguments = new ArrayList<>();

    /** The stand-in serves only user metadata, so the key type is not kept. */
    public MetadataKey(int key) {
    }

    public void addArgument(Pair<String, String> argument) {
        arguments.add(argument);
    }

    public String getArgument(String name) {
        for (Pair<String, String> argument : arguments) {
            if (argument.first.equals(name)) return argument.second;
        }
        return null;
    }
}
