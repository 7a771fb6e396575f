/*
 * Template for fragments. onCreateView inflates the subclass's layout without attaching it to the
 * container and stores it in rootView. It then calls initView, initListener and initData in that
 * order, so all three can look up views in rootView, and listeners are in place before data
 * arrives.
 */
package com.melvilia.minigame.sdk.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseFragment extends Fragment {

    protected View rootView;

    public abstract int getLayoutId();

    public abstract void initView();

    public abstract void initListener();

    public abstract void initData();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);
        initView();
        initListener();
        initData();
        return rootView;
    }
}
