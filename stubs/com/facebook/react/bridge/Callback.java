// Stand-in for React Native's com.facebook.react.bridge.Callback (the host's, not this app's code):
// the JS side hands one in and reads what invoke gives it.
package com.facebook.react.bridge;

public interface Callback {

    void invoke(Object... args);
}
