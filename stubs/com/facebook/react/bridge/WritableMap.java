// Stand-in for React Native's com.facebook.react.bridge.WritableMap (the host's, not this app's code).
package com.facebook.react.bridge;

/**
 * Only string put and get here, unlike React Native's WritableMap, which also holds numbers,
 * booleans, maps and arrays.
 */
public interface WritableMap {

    void putString(String key, String value);

    String getString(String key);
}
