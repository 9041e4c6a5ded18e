package com.miriren.visitor.views.banner;

import android.support.v4.view.ViewPager;
import android.view.View;

/** How banner pages move; DEFAULT is the pager's plain slide. */
public class BannerAnimation implements ViewPager.PageTransformer {

    public static final BannerAnimation DEFAULT = new BannerAnimation();

    @Override
    public void transformPage(View page, float position) {
        // The plain slide leaves each page where the pager puts it.
    }
}
