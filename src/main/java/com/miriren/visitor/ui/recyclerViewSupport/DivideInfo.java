/*
 * Holds the settings for one list position: its divider height, color and side offsets, and its
 * floating header view.
 */
package com.miriren.visitor.ui.recyclerViewSupport;

import android.view.View;

/**
 * 分组信息：分割线和悬浮头
 */
public class DivideInfo {
    public int dividerHeight;
    public int dividerColor;
    /**
     * 是否有悬浮头 suspensionView；没有时该位置不属于任何组
     */
    public boolean isSuspension;
    public int leftOffset;
    public int rightOffset;
    public View suspensionView;
}
