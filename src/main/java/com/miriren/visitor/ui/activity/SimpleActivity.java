/*
 * Minimal screen that only sets the activity_simple layout. Every callback that BaseActivity
 * requires is empty, and onClick does nothing beyond the fast-click guard.
 */
package com.miriren.visitor.ui.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.miriren.visitor.R;
import com.miriren.visitor.utils.AppUtils;

public class SimpleActivity extends BaseActivity {

    @Override
    public void onClick(View v) {
        // A repeat tap that comes too quickly returns here; any new view branches belong after
        // this guard.
        if (AppUtils.isFastClick()) return;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_simple);
        initData();
    }

    @Override
    public void onDataLoaded() {

    }

    private void initData() {

    }


    @Override
    protected void handleMessage(Message msg) {

    }

    //接口返回数据
    @Override
    public void onResponse(String result, String method) {

    }

    @Override
    public void onError(com.wzgiceman.rxretrofitlibrary.retrofit_rx.exception.ApiException e) {

    }

}
