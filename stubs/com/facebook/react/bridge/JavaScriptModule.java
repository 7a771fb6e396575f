// Stand-in for React Native's com.facebook.react.bridge.JavaScriptModule (the host's, not this app's code).
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
