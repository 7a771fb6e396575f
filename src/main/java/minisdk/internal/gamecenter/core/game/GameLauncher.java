package minisdk.internal.gamecenter.core.game;

import android.app.Activity;

import java.util.HashMap;

import minisdk.internal.common.util.Utils;

/**
 * Sends the id as game_id to api/game/url and lets LinkCallback open the returned address or toast
 * the error. LinkCallback also closes any loading dialog the caller showed first.
 */
public class GameLauncher {

    /**
     * 从 SDK 服务器获取游戏地址并打开
     */
    public static void launch(Activity activity, String gameId) {
        HashMap<String, String> map = new HashMap<>();
        map.put("game_id", gameId);
        Utils.post("api/game/url", map, new LinkCallback(activity));
    }
}
