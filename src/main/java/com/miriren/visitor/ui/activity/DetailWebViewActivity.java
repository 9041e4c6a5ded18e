/*
 * Shows a web page whose address comes in the "openurl" extra, with an optional "title" for the
 * header. onCreate inflates the layout, and parseIntent checks the URL before initWebView
 * configures the WebView and loads it. Every load, whether the first or from a link, starts with
 * network images blocked, and PageWebViewClient lifts the block when the page finishes.
 * PageChromeClient drives the progress bar. The back key steps through the page history before
 * leaving, and downloads are handed to another app.
 */
package com.miriren.visitor.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miriren.visitor.R;
import com.miriren.visitor.utils.AppUtils;
import com.miriren.visitor.utils.toast.ToastUtils;

/**
 * 用 WebView 显示网页内容。
 */


public class DetailWebViewActivity extends BaseActivity implements View.OnClickListener {
    String url;
    String title;
    WebView webView;
    ProgressBar pageProgressBar;
    /**
     * Created with the object, before the WebView exists; initWebView attaches them.
     */
    WebViewClient webViewClient = new PageWebViewClient(this);
    WebChromeClient chromeClient = new PageChromeClient(this);

    /**
     * 退出
     */
    final void exitWebView() {
        // webView is still null when parseIntent exits before initWebView, hence the check.
        if (webView != null) {
            webView.clearView();
            webView.stopLoading();
        }
        finish();
    }

    /**
     * 解析Intent 意图
     */
    private void parseIntent() {
        Bundle extras = getIntent().getExtras();
        url = (extras != null) ? extras.getString("openurl") : null;
        title = (extras != null) ? extras.getString("title") : null;
        if (url == null) {
            ToastUtils.show(R.string.data_error);
            exitWebView();
        } else {
            initWebView();
        }
    }


    private void initWebView() {
        findViewById(R.id.btn_back).setOnClickListener(this);

        //强制非全屏显示
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        //去掉全屏的flag
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (title != null) {
            ((TextView) findViewById(R.id.tv_web_title)).setText(title);
        }
        webView = findViewById(R.id.view_web);
        pageProgressBar = findViewById(R.id.progressBar2);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(chromeClient);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        //尽可能的加快速度
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setLoadWithOverviewMode(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.setDownloadListener(new ExternalDownloadListener());
        WebSettings webSettings = webView.getSettings();
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLightTouchEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        // No cache is used, and the existing cache and form data are cleared, so each visit
        // fetches the page again.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.clearCache(true);
        webView.clearFormData();
        webView.requestFocusFromTouch();
        //5.0 起默认不允许混合内容，这里设为兼容模式
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        // url was already checked in parseIntent, so this branch loads the page.
        if (url == null) {
            ToastUtils.show(R.string.data_error);
            exitWebView();
        } else {
            // Images stay blocked until PageWebViewClient.onPageFinished turns them back on.
            webView.getSettings().setBlockNetworkImage(true);
            webView.loadUrl(url);
        }
    }

    @Override
    public void onClick(View v) {
        if (AppUtils.isFastClick()) {
            return;
        }
        if (v.getId() == R.id.btn_back) {
            exitWebView();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_detail_webview);
        parseIntent();
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.stopLoading();
            webView.removeAllViews();
            webView.destroy();
        }
        super.onDestroy();
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // Back goes to the previous page while there is one and closes the screen only from
            // the first page. Returning true keeps the default key handling out.
            if (webView.canGoBack()) {
                this.webView.goBack();
            } else {
                exitWebView();
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        if (webView != null) {
            // The page is reloaded before the WebView is paused.
            webView.reload();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                webView.onPause();
            }
        }
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Reloads the URL that onSaveInstanceState stored, blocking images as every load does.
        url = savedInstanceState.getString("openurl");
        webView.getSettings().setBlockNetworkImage(true);
        webView.loadUrl(url);
    }

    @Override
    protected void onResume() {

        // The WebView paused in onPause resumes here, with or without a stored token. This
        // activity is exempt from BaseActivity's login redirect, so it can run without one.
        if (webView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.onResume();
        }
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Nothing is saved when no URL was set.
        if (url != null) {
            outState.putString("openurl", url);
        }
    }

    @Override
    protected void handleMessage(Message msg) {

    }

    @Override
    public void onError(com.wzgiceman.rxretrofitlibrary.retrofit_rx.exception.ApiException e) {

    }

    @Override
    public void onResponse(String result, String method) {

    }

    @Override
    public void onDataLoaded() {
    }


    private class ExternalDownloadListener implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimetype, long contentLength) {
            // Any app that handles ACTION_VIEW for the link gets the download; if none does, a
            // toast is shown.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                ToastUtils.show(R.string.error_no_app_for_link);
            }
        }
    }

    /**
     * 页面内的链接仍在本 WebView 中打开；页面加载完再放开网络图片（每次加载前都先屏蔽）
     */
    static class PageWebViewClient extends WebViewClient {
        private final DetailWebViewActivity activity;

        PageWebViewClient(DetailWebViewActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true means the WebView does not follow the link by itself. The explicit
            // loadUrl keeps it in this view, with images blocked first.
            view.getSettings().setBlockNetworkImage(true);
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            view.getSettings().setBlockNetworkImage(false);
        }
    }

    /**
     * 加载进度：加载中显示进度条，到 100 时隐藏
     */
    static class PageChromeClient extends WebChromeClient {
        private final DetailWebViewActivity activity;

        PageChromeClient(DetailWebViewActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            // Example: reports of 30 and then 70 show the bar at those values, and 100 hides it
            // until the next load sends a lower value.
            if (progress == 100) {
                activity.pageProgressBar.setVisibility(View.GONE);
            } else {
                if (activity.pageProgressBar.getVisibility() == View.GONE)
                    activity.pageProgressBar.setVisibility(View.VISIBLE);
                activity.pageProgressBar.setProgress(progress);
            }
        }
    }

}
