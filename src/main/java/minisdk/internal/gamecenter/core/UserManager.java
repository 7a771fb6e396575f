/*
 * Process-wide singleton for the game center's account and home address. fetchUrl posts an empty
 * JSON object to api/home/url. On success it gives the reply's url field to the listener on the
 * main thread. On failure it only toasts the server message and never calls the listener.
 */
package minisdk.internal.gamecenter.core;

import android.app.Activity;

import com.google.gson.JsonObject;

import java.util.HashMap;

import minisdk.internal.common.util.Utils;

public class UserManager {

    private static final UserManager INSTANCE = new UserManager();

    public interface UrlListener {
        void onResult(String url);
    }

    public static UserManager getInstance() {
        return INSTANCE;
    }

    /**
     * 登录不在本项目中：没有 token
     */
    public String getToken() {
        return null;
    }

    /**
     * 从 SDK 服务器获取主页地址，在主线程交给 listener
     */
    public void fetchUrl(Activity activity, final UrlListener listener) {
        Utils.post("api/home/url", new HashMap<String, String>(), new Utils.HttpCallback() {
            @Override
            public void onSuccess(JsonObject data) {
                // Runs on the main thread. A data object without url makes data.get return null,
                // so getAsString throws here.
                listener.onResult(data.get("url").getAsString());
            }

            @Override
            public void onFailure(String message) {
                Utils.showToast(message);
            }
        });
    }
}
