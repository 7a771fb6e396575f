/*
 * Hosts GameCenterH5Fragment in a plain FragmentActivity while SdkServer listens at the address in
 * the dymg_server_url resource. It then polls until the fragment's WebView records a loaded URL
 * and prints that URL. The server is stopped in finally, so a failed wait does not leave its port
 * bound.
 */
package com.melvilia.minigame;

import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import com.melvilia.minigame.sdk.ui.GameCenterH5Fragment;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import minisdk.server.SdkServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * A host app's part: shows the game center in its activity, with the SDK server stand-in running
 * where the SDK's setting points, and prints the address the page loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class GameCenterHostExample {

    @Test
    public void showGameCenter() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        HttpServer server = SdkServer.start(host.getString(R.string.dymg_server_url));
        try {
            GameCenterH5Fragment fragment = new GameCenterH5Fragment();
            host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
            WebView webView = fragment.webView;
            // Polls at most 500 times with 10 ms sleeps, about five seconds. The main looper is
            // idled each round because replies from Utils.post's background thread reach the
            // fragment only through the main looper. If the wait runs out, null is printed.
            for (int i = 0; i < 500 && shadowOf(webView).getLastLoadedUrl() == null; i++) {
                Thread.sleep(10);
                ShadowLooper.idleMainLooper();
            }
            System.out.println("game center loaded: " + shadowOf(webView).getLastLoadedUrl());
        } finally {
            server.stop(0);
        }
    }
}
