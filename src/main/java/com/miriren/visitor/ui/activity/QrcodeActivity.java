/*
 * Shows the QR codes encoded from the model in the qrCodeHandlerModel intent extra, cycling
 * through the bitmaps every 300 ms when there is more than one. onCreate encodes before initViews
 * starts the animation. FrameRunnable, posted on a handler created on the main thread, draws frame
 * frameIndex modulo the list size and posts itself again.
 */
package com.miriren.visitor.ui.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.miriren.visitor.R;
import com.miriren.visitor.qrcode.encoder.QrCodeEncoder;
import com.miriren.visitor.qrcode.model.QrCodeHandlerModel;
import com.miriren.visitor.utils.AppUtils;
import com.wzgiceman.rxretrofitlibrary.retrofit_rx.exception.ApiException;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class QrcodeActivity extends BaseActivity {

    //静态二维码Bitmap集合
    List<Bitmap> qrBitmaps;

    //静态二维码Handler模型
    private QrCodeHandlerModel qrCodeModel;

    //二维码动画显示间隔
    int frameInterval = 300;

    //当前二维码集合索引
    int frameIndex;

    //二维码图片依次显示
    Handler handler;

    //显示二维码
    ImageView qrImageView;

    private void initViews()
    {
        qrImageView = findViewById(R.id.activity_qrcode_img);
        findViewById(R.id.activity_page_back).setOnClickListener(this);
        handler = new Handler();
        startAnimation();
    }

    /**
     * removeCallbacks first keeps a repeated call from running two frame loops at once, and
     * frameIndex restarts at 0.
     */
    private void startAnimation(){
        frameIndex = 0;
        handler.removeCallbacks(frameRunnable);
        handler.postDelayed(frameRunnable,0);
    }

    /**
     * Set up as a field when the activity is constructed, so it already exists when onCreate
     * reaches startAnimation.
     */
    private Runnable frameRunnable = new FrameRunnable(this);

    @Override
    public void onClick(View v) {
        if(AppUtils.isFastClick()){
            return;
        }
        if(v.getId() == R.id.activity_page_back){
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置布局文件资源
        setContentLayout(R.layout.activity_qrcode);
        // The extra must hold a QrCodeHandlerModel; any other Serializable fails the cast.
        qrCodeModel = (QrCodeHandlerModel) getIntent().getSerializableExtra("qrCodeHandlerModel");
        try
        {
            qrBitmaps = QrCodeEncoder.encode(qrCodeModel);
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        Log.i("QrcodeActivity", "onCreate: " + qrBitmaps.size());
        initViews();
    }

    @Override
    protected void handleMessage(Message msg) {

    }

    @Override
    public void onError(ApiException e)
    {

    }

    @Override
    public void onResponse(String json,String url)
    {

    }

    @Override
    public void onDataLoaded()
    {

    }

    /**
     * 显示当前二维码并在 frameInterval 后显示下一张；只有一张时显示一次即可，页面关闭后停止
     */
    static class FrameRunnable implements Runnable {
        private final QrcodeActivity activity;

        FrameRunnable(QrcodeActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            if (activity.qrBitmaps == null || activity.qrBitmaps.isEmpty() || activity.isFinishing()) {
                return;
            }
            // The modulo wraps the index. With 3 bitmaps, frameIndex 0, 1, 2, 3, 4 shows images 0,
            // 1, 2, 0, 1. Once the activity is finishing, the check above returns without posting
            // again, which ends the loop.
            activity.qrImageView.setImageBitmap(activity.qrBitmaps.get(activity.frameIndex % activity.qrBitmaps.size()));
            activity.frameIndex++;
            if (activity.qrBitmaps.size() > 1) {
                activity.handler.postDelayed(this, activity.frameInterval);
            }
        }
    }
}
