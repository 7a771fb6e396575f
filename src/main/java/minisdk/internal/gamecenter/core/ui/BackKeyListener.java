/*
 * Back-key listener for the game center WebView. It consumes both the down and the up event of the
 * back key but acts only on the up, so one press navigates once. Other keys return false and pass
 * through to default handling.
 */
package minisdk.internal.gamecenter.core.ui;

import android.view.KeyEvent;
import android.view.View;

import com.melvilia.minigame.sdk.ui.GameCenterH5Fragment;

/**
 * 返回键：网页能后退就后退，否则退出页面
 */
public class BackKeyListener implements View.OnKeyListener {

    private final GameCenterH5Fragment fragment;

    public BackKeyListener(GameCenterH5Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (fragment.webView.canGoBack()) {
                fragment.webView.goBack();
            } else {
                fragment.getActivity().onBackPressed();
            }
        }
        // Returning true for the down event as well stops the activity from also handling the same
        // back press.
        return true;
    }
}
