/*
 * Shows the game-center H5 home page in a WebView and lets that page call back into the app
 * through a JavaScript bridge. initView finds the WebView and progress bar, logs an "enter" event,
 * sets up the WebView and registers JsBridge under the name "dymg". initListener drives the
 * progress bar from page events and replaces the page's alert, confirm and prompt with DialogUtils
 * dialogs. initData asks UserManager for the home URL and loads it. initData and initListener both
 * use the views that initView assigns, so initView must run before them.
 */
package com.melvilia.minigame.sdk.ui;

import minisdk.internal.common.util.Utils;
import minisdk.internal.gamecenter.core.ui.BackKeyListener;
import minisdk.internal.gamecenter.core.ui.dialog.DialogUtils;
import minisdk.internal.gamecenter.core.game.LinkCallback;
import minisdk.internal.gamecenter.core.game.GameLauncher;
import minisdk.internal.gamecenter.core.UserManager;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.melvilia.minigame.R;
import com.melvilia.minigame.sdk.base.BaseFragment;

import java.util.HashMap;
import java.util.Map;

public class GameCenterH5Fragment extends BaseFragment {

    /**
     * Null until initView assigns it from the inflated layout; every other method reads it.
     */
    public WebView webView;
    public ProgressBar progressBar;
    /**
     * Set only when UserManager delivers the home URL, so it stays null until that result arrives.
     */
    public String currentUrl;

    @Override
    public int getLayoutId() {
        return R.layout.dymg_game_center_h5_fragment;
    }

    @Override
    public void initData() {
        // The WebView takes and requests focus so that key events, including Back, reach the
        // listener set on it.
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.requestFocus();
        webView.setOnKeyListener(new BackKeyListener(this));
        //获取主页地址
        UserManager.getInstance().fetchUrl(getActivity(), new UserManager.UrlListener() {
            @Override
            public void onResult(String url) {
                // The URL is kept before loading so currentUrl matches the page that was last
                // asked for.
                currentUrl = url;
                webView.loadUrl(url);
            }
        });
    }

    @Override
    public void initListener() {
        // onPageStarted shows the bar, onProgressChanged moves it and onPageFinished hides it, so
        // the bar is visible only while a load is under way.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returns the default (false), so the WebView itself loads every link the page
                // navigates to.
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling on any certificate error stops that load, so the page is never shown
                // over a failed TLS check.
                handler.cancel();
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // newProgress is a percentage from 0 to 100 and is passed straight to the bar.
                progressBar.setProgress(newProgress);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Returning true tells the WebView the app shows the dialog, and the page's script
                // waits until result is confirmed or cancelled. Even a plain alert offers both
                // buttons here.
                DialogUtils.Builder builder = new DialogUtils.Builder(getActivity());
                builder.message = message;
                builder.negativeText = "取消";
                builder.negativeListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        result.cancel();
                    }
                };
                builder.positiveText = "确定";
                builder.positiveListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        result.confirm();
                    }
                };
                builder.show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // Confirm resolves the page's confirm() to true and cancel resolves it to false.
                DialogUtils.Builder builder = new DialogUtils.Builder(getActivity());
                builder.message = message;
                builder.negativeText = "取消";
                builder.negativeListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        result.cancel();
                    }
                };
                builder.positiveText = "确定";
                builder.positiveListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        result.confirm();
                    }
                };
                builder.show();
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
                DialogUtils.Builder builder = new DialogUtils.Builder(getActivity());
                builder.message = message;
                // The prompt's default value fills an input field. Confirm returns the typed text
                // to the page and cancel makes prompt() return null.
                final EditText input = new EditText(getActivity());
                input.setText(defaultValue);
                builder.view = input;
                builder.negativeText = "取消";
                builder.negativeListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        result.cancel();
                    }
                };
                builder.positiveText = "确定";
                builder.positiveListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        result.confirm(input.getText().toString());
                    }
                };
                builder.show();
                return true;
            }
        });
    }

    @Override
    public void initView() {
        webView = rootView.findViewById(R.id.dymg_web_view);
        progressBar = rootView.findViewById(R.id.dymg_progress_bar);

        // The "enter" event is sent with the params for "page_main_h5" each time the view is set
        // up.
        Utils.trackEvent("enter", Utils.getPageParams("page_main_h5"));
        Utils.setupWebView(webView);
        // The page reaches these methods as window.dymg, for example dymg.showToast("hi"). A
        // WebView exposes an interface only from the next page load, so it is added here before
        // initData loads the home URL.
        webView.addJavascriptInterface(new JsBridge(), "dymg");
    }

    /**
     * WebView calls these methods on its own background thread, not the main thread. So each
     * method that touches views or starts screens posts its work with runOnUiThread.
     */
    public class JsBridge {

        @JavascriptInterface
        public void showToast(final String message) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Utils.showToast(message);
                }
            });
        }

        @JavascriptInterface
        public void playGameWithId(final String id) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GameLauncher.launch(getActivity(), id);
                }
            });
        }

        @JavascriptInterface
        public void openBrowser(final String url) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // An empty or null URL only shows a toast. Any exception, such as no app
                        // that can open the URI, is caught and printed, so nothing is thrown back
                        // to the page.
                        if (TextUtils.isEmpty(url)) {
                            Utils.showToast("传入的地址为空");
                            return;
                        }
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        // NEW_TASK opens the external browser in its own task instead of on this
                        // activity's back stack.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        }

        @JavascriptInterface
        public void startWebView(final String url) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebViewActivity.start(getActivity(), url);
                }
            });
        }

        @JavascriptInterface
        public void finishActivity() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Goes through the activity's back handling instead of finishing it outright,
                    // so any back logic the activity has still runs.
                    getActivity().onBackPressed();
                }
            });
        }

        @JavascriptInterface
        public void startQQKeFu(final String qq) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Utils.startQQChat(getActivity(), qq);
                }
            });
        }

        @JavascriptInterface
        public void track(String eventName, String params) {
            // This runs on the bridge thread without posting, since it touches no views. The
            // page's params are parsed and merged over the "page_web_view" base map, so a key the
            // page sends replaces the base value with the same key. If parsing fails, the event is
            // not sent and the error is only printed.
            try {
                Map<String, Object> map = Utils.getPageParams("page_web_view");
                Map<String, Object> p = Utils.parseParams(params);
                map.putAll(p);
                Utils.trackEvent(eventName, map);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void jumpWithLinkId(final String linkId, final int needLogin) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The login check applies only when needLogin is exactly 1. For example,
                    // needLogin 1 with an empty token shows the notice and sends nothing.
                    // needLogin 0 sends the request even when no one is logged in.
                    FragmentActivity activity = getActivity();
                    //是否需要检查登录
                    if (needLogin == 1 &&
                            //未登录
                            TextUtils.isEmpty(
                                    UserManager.getInstance().getToken()
                            )) {
                        DialogUtils.Builder builder = new DialogUtils.Builder(activity);
                        builder.message = "您还没有登录，请先登录";
                        builder.positiveText = "我知道了";
                        // No click action is set, so the notice only informs the user.
                        builder.positiveListener = null;
                        builder.show();
                    } else {
                        // The loading indicator is shown before the request. The request posts
                        // link_id to "api/link/url", and LinkCallback, built with the same
                        // activity, receives the response.
                        Utils.showLoading(activity, "正在加载");
                        LinkCallback callback = new LinkCallback(activity);
                        HashMap<String, String> map = new HashMap<>();
                        map.put("link_id", linkId);
                        Utils.post("api/link/url", map, callback);
                    }
                }
            });
        }
    }
}
