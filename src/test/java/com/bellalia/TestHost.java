/*
 * Test helpers. start builds MainActivity through its full setup. lastEvent reads the newest event
 * JS received from the React context. waitFor drives the main looper until a condition holds.
 * Reply records what native code passed to a JS callback.
 */
package com.bellalia;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * The test's part of the hosts: Android starting MainActivity, JS reading events and replies.
 */
public final class TestHost {

    public static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The data of the last event JS received, which must be eventName.
     */
    public static WritableMap lastEvent(MainActivity activity, String eventName) {
        List<Object[]> events = activity.getReactContext().getEmittedEvents();
        // Throws IndexOutOfBoundsException when no event was sent. Each entry is name then data,
        // so a wrong name fails the assertion before the cast.
        Object[] event = events.get(events.size() - 1);
        assertEquals(eventName, event[0]);
        return (WritableMap) event[1];
    }

    /**
     * Runs the main looper until done, as the app's threads post back to it.
     */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        // Gives up after 10 seconds. Each round it idles the looper, then sleeps 10 ms so
        // background threads can post results.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper();
            if (done.call()) {
                return;
            }
        }
        fail("timed out");
    }

    /**
     * A JS callback: keeps what the native side handed back.
     */
    public static class Reply implements Callback {
        public Object[] args;

        @Override
        public void invoke(Object... args) {
            // Each invoke replaces args, so only the latest reply is kept. args stays null until
            // the native side calls back.
            this.args = args;
        }
    }
}
