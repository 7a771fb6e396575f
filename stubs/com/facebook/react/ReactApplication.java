// Stand-in for React Native's com.facebook.react.ReactApplication (the host's, not this app's code).
package com.facebook.react;

public interface ReactApplication {

    ReactNativeHost getReactNativeHost();
}
