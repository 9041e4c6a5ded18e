/*
 * Pages through image views built from the items of setImages by the image loader, with one dot
 * per image drawn under them. The ImagesAdapter hands those prebuilt views to the inner ViewPager,
 * a page-change listener repaints the dots, and a self-reposting handler task turns pages every
 * three seconds after start. setImageLoader must be called before setImages, since each item
 * becomes a view through that loader.
 */
package com.miriren.visitor.views.banner;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.miriren.visitor.views.banner.loader.ImageLoaderInterface;

import java.util.ArrayList;
import java.util.List;

/** An image pager: shows the items of setImages through the image loader, with dots, and pages by itself. */
public class Banner extends FrameLayout {

    /** setBannerStyle value: a dot per image. Any other style shows no indicator. */
    private static final int CIRCLE_INDICATOR = 1;
    /** setIndicatorGravity values (any other value centres the dots). */
    private static final int LEFT = 5;
    private static final int RIGHT = 7;

    /**
     * Also the wait before the first turn after startAutoPlay.
     */
    private static final int DELAY_TIME = 3000;

    private final ViewPager viewPager;
    private final LinearLayout indicator;
    private final List<View> imageViews = new ArrayList<>();
    private final Handler handler = new Handler();
    private ImageLoaderInterface<? extends View> imageLoader;
    private OnBannerListener listener;

    /**
     * Steps forward and wraps: with 3 images on page 2, (2 + 1) % 3 gives 0. With fewer than two
     * images it stays put but keeps reposting itself.
     */
    private final Runnable autoPlayTask = new Runnable() {
        @Override
        public void run() {
            if (imageViews.size() > 1) {
                viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % imageViews.size(), true);
            }
            handler.postDelayed(this, DELAY_TIME);
        }
    };

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new ViewPager(context);
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indicator = new LinearLayout(context);
        int pad = dp(8);
        indicator.setPadding(pad, pad, pad, pad);
        // Added after the pager, so the dots are drawn over the images' bottom edge.
        addView(indicator, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        indicator.setGravity(Gravity.CENTER);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showDot(position);
            }
        });
    }

    public void setBannerStyle(int bannerStyle) {
        indicator.setVisibility(bannerStyle == CIRCLE_INDICATOR ? VISIBLE : GONE);
    }

    public void setIndicatorGravity(int gravity) {
        indicator.setGravity(gravity == LEFT ? Gravity.START | Gravity.CENTER_VERTICAL
                : gravity == RIGHT ? Gravity.END | Gravity.CENTER_VERTICAL : Gravity.CENTER);
    }

    public void setImageLoader(ImageLoaderInterface<? extends View> imageLoader) {
        this.imageLoader = imageLoader;
    }

    public void setBannerAnimation(BannerAnimation animation) {
        viewPager.setPageTransformer(false, animation);
    }

    public void setOnBannerListener(OnBannerListener listener) {
        this.listener = listener;
    }

    /** Shows these items (each handed to the image loader) from the first one on. */
    public void setImages(List<?> images) {
        // Emptied first so a second call replaces the images and dots rather than adding to them.
        imageViews.clear();
        indicator.removeAllViews();
        for (int i = 0; i < images.size(); i++) {
            // A final copy per loop pass, so each click listener reports its own image's index.
            final int position = i;
            View view = makeImageView(imageLoader, images.get(i));
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onBannerClick(position);
                    }
                }
            });
            imageViews.add(view);
            View dot = new View(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(6), dp(6));
            params.setMargins(dp(3), 0, dp(3), 0);
            indicator.addView(dot, params);
        }
        // A new adapter makes the pager rebuild its pages and start from the first, hence the
        // first dot is lit.
        viewPager.setAdapter(new ImagesAdapter());
        showDot(0);
    }

    /** Starts paging by itself. */
    public void start() {
        startAutoPlay();
    }

    public void startAutoPlay() {
        // Removing a pending run first keeps repeated calls from stacking tasks that would turn
        // pages more often than every DELAY_TIME.
        handler.removeCallbacks(autoPlayTask);
        handler.postDelayed(autoPlayTask, DELAY_TIME);
    }

    public void stopAutoPlay() {
        handler.removeCallbacks(autoPlayTask);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the reposting task once the view leaves the window.
        stopAutoPlay();
    }

    private <T extends View> View makeImageView(ImageLoaderInterface<T> loader, Object item) {
        T view = loader.createImageView(getContext());
        loader.displayImage(getContext(), item, view);
        return view;
    }

    private void showDot(int position) {
        for (int i = 0; i < indicator.getChildCount(); i++) {
            // A fresh oval per dot: the one at position fully opaque, the rest at alpha 0x88.
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(i == position ? 0xFFFFFFFF : 0x88FFFFFF);
            indicator.getChildAt(i).setBackground(circle);
        }
    }

    private int dp(int dp) {
        // Rounds to nearest: at density 1.33, dp(6) is 7.98 + 0.5 = 8.48, cast to 8, where a plain
        // cast would give 7.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    private class ImagesAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return imageViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as the page key, so matching is by identity.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Reuses the views built in setImages; destroyItem only detaches them, so each keeps
            // its loaded image and click listener.
            View view = imageViews.get(position);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
