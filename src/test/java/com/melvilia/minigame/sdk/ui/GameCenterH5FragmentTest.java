/*
 * Tests GameCenterH5Fragment in a FragmentActivity against SdkServer at the configured address:
 * the home page load, progress bar, back key, JS dialogs, the dymg bridge and link jumps. setUp
 * first checks that the resource equals SERVER, so a changed resource fails at once instead of
 * timing out. Each test gets a fresh activity and server, and tearDown stops the server so the
 * fixed port is free again. Results that come from server replies arrive through Utils.post's
 * background thread, so tests wait with TestHost.waitFor.
 */
package com.melvilia.minigame.sdk.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebViewClient;

import com.bellalia.TestHost;
import com.melvilia.minigame.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowJsResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import minisdk.server.SdkServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameCenterH5FragmentTest {

    private static final String SERVER = "http://127.0.0.1:18765/";
    private HttpServer server;
    private FragmentActivity host;
    private GameCenterH5Fragment fragment;
    /**
     * The object the fragment registered under the JS name dymg, so tests call bridge methods as
     * page script would.
     */
    private GameCenterH5Fragment.JsBridge dymg;

    /**
     * Hosted as the example does: the server where the setting points, the fragment in an activity.
     */
    @Before
    public void setUp() throws Exception {
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        assertEquals(SERVER, host.getString(R.string.dymg_server_url));
        server = SdkServer.start(SERVER);
        fragment = new GameCenterH5Fragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Read from the shadow's record of addJavascriptInterface; it is null if nothing was
        // registered under that name, and the bridge tests would then fail.
        dymg = (GameCenterH5Fragment.JsBridge) shadowOf(fragment.webView).getJavascriptInterface("dymg");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Waits because some bridge calls start an activity only after a server reply is posted back.
     * peek leaves the intent queued, and get then removes it, so the next call sees the following
     * one.
     */
    private Intent nextStarted() throws Exception {
        TestHost.waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
        return shadowOf(host).getNextStartedActivity();
    }

    /**
     * Clicks the latest dialog's button, then idles the looper so the click handling runs before
     * assertions.
     */
    private void clickDialog(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void pageLoadsHomeAddressAndBackKeyGoesBack() throws Exception {
        // The home address comes from the server, so the page loads only after the looper delivers
        // the reply.
        TestHost.waitFor(() -> shadowOf(fragment.webView).getLastLoadedUrl() != null);
        assertEquals(SERVER + "h5/index.html", fragment.currentUrl);
        assertEquals(fragment.currentUrl, shadowOf(fragment.webView).getLastLoadedUrl());
        // Robolectric's WebView fetches nothing, so the client callbacks are invoked directly to
        // check that the progress bar shows on start and hides on finish.
        WebViewClient client = shadowOf(fragment.webView).getWebViewClient();
        client.onPageStarted(fragment.webView, fragment.currentUrl, null);
        assertEquals(View.VISIBLE, fragment.progressBar.getVisibility());
        client.onPageFinished(fragment.webView, fragment.currentUrl);
        assertEquals(View.GONE, fragment.progressBar.getVisibility());

        // View has no getter for its key listener, so it is read through the private
        // mListenerInfo.mOnKeyListener fields. This breaks if those internal names differ.
        View.OnKeyListener back = ReflectionHelpers.getField(ReflectionHelpers.getField(fragment.webView, "mListenerInfo"), "mOnKeyListener");
        shadowOf(fragment.webView).setCanGoBack(true);
        // With canGoBack true, the back-key up goes back once. With false, it calls the activity's
        // onBackPressed, which finishes this plain activity.
        back.onKey(fragment.webView, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(fragment.webView).getGoBackInvocations());
        shadowOf(fragment.webView).setCanGoBack(false);
        back.onKey(fragment.webView, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(host.isFinishing());
    }

    @Test
    public void jsDialogConfirmsOrCancels() {
        final boolean[] confirmed = new boolean[1];
        // The JsResult receiver records the confirmed value. Clicking the positive button must
        // leave it true.
        shadowOf(fragment.webView).getWebChromeClient().onJsConfirm(fragment.webView, "", "继续?",
                new JsResult(r -> confirmed[0] = r.getResult()));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(confirmed[0]);
        // The prompt is checked through ShadowJsResult's cancelled flag instead, so it is built
        // with no receiver.
        JsPromptResult prompt = new JsPromptResult(null);
        shadowOf(fragment.webView).getWebChromeClient().onJsPrompt(fragment.webView, "", "名字?", "", prompt);
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(((ShadowJsResult) Shadow.extract(prompt)).wasCancelled());
    }

    @Test
    public void bridgeOpensPagesAndGames() throws Exception {
        dymg.showToast("你好");
        assertEquals("你好", ShadowToast.getTextOfLatestToast());
        // An empty address only toasts. A non-empty one starts an ACTION_VIEW intent.
        dymg.openBrowser("");
        assertEquals("传入的地址为空", ShadowToast.getTextOfLatestToast());
        dymg.openBrowser("http://127.0.0.1/x");
        assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());
        dymg.startWebView(SERVER + "page");
        assertEquals(SERVER + "page", nextStarted().getStringExtra("url"));
        // The expected address for game 42 is what SdkServer replies, so this goes through the
        // server and waits for the started activity.
        dymg.playGameWithId("42");
        assertEquals(SERVER + "game/42", nextStarted().getStringExtra("url"));
        dymg.startQQKeFu("10000");
        assertTrue(nextStarted().getDataString().endsWith("uin=10000"));
        // The log must hold the event name, the page name and id=9 from the JSON. Containment is
        // checked because map order is not fixed.
        dymg.track("click", "{\"id\":\"9\"}");
        String tracked = ShadowLog.getLogsForTag("Utils").toString();
        assertTrue(tracked, tracked.contains("click {") && tracked.contains("page_web_view") && tracked.contains("id=9"));
        dymg.finishActivity();
        assertTrue(host.isFinishing());
    }

    @Test
    public void jumpWithLinkIdNeedsLoginOrOpensTheLink() throws Exception {
        // With flag 1, a login dialog appears, and its positive button only closes it and starts
        // nothing. With flag 0, WebViewActivity opens on the server's link address for id 7.
        dymg.jumpWithLinkId("7", 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您还没有登录，请先登录", shadowOf(dialog).getMessage().toString());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        assertEquals(null, shadowOf(host).getNextStartedActivity());

        dymg.jumpWithLinkId("7", 0);
        Intent link = nextStarted();
        assertEquals(WebViewActivity.class.getName(), link.getComponent().getClassName());
        assertEquals(SERVER + "link/7", link.getStringExtra("url"));
    }
}
