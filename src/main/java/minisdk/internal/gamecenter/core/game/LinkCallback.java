/*
 * HttpCallback tied to the activity it was built with. Both outcomes first close the shared
 * loading dialog. Success then starts WebViewActivity on the reply's url from that activity;
 * failure toasts the message.
 */
package minisdk.internal.gamecenter.core.game;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.melvilia.minigame.sdk.ui.WebViewActivity;

import minisdk.internal.common.util.Utils;

/**
 * 关闭加载框，用 WebViewActivity 打开服务器返回的地址，或提示错误
 */
public class LinkCallback implements Utils.HttpCallback {

    private final Activity activity;

    public LinkCallback(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(JsonObject data) {
        Utils.hideLoading();
        WebViewActivity.start(activity, data.get("url").getAsString());
    }

    @Override
    public void onFailure(String message) {
        Utils.hideLoading();
        Utils.showToast(message);
    }
}
