/*
 * Static helpers shared by the SDK screens: WebView setup, toasts, a single loading dialog, event
 * logging and POST requests to the SDK server. setupWebView records the application context in
 * sContext, and both showToast and post read it. setupWebView must therefore run once before
 * either is called; otherwise they fail on a null context. post sends JSON on a new thread and
 * passes the outcome to an HttpCallback on the main thread.
 */
package minisdk.internal.common.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.melvilia.minigame.R;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class Utils {

    public static final String TAG = "Utils";

    /**
     * 设置过的 WebView 所在的应用，用于提示和读取服务器地址
     */
    private static Context sContext;
    /**
     * Holds at most one dialog. showLoading dismisses any previous one before making a new one.
     * hideLoading dismisses and clears it, so a second hide does nothing.
     */
    private static ProgressDialog sLoading;

    /**
     * SDK 服务器的回复，在主线程回调
     */
    public interface HttpCallback {
        void onSuccess(JsonObject data);

        void onFailure(String message);
    }

    /**
     * Only logs at info level under the Utils tag. The map prints as key=value pairs, which tests
     * search for.
     */
    public static void trackEvent(String eventName, Map<String, Object> params) {
        Log.i(TAG, "trackEvent: " + eventName + " " + params);
    }

    public static Map<String, Object> getPageParams(String page) {
        Map<String, Object> map = new HashMap<>();
        map.put("page", page);
        return map;
    }

    /**
     * Gson reads a JSON object into a map, with numbers as Double and nested objects as maps. For
     * example, {"id":"9"} gives id=9. A null or empty string gives null.
     */
    public static Map<String, Object> parseParams(String params) {
        return new Gson().fromJson(params, new TypeToken<Map<String, Object>>() {
        }.getType());
    }

    public static void setupWebView(WebView webView) {
        // The application context is stored rather than the view's own context, so later toasts
        // and posts do not keep the activity alive.
        sContext = webView.getContext().getApplicationContext();
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
    }

    public static void showToast(String message) {
        Toast.makeText(sContext, message, Toast.LENGTH_SHORT).show();
    }

    public static void startQQChat(Activity activity, String qq) {
        try {
            // If no app handles this URI, startActivity throws ActivityNotFoundException and a
            // toast is shown instead.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=" + qq));
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showToast("请先安装QQ");
        }
    }

    public static void showLoading(Activity activity, String message) {
        hideLoading();
        sLoading = new ProgressDialog(activity);
        sLoading.setMessage(message);
        // Not cancelable, so only hideLoading, for example from LinkCallback, closes it.
        sLoading.setCancelable(false);
        sLoading.show();
    }

    public static void hideLoading() {
        if (sLoading != null) {
            sLoading.dismiss();
            sLoading = null;
        }
    }

    /**
     * 把参数以 JSON 发给 SDK 服务器；回复 {code, msg, data}，code 为 0 时把 data 交给 callback
     */
    public static void post(String path, final Map<String, String> params, final HttpCallback callback) {
        // path is appended to the resource as is, for example the base plus api/home/url, so
        // exactly one side must supply the slash.
        final String url = sContext.getString(R.string.dymg_server_url) + path;
        // A new thread runs each call, because Android does not allow network I/O on the main
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JsonObject data = null;
                String error;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(10 * 1000);
                    conn.setReadTimeout(10 * 1000);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    OutputStream out = conn.getOutputStream();
                    out.write(new Gson().toJson(params).getBytes("UTF-8"));
                    out.close();
                    // For status 400 and above, the error stream is read instead, so a JSON error
                    // body still yields its msg.
                    InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
                    // The \A delimiter makes Scanner return the whole body as one token. An empty
                    // body makes next() throw, which ends in the catch.
                    JsonObject reply = new Gson().fromJson(new Scanner(in, "UTF-8").useDelimiter("\\A").next(), JsonObject.class);
                    in.close();
                    // msg is read before code, so a reply without msg is reported as a network
                    // error. When code is 0 and data is present, msg goes unused.
                    error = reply.get("msg").getAsString();
                    // Any other code leaves data null, so the callback gets msg through onFailure.
                    // Code 0 with no data object gives null here too, and also ends in onFailure.
                    if (reply.get("code").getAsInt() == 0) {
                        data = reply.getAsJsonObject("data");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "post " + url, e);
                    error = "网络错误，请稍后重试";
                }
                // Copied into final locals so the anonymous Runnable can capture them.
                final JsonObject result = data;
                final String message = error;
                // Both outcomes are posted to the main looper, so callbacks may touch views and
                // show dialogs. Exactly one of onSuccess or onFailure runs per call.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            callback.onSuccess(result);
                        } else {
                            callback.onFailure(message);
                        }
                    }
                });
            }
        }).start();
    }
}
