// Stand-in for React Native's com.facebook.react.uimanager.ViewManager (the host's, not this app's code):
// this app's packages make none.
package com.facebook.react.uimanager;

/**
 * Empty and not generic here, unlike React Native's ViewManager, whose subclasses must implement
 * view creation.
 */
public abstract class ViewManager {
}
