// Stand-in for React Native's com.facebook.react.bridge.Arguments (the host's, not this app's code):
// the maps it makes are plain Java maps, as they reach the JS side.
package com.facebook.react.bridge;

import java.util.LinkedHashMap;

public class Arguments {

    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    private static class JavaOnlyMap extends LinkedHashMap<String, Object> implements WritableMap {

        @Override
        public void putString(String key, String value) {
            put(key, value);
        }

        @Override
        public String getString(String key) {
            return (String) get(key);
        }
    }
}
