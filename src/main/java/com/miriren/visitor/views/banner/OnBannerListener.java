package com.miriren.visitor.views.banner;

/** Hears a tap on a banner image. */
public interface OnBannerListener {
    void onBannerClick(int position);
}
