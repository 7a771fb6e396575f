// Stand-in for React Native's com.facebook.react.bridge.NativeModule (the host's, not this app's code).
package com.facebook.react.bridge;

public interface NativeModule {

    String getName();

    boolean canOverrideExistingModule();

    void onCatalystInstanceDestroy();
}
