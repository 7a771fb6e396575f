/*
 * Launches MainActivity through Robolectric, so the application class from the manifest is created
 * first. It then prints the application class, the text of the first view under the content frame,
 * and the native module names that the React context reports.
 */
package com.bellalia;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: launches MainActivity as Android does (MainApplication from the
 * manifest) and prints what the screen shows and the native modules the host registered.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartExample {

    @Test
    public void start() {
        // setup() runs the activity through create, start and resume, so the content view and
        // React context exist before the reads below.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        android.view.ViewGroup content = activity.findViewById(android.R.id.content);
        System.out.println("application: " + activity.getApplication().getClass().getName());
        System.out.println("screen: " + ((TextView) content.getChildAt(0)).getText());
        System.out.println("native modules: " + activity.getReactContext().getNativeModuleNames());
    }
}
