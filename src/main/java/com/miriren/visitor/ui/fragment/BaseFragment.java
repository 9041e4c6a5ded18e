/*
 * Base fragment that carries one optional Bundle across state saves under the key "saveBundle",
 * and declares empty init, refresh and load hooks for subclasses to override.
 */
package com.miriren.visitor.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.trello.rxlifecycle.components.support.RxFragment;
import com.wzgiceman.rxretrofitlibrary.retrofit_rx.listener.HttpOnNextListener;

/**
 * Fragment 抽象类 继承自 RxFragment
 */
public abstract class BaseFragment extends RxFragment implements HttpOnNextListener {

    private Bundle savedBundle = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bundle is restored in both onCreate and onCreateView, so it is back in place
        // whichever runs first after recreation.
        if (savedInstanceState != null && savedInstanceState.containsKey("saveBundle")) {
            this.savedBundle = savedInstanceState.getBundle("saveBundle");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey("saveBundle")) {
            this.savedBundle = savedInstanceState.getBundle("saveBundle");
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void onFragmentInit() {
    }

    public void onFragmentRefresh() {
    }

    public void onFragmentLoad() {
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only when present, so the key is absent rather than null when nothing was
        // restored. It is copied forward on every save, so it survives repeated recreation.
        if (this.savedBundle != null) {
            outState.putBundle("saveBundle", this.savedBundle);
        }
    }

}
